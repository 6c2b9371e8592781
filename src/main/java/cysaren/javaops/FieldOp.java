/*
 * Ops that refer to one field and expose it.
 */
package cysaren.javaops;

import cysaren.metajava.Field;

public interface FieldOp {
    Field getField();
}
