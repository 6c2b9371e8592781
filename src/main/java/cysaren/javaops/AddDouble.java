/*
 * Represents double addition in the SSA graph: BinaryDoubleOp holds the destination and two
 * operands, and emit passes their three locations, in order, to JavaOpEmitter.addDouble.
 */
package cysaren.javaops;

import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A class that adds two operands of double type.
 */
public class AddDouble extends BinaryDoubleOp {
    public AddDouble(Variable dest, Value arg1, Value arg2) {
        super(dest, arg1, arg2);
    }

    public String getName() {
        return "+";
    }

    public void emit(Emitter em) {
        ((JavaOpEmitter) em).addDouble(
            dest.getLocation(),
            source1.getLocation(),
            source2.getLocation());
    }
}
