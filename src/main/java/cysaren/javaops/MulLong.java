package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code lmul} bytecode.  */
public class MulLong extends BinaryLongOp
{
    /** Creates the node.  */
    public MulLong(Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }

    /**
     * The name is the Java operator symbol, not the lmul mnemonic; like lmul, the product wraps on
     * overflow rather than failing.
     */
    public String getName() { return "*"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).mulLong
	    (dest.getLocation(), source1.getLocation(), source2.getLocation());
    }
}
