package cysaren.javaops;

import cysaren.ssakit.Value;

/**
 * Called back with a value once it is known to be zero or non-zero.
 */
interface ZeroCheckOp {
    public void valueIsZero(Value value);

    /**
     * If the value is non-zero, remove handles/base addresses
     */
    public void valueIsNonZero(Value value);
}
