/*
 * A binary int op named "*" that emits JavaOpEmitter.mulInt with the destination, first source and
 * second source locations, in that order.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * The multiplication of signed 32-bit integers.
 */
public class MulInt extends BinaryIntOp {
    public MulInt(Variable dest, Value source1, Value source2) {
        super(dest, source1, source2);
    }

    public String getName() {
        return "*";
    }

    /**
     * The argument order gives dest = source1 * source2.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).mulInt(dest.getLocation(),
                                        source1.getLocation(),
                                        source2.getLocation());
    }
}
