package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Assigns a value to a static field.
 */
public final class PutStatic extends StatementOp implements FieldOp {

    /**
     * Create a new putStatic op for the specified field with the
     * specified value operand.
     */
    public PutStatic(Field field, ConstantPoolReference reference, Value value) {
        this.reference = reference;
        this.field = field;
        this.value = value;
    }

    /** The field being set */
    private final Field field;

    /**
     * Return the field being set by this operation.
     */
    public final Field getField() {
        return field;
    }

    /**
     * A store changes state seen elsewhere, so it is never reported as side-effect free or pure.
     */
    public boolean isSideEffectFree() {
        return false;
    }

    public boolean isPure() {
        return false;
    }

    public int getSourceCount() {
        // Only the assigned value is an operand, since a static field needs no object.
        return 1;
    }

    /**
     * The value assigned into the target field
     */
    private Value value;

    /** Constant pool reference with which this op is to be emitted */
    private final ConstantPoolReference reference;

    public Value getSource(int index) {
        // Any index other than 0 trips the assertion.
        CompilerObject.assert_(index == 0);
        return value;
    }

    protected void setSource(int index, Value op) {
        CompilerObject.assert_(index == 0);
        value = op;
    }

    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).putStatic(field, reference, value.getLocation());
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
        // The defining class is printed in place of an object operand.
        out.print(field.getDefiningClass() + "." + field.getName() + " := " + value);
    }

}
