package cysaren.javaops;

/**
 * Operation specific method used by the CheckElimination phase. This interface is for
 * implementation only.
 */
interface CheckEliminator {
    /**
     * Called once for each op by CheckElimination, after propagation across the whole flowgraph.
     */
    public void propagateCheckElimination();
}
