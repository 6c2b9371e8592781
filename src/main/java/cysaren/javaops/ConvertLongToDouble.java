/*
 * Represents an SSA op that converts a long value to double. verify requires a LONG source, emit
 * hands both locations to the Java op emitter, and the destination is typed DOUBLE.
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

public class ConvertLongToDouble extends UnaryOp {
    public ConvertLongToDouble (Variable dest, Value source) {
	super(dest, source);
    }
    
    public String getName () {
	return "(double)";
    }

    /**
     * The emitter must be a JavaOpEmitter, or the cast throws ClassCastException. The destination
     * location is passed first, then the source.
     */
    public void emit (Emitter emitter)
	throws CodeGenerationException {
	((JavaOpEmitter) emitter).convertLongToDouble(dest.getLocation(),
						     source.getLocation());
    }

    protected PotentialType computeType () {
	return JavaType.DOUBLE;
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
