/*
 * Represents an SSA op that narrows a long value to int. verify requires a LONG source, emit hands
 * both locations to the Java op emitter, and the destination is typed INT.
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

public class ConvertLongToInt extends UnaryOp {
    public ConvertLongToInt (Variable dest, Value source) {
	super(dest, source);
    }
    
    public String getName () {
	return "(int)";
    }

    /**
     * The emitter must be a JavaOpEmitter, or the cast throws ClassCastException. The destination
     * location is passed first, then the source.
     */
    public void emit (Emitter emitter)
	throws CodeGenerationException {
	((JavaOpEmitter) emitter).convertLongToInt(dest.getLocation(),
						   source.getLocation());
    }

    protected PotentialType computeType () {
	return JavaType.INT;
    }

    /**
     * The source type is compared by identity, so anything other than the JavaType.LONG instance
     * is rejected.
     */
    public void verify ()
	throws VerificationException {
	if (source.getType() != JavaType.LONG) {
	    throw new VerificationException(this);
	}
    }
}
