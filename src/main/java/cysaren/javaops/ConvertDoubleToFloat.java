/*
 * Converts a double operand to float. verify requires the source type to be exactly DOUBLE,
 * computeType reports FLOAT as the result type, and emit hands the destination and source
 * locations to the Java emitter's double-to-float conversion.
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

public class ConvertDoubleToFloat extends UnaryOp {

    public ConvertDoubleToFloat(Variable dest, Value source) { super(dest, source); }

    public String getName() { return "(float)"; }

    public void emit(Emitter emitter) throws CodeGenerationException {
	// The cast means only a JavaOpEmitter can emit this op; any other Emitter throws
	// ClassCastException.
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	emit.convertDoubleToFloat(dest.getLocation(), source.getLocation());
    }

    protected PotentialType computeType() { return JavaType.FLOAT; }

    public void verify() throws VerificationException {
	if (source.getType() != JavaType.DOUBLE)
	    throw new VerificationException(this);
    }

}
