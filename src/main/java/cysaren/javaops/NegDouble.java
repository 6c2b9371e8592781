package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code dneg} bytecode.  */
public class NegDouble extends UnaryDoubleOp
{
    /** Creates the node.  */
    public NegDouble(Variable dest, Value source) {
	super(dest, source);
    }

    /**
     * Printed as unary minus; dneg turns 0.0 into -0.0, which 0.0 - x would not, and NaN stays
     * NaN.
     */
    public String getName() { return "-"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).negDouble
	    (dest.getLocation(), source.getLocation());
    }
}
