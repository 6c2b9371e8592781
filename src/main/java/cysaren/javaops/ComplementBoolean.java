/*
 * Negates a boolean operand into dest, choosing between two emitter routines by a canonical flag.
 * The flag starts false and setCanonical only ever sets it to true. Once it is set, both getName
 * and emit stay on the canonical form for the rest of the op's life.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * The ComplementBoolean operation is the complement of a boolean value.
 * Once marked canonical, a separate emitter sequence is used.
 */
public class ComplementBoolean extends UnaryIntOp {

    public ComplementBoolean(Variable dest, Value source) {
	super(dest, source);
    }

    public String getName() {
	return isCanonical() ? "!" : "! (boolean)";
    }

    private boolean canonical = false;

    public void setCanonical() { canonical = true; }

    public boolean isCanonical() { return canonical; }

    public void emit(Emitter emitter) throws CodeGenerationException {
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	Location d = dest.getLocation();
	Location s = source.getLocation();
	// The flag is read at emit time, so setCanonical must be called before emit for the canonical
	// routine to be used.
	if (canonical)
	    emit.complementCanonicalBoolean(d, s);
	else
	    emit.complementBoolean(d, s);
    }
}
