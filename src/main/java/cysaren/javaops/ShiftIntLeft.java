/*
 * Models an int left shift as a BinaryIntOp; emission passes the destination, op1 and op2
 * locations, in that order, to the Java emitter's shiftIntLeft.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Shift the specified integer to the left.
 */
public class ShiftIntLeft extends BinaryIntOp {

    public ShiftIntLeft(Variable dest, Value op1, Value op2) {
        super(dest, op1, op2);
    }

    public String getName() {
        return "<<";
    }

    /**
     * Needs a JavaOpEmitter, or the cast throws.
     */
    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).shiftIntLeft(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
