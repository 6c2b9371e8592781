package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Assigns a value to an instance field.
 */
public final class PutField extends StatementOp implements FieldOp, UsesHandles {

    /**
     * Create a new putField op for the specified field with the
     * specified object and value operands.
     */
    public PutField(Value object, Field field,
            ConstantPoolReference reference, Value value) {
        this.field = field;
        this.object = object;
        this.value = value;
        this.reference = reference;
    }

    /** The field being set */
    private final Field field;

    /**
     * Return the field being set by this operation.
     */
    public final Field getField() {
        return field;
    }

    public void setHandle(Value result) {
        // A handle may be set only once. A second call trips the assertion, so getSourceCount and
        // getSource see one stable handle.
        CompilerObject.assert_(handle == null);
        handle = result;
    }

    public boolean isSideEffectFree() {
        return false;
    }

    public boolean isPure() {
        return false;
    }

    public int getSourceCount() {
        // Object and value are always sources 0 and 1. The handle becomes source 2 only after
        // setHandle.
        return (handle == null) ? 2 : 3;
    }

    /**
     * The object operand in which the field being set resides
     */
    private Value object;

    /**
     * The value assigned into the target field
     */
    private Value value;

    /**
     * Optional handle operand; present only once one has been set.
     */
    private Value handle;

    /** Constant pool reference with which this op is to be emitted */
    private final ConstantPoolReference reference;

    /**
     * Index 2 is valid only once a handle is set. Any other index throws, as does 2 without a
     * handle.
     */
    public Value getSource(int index) {
        if (index == 0)
            return object;
        else if (index == 1)
            return value;
        else if (index == 2 && handle != null)
            return handle;
        else throw new InvalidFlowgraph("can't happen");
    }

    protected void setSource(int index, Value op) {
        if (index == 0)
            object = op;
        else if (index == 1)
            value = op;
        else if (index == 2 && handle != null)
            handle = op;
        else throw new InvalidFlowgraph("can't happen");
    }

    public void insertHandleDereferencing(Hashtable dereferencedHandles,
            boolean delayCheck) {
        // Index 0 is the object operand, so only the object gets a dereferencing, never the
        // assigned value.
        DereferenceHandle.insert(dereferencedHandles, this, 0, delayCheck);
    }

    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).putField(object.getLocation(), field,
            reference, value.getLocation());
    }

    public void verify() throws CompilationException {
        // The value's type must be a subtype of the field's promoted type, or verification fails.
        if (!field.getType().promoteType().isSupertype(value.getType())) {
            throw new VerificationException("invalid assignment of type "
                + value.getType() + " to " + field.getType() +
                " field " + field);
        }
    }

    public void printTo(PrintWriter out) {
        out.print(object);
        if (handle != null) {
            // With a handle the output reads like "obj/h.f := v".
            out.print("/" + handle);
        }
        out.print("." + field.getName() + " := " + value);
    }

}
