/*
 * An SSA op that reads a static field into dest, typed as the field's promoted type, with no
 * source operands. Reads of final fields count as pure, except inside a static initializer flagged
 * by isImpureFinal, and setPure can force purity later. Value hashing and structural equality key
 * on the field, so two reads of the same static field match.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.NullaryOp;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class GetStatic extends NullaryOp implements FieldGetter {
    private final Field field;
    private final ConstantPoolReference reference;
    private boolean pure;

    public GetStatic(Variable dest, Field field,
		     ConstantPoolReference reference, Method inMethod) {
	super(dest);
	this.field = field;
	this.reference = reference;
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
	// Flags reads in a static initializer whose defining class passes isSupertype against the
	// field's defining class.
	return method.isStaticInitializer() &&
		method.getDefiningClass().isSupertype(field.getDefiningClass());
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).getStatic(dest.getLocation(),
					   field, reference);
    }

    protected PotentialType computeType() throws VerificationException {
	try {
	    return field.getType().promoteType();
	}
	catch(MetaclassLoaderException e) {
	    throw new VerificationException(e.toString());
	}
    }

    /**
     * There is no receiver to check, so there is nothing to verify.
     */
    public void verify() { }

    protected int valueHash(ValuePartition partition) {
	return ValuePartition.combineHash(super.valueHash(partition),
					  field.hashCode());
    }

    protected boolean structurallyEqual(Op op) {
	return field == ((GetStatic)op).field;
    }
    
    public void printExpression(PrintWriter stream) {
	// Prints as the defining class, a dot and the field name.
	stream.print(new StringBuffer(String.valueOf(field.getDefiningClass()))
		     .append(".").append(field.getName()).toString());
    }
}
