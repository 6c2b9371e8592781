package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A class that computes the bitwise and of two operands of long type.
 */
public class AndLong extends BinaryLongOp {
    public AndLong(Variable dest, Value arg1, Value arg2) {
        super(dest, arg1, arg2);
    }

    /**
     * The printed operator is the bitwise "&"; the 64-bit operands give a 64-bit result.
     */
    public String getName() {
        return "&";
    }

    public void emit(Emitter em) throws CodeGenerationException {
        ((JavaOpEmitter) em).andLong(
            dest.getLocation(),
            source1.getLocation(),
            source2.getLocation());
    }
}
