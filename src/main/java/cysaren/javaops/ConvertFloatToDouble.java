/*
 * Converts a float operand to double. verify requires the source type to be exactly FLOAT,
 * computeType reports DOUBLE as the result type, and emit hands the destination and source
 * locations to the Java emitter's float-to-double conversion.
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

public class ConvertFloatToDouble extends UnaryOp {

    public ConvertFloatToDouble(Variable dest, Value source) { super(dest, source); }

    public String getName() { return "(double)"; }

    public void emit(Emitter emitter) throws CodeGenerationException {
	// The cast means only a JavaOpEmitter can emit this op; any other Emitter throws
	// ClassCastException.
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	emit.convertFloatToDouble(dest.getLocation(), source.getLocation());
    }

    protected PotentialType computeType() { return JavaType.DOUBLE; }

    public void verify() throws VerificationException {
	if (source.getType() != JavaType.FLOAT)
	    throw new VerificationException(this);
    }

}
