/*
 * Represents an SSA op that converts an int value to float. verify requires an INT source, emit
 * hands both locations to the Java op emitter, and the destination is typed FLOAT.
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

public class ConvertIntToFloat extends UnaryOp {
    public ConvertIntToFloat (Variable dest, Value source) {
	super(dest, source);
    }
    
    public String getName () {
	return "(float)";
    }

    /**
     * The emitter must be a JavaOpEmitter, or the cast throws ClassCastException. The destination
     * location is passed first, then the source.
     */
    public void emit (Emitter emitter)
	throws CodeGenerationException {
	((JavaOpEmitter) emitter).convertIntToFloat(dest.getLocation(),
						    source.getLocation());
    }

    protected PotentialType computeType () {
	return JavaType.FLOAT;
    }

    /**
     * The source type is compared by identity, so anything other than the JavaType.INT instance is
     * rejected.
     */
    public void verify ()
	throws VerificationException {
	if (source.getType() != JavaType.INT) {
	    throw new VerificationException(this);
	}
    }
}
