package cysaren.javaops;

import cysaren.ssakit.Value;

/**
 * Interface to a node performing a null check on one of its sources.
 */
interface NullCheckOp
{
    /**
     * Called when the given source of this node can be shown to be null.
     * This allows the node to replace itself with an unchecked variant.
     */
    void valueIsNull(Value source);

    /**
     * Called when the given source of this node can be shown to be non-null.
     * This allows the node to replace itself with an unchecked variant.
     */
    void valueIsNotNull(Value source);
}
