package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code fneg} bytecode.  */
public class NegFloat extends UnaryFloatOp
{
    /** Creates the node.  */
    public NegFloat(Variable dest, Value source) {
	super(dest, source);
    }

    /**
     * Printed as unary minus; fneg turns 0.0f into -0.0f, which 0.0f - x would not, and NaN stays
     * NaN.
     */
    public String getName() { return "-"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).negFloat
	    (dest.getLocation(), source.getLocation());
    }
}
