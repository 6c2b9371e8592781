/*
 * A binary double op named "*" that emits JavaOpEmitter.mulDouble with the destination, first
 * source and second source locations, in that order.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Multiplication of double precision floating point numbers
 */
public class MulDouble extends BinaryDoubleOp {
    public MulDouble(Variable dest, Value source1, Value source2) {
        super(dest, source1, source2);
    }

    public String getName() {
        return "*";
    }

    /**
     * The argument order gives dest = source1 * source2.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).mulDouble(dest.getLocation(),
                                           source1.getLocation(),
                                           source2.getLocation());
    }
}
