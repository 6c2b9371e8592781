/*
 * Converts a float operand to int. verify requires the source type to be exactly FLOAT,
 * computeType reports INT as the result type, and emit hands the destination and source locations
 * to the Java emitter's float-to-int conversion.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class ConvertFloatToInt extends UnaryOp {

    public ConvertFloatToInt(Variable dest, Value source) { super(dest, source); }

    public String getName() { return "(int)"; }

    public void emit(Emitter emitter) throws CodeGenerationException {
	// The cast means only a JavaOpEmitter can emit this op; any other Emitter throws
	// ClassCastException.
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	emit.convertFloatToInt(dest.getLocation(), source.getLocation());
    }

    protected PotentialType computeType() { return JavaType.INT; }

    public void verify() throws VerificationException {
	if (source.getType() != JavaType.FLOAT)
	    throw new VerificationException(this);
    }

}
