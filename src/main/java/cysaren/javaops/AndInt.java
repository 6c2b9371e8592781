package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A class that computes the bitwise and of two operands of int type.
 */
public class AndInt extends BinaryIntOp {
    public AndInt(Variable dest, Value arg1, Value arg2) {
        super(dest, arg1, arg2);
    }

    /**
     * The printed operator is the bitwise "&", not the short-circuit "&&" of Java source.
     */
    public String getName() {
        return "&";
    }

    public void emit(Emitter em) throws CodeGenerationException {
        ((JavaOpEmitter) em).andInt(
            dest.getLocation(),
            source1.getLocation(),
            source2.getLocation());
    }
}
