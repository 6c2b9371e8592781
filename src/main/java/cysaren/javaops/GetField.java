/*
 * An SSA op that reads an instance field of a source object into dest, typed as the field's
 * promoted type. A read counts as pure when the field is final and the read is not inside a
 * constructor flagged by isImpureFinal; setPure can force purity later. Once setHandle is called,
 * the handle becomes an extra source after the object, so source lookup, replacement and printing
 * all include it.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.Op;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class GetField extends UnaryOp implements FieldGetter, UsesHandles {
    private final Field field;
    private final ConstantPoolReference reference;
    private boolean pure;
    /**
     * Extra source, set at most once by setHandle and null until then.
     */
    private Value handle;

    public GetField(Variable dest, Value object, Field field,
		    ConstantPoolReference reference, Method inMethod) {
	super(dest, object);
	this.field = field;
	this.reference = reference;
	// Decided once at construction, from the field and the method that holds the read.
	pure = field.isFinal() && ! isImpureFinal(inMethod);
    }

    public final Field getField() { return field; }

    public boolean isSideEffectFree() {
	return true;
    }

    public boolean isPure() {
	return pure;
    }

    public void setPure() {
	pure = true;
    }

    private boolean isImpureFinal(Method method) {
	// True for reads in a constructor whose defining class passes isSupertype against the field's
	// defining class; such reads of a final field are not marked pure.
	return method.isConstructor() &&
		method.getDefiningClass().isSupertype(field.getDefiningClass());
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter)
		.getField(dest.getLocation(), field, reference,
			  source.getLocation());
    }

    public void insertHandleDereferencing(Hashtable table, boolean retain) {
	// Source 0 is the object being read, so that is the value whose handle is dereferenced.
	DereferenceHandle.insert(table, this, 0, retain);
    }

    public void setHandle(Value value) {
	CompilerObject.assert_(handle == null);
	handle = value;
    }

    public int getSourceCount() {
	int superCount = super.getSourceCount();
	if(handle == null)
	    return superCount;
	else
	    return superCount + 1;
    }

    public Value getSource(int n) {
	// The handle sits just past the base sources: if the base has one source, index 1 is the
	// handle.
	if(n == super.getSourceCount() && handle != null)
	    return handle;
	else
	    return super.getSource(n);
    }

    protected void setSource(int n, Value value) {
	if(n == super.getSourceCount() && handle != null)
	    handle = value;
	else
	    super.setSource(n, value);
    }

    protected PotentialType computeType() throws VerificationException {
	try {
	    return field.getType().promoteType();
	}
	catch(MetaclassLoaderException e) {
	    throw new VerificationException(e.toString());
	}
    }

    public void verify() throws VerificationException {
	if(! source.getType().isSubtype(field.getDefiningClass()))
	    throw new VerificationException(this);
    }

    protected int valueHash(ValuePartition partition) {
	// Mixing in the field hash keeps reads of different fields from the same object apart.
	return ValuePartition.combineHash(super.valueHash(partition),
					  field.hashCode());
    }

    protected boolean structurallyEqual(Op op) {
	// Field identity decides equality; the cast assumes the caller has already matched the op
	// class.
	return field == ((GetField)op).field;
    }

    public void printExpression(PrintWriter stream) {
	stream.print(source);
	if(handle != null)
	    stream.print(new StringBuffer("/").append(handle).toString());
	stream.print(new StringBuffer(".").append(field.getName()).toString());
    }
}
