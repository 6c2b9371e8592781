/*
 * Abstract base for the long shifts, giving them a long result and a final verify; subclasses
 * supply only the name and the emission.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * Shift a long value by an integer operand.
 */
public abstract class ShiftLong extends BinaryOp {

    public ShiftLong(Variable dest, Value source1, Value source2) {
        super(dest, source1, source2);
    }

    protected PotentialType computeType() {
        return JavaType.LONG;
    }

    /**
     * Types are compared by identity: the first source must be exactly LONG and the second exactly
     * INT, or verification fails.
     */
    public final void verify() throws VerificationException {
        if (source1.getType() != JavaType.LONG ||
                source2.getType() != JavaType.INT)
        {
            throw new VerificationException(this);
        }
    }

}
