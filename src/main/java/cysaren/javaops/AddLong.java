/*
 * Represents long addition: BinaryLongOp holds the destination and two operands, and emit passes
 * their three locations, in order, to JavaOpEmitter.addLong.
 */
package cysaren.javaops;

import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A class that adds two operands of long type.
 */
public class AddLong extends BinaryLongOp {
    public AddLong(Variable dest, Value arg1, Value arg2) {
        super(dest, arg1, arg2);
    }

    public String getName() {
        return "+";
    }

    public void emit(Emitter em) {
        ((JavaOpEmitter) em).addLong(
            dest.getLocation(),
            source1.getLocation(),
            source2.getLocation());
    }
}
