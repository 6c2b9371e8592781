package cysaren.javaops;

import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Value;

/**
 * Receives a value together with the reference type it has been found to have.
 */
interface TypeCheckOp {
    /**
     * Assuming the value is not null, remove handles/base addresses and add
     * instanceof restriction on result.
     */
    public void valueHasType(Value value, ReferenceType type);
}
