package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code lneg} bytecode.  */
public class NegLong extends UnaryLongOp
{
    /** Creates the node.  */
    public NegLong(Variable dest, Value source) {
	super(dest, source);
    }

    /**
     * Printed as unary minus; lneg wraps, so negating Long.MIN_VALUE yields Long.MIN_VALUE again
     * rather than failing.
     */
    public String getName() { return "-"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).negLong
	    (dest.getLocation(), source.getLocation());
    }
}
