package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.Location;
import cysaren.util.Vector;

import java.util.Comparator;
import java.util.Arrays;

/**
 * A storage allocator that coalesces the live ranges of related
 * variables before allocating locations.
 */

public class CoalescingAllocator extends StorageAllocator {
    /**
     * This class keeps track of pairs of variables for coalescing.
     */
    private static class Pair {
        SSAVariable v1;
        SSAVariable v2;

        /**
         * The combined weight of both live ranges, used to order candidates.
         */
        long weight;

        Pair(SSAVariable v1, SSAVariable v2, long weight) {
            this.v1 = v1;
            this.v2 = v2;
            this.weight = weight;
        }

        public String toString() {
            return v1 + " <-> " + v2 + " @ " + weight;
        }
    }


    protected AllocationPool pool;
    protected InterferenceGraph interference;


    protected CoalescingAllocator(Flowgraph flowgraph) {
        super(flowgraph);
    }

    public static void apply(Flowgraph flowgraph) throws CompilationException {
        new CoalescingAllocator(flowgraph).run();
    }

    protected void allocateLocations(AllocationPool pool) {
        // The pool and interference graph are set before coalescing, which reads both, and before
        // the base allocation.
        this.pool = pool;
        interference = new InterferenceGraph(flowgraph, pool);
        coalesceLocations();
        super.allocateLocations(pool);
    }


    /**
     * Merges the live ranges of candidate pairs, heaviest first, as long
     * as they don't interfere.
     */
    protected void coalesceLocations() {
        flowgraph.startTimer("coalescing");
        try {
            Pair[] candidates = findCandidates();
            flowgraph.startTimer("merging candidates");
            try {
                for (int i = 0; i < candidates.length; i++) {
                    Pair pair = candidates[i];
                    Location loc1 = pair.v1.getLocation();
                    Location loc2 = pair.v2.getLocation();
                    // An earlier merge may already have joined both variables or added
                    // interference, so each pair is checked again.
                    if (loc1 != loc2) {
                        LiveRange u1 = (LiveRange) loc1;
                        LiveRange u2 = (LiveRange) loc2;
                        if (!interference.containsEdge(u1, u2)) {
                            interference.coalesce(u1, u2);
                        }
                    }
                }
            } finally {
                flowgraph.endTimer("merging candidates");
            }
        } finally {
            flowgraph.endTimer("coalescing");
        }
    }


    // Candidate pairs collected while findCandidates() is running.
    private Vector pairs;

    /**
     * Method findCandidates finds pairs of variables which might
     * be coalesced by the allocator.
     *
     * @return the candidate pairs, heaviest first
     */
    private Pair[] findCandidates() {
        flowgraph.startTimer("finding candidates");
        try {
            // pairs is non-null only during this scan, and maybeCoalesceVariables adds to it, so
            // it may only be called from inside the scan.
            Phase.assert_(pairs == null);
            pairs = new Vector();
            for (int i = 0, n = pool.getSize(); i < n; i++) {
                LiveRange loc = pool.get(i);

                // Pool slots may be empty.
                if (loc == null) {
                    continue;
                }

                for (int j = 0, m = loc.getVariableCount(); j < m; j++) {
                    Writer writer = loc.getVariable(j).getWriter();
                    if (writer instanceof CoalescingOp) {
                        ((CoalescingOp) writer).maybeCoalesceVariables(this);
                    }
                }
            }
            Pair[] result = new Pair[pairs.size()];
            pairs.copyInto(result);
            pairs = null;
            Arrays.sort(result, comparePairs);
            return result;
        } finally {
            flowgraph.endTimer("finding candidates");
        }
    }


    /**
     * This method is called from CoalescingOp.maybeCoalesceVariables to suggest
     * that two variables be coalesced. The suggestion is ignored if both
     * variables already share a location or either location is not in the pool.
     */
    public void maybeCoalesceVariables(SSAVariable v1, SSAVariable v2) {
        Location loc1 = v1.getLocation();
        Location loc2 = v2.getLocation();
        if (loc1 == loc2 || !pool.contains(loc1) || !pool.contains(loc2)) {
            return;
        }

        LiveRange u1 = (LiveRange) loc1;
        LiveRange u2 = (LiveRange) loc2;
        // Interfering or unmergeable pairs are dropped here, before sorting.
        if (!interference.containsEdge(u1, u2) && u1.canMerge(u2)) {
            // The pair is weighted by the combined weight of both live ranges.
            pairs.add(new Pair(v1, v2, u1.getWeight() + u2.getWeight()));
        }
    }


    // -------------------------------------------------------------------
    // Comparators
    // -------------------------------------------------------------------

    /**
     * Constant expression that compares pairs, ordering heavier pairs first.
     */
    private static final Comparator comparePairs =
            new Comparator() {
                public int compare(Object object1, Object object2) {
                    long weight1 = ((Pair) object1).weight;
                    long weight2 = ((Pair) object2).weight;
                    // Descending order puts the heaviest pairs first.
                    return (weight1 < weight2) ? 1 : (weight1 > weight2 ? -1 : 0);
                }
            };
}
