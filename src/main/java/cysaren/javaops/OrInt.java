package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** Performs the {@code ior} bytecode.  */
public class OrInt extends BinaryIntOp
{
    /** Creates the node.  */
    public OrInt(Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }

    /**
     * The name is the Java operator symbol, not the ior mnemonic; this bitwise or of two ints
     * never overflows or throws.
     */
    public String getName() { return "|"; }

    /** Emits code for the node.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).orInt
	    (dest.getLocation(), source1.getLocation(), source2.getLocation());
    }
}
