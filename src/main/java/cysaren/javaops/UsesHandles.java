package cysaren.javaops;

import java.util.Hashtable;

import cysaren.ssakit.Value;

/**
 * Ops whose access through a handle can be rewritten to use the referent directly.
 */
interface UsesHandles {
    /**
     * Make a change to get rid of the need for a handle and instead use the
     * handle's referent
     *
     * @param nullCheckMap a set of nullCheck ops available for the current operation
     */
    public void insertHandleDereferencing(Hashtable nullCheckMap, boolean insertNullCheck);

    public void setHandle(Value handle);
}
