package cysaren.ssakit;

/**
 * This interface is implemented by Ops where the location of one
 * of the source variables can be coalesced with the location of the
 * destination variable.
 *
 */

public interface CoalescingOp {
    /**
     * If this operation has variables which can be coalesced, this
     * method should invoke the allocator's {@link CoalescingAllocator#maybeCoalesceVariables}
     * method for each pair of variables that might be coalesced.
     *
     * @param allocator The allocator collecting coalescing candidates
     */
    void maybeCoalesceVariables(CoalescingAllocator allocator);
}
