/*
 * Models a long left shift on top of ShiftLong; emission passes the destination, op1 and op2
 * locations to the Java emitter's shiftLongLeft.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Shift a long left.
 */
public class ShiftLongLeft extends ShiftLong {

    public ShiftLongLeft(Variable dest, Value op1, Value op2) {
        super(dest, op1, op2);
    }

    public String getName() {
        return "<<";
    }

    /**
     * Needs a JavaOpEmitter, or the cast throws.
     */
    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).shiftLongLeft(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
