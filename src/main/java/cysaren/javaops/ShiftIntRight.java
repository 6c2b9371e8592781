/*
 * Models an int right shift with sign extension as a BinaryIntOp; emission passes the destination,
 * op1 and op2 locations, in that order, to the Java emitter's shiftIntRight.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Shift the integer to the right with sign extension.
 */
public class ShiftIntRight extends BinaryIntOp {

    public ShiftIntRight(Variable dest, Value op1, Value op2) {
        super(dest, op1, op2);
    }

    public String getName() {
        return ">>";
    }

    /**
     * Needs a JavaOpEmitter, or the cast throws.
     */
    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).shiftIntRight(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
