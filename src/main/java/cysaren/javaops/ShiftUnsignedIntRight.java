/*
 * Models an int right shift without sign extension as a BinaryIntOp; emission passes the
 * destination, op1 and op2 locations to the Java emitter's shiftUnsignedIntRight.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Shift an integer right with no sign extension.
 */
public class ShiftUnsignedIntRight extends BinaryIntOp {

    public ShiftUnsignedIntRight(Variable dest, Value op1, Value op2) {
        super(dest, op1, op2);
    }

    public String getName() {
        return ">>>";
    }

    /**
     * Needs a JavaOpEmitter, or the cast throws.
     */
    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).shiftUnsignedIntRight(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
