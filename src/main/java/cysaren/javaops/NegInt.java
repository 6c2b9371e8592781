package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code ineg} bytecode.  */
public class NegInt extends UnaryIntOp
{
    /** Creates the node.  */
    public NegInt(Variable dest, Value source) {
	super(dest, source);
    }

    /**
     * Printed as unary minus; ineg wraps, so negating -2147483648 yields -2147483648 again rather
     * than failing.
     */
    public String getName() { return "-"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).negInt
	    (dest.getLocation(), source.getLocation());
    }
}
