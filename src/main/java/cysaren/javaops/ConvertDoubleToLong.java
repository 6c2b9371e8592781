/*
 * Converts a double operand to long. verify requires the source type to be exactly DOUBLE,
 * computeType reports LONG as the result type, and emit hands the destination and source locations
 * to the Java emitter's double-to-long conversion.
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

public class ConvertDoubleToLong extends UnaryOp {

    public ConvertDoubleToLong(Variable dest, Value source) { super(dest, source); }

    public String getName() { return "(long)"; }

    public void emit(Emitter emitter) throws CodeGenerationException {
	// The cast means only a JavaOpEmitter can emit this op; any other Emitter throws
	// ClassCastException.
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	emit.convertDoubleToLong(dest.getLocation(), source.getLocation());
    }

    protected PotentialType computeType() { return JavaType.LONG; }

    public void verify() throws VerificationException {
	if (source.getType() != JavaType.DOUBLE)
	    throw new VerificationException(this);
    }

}
