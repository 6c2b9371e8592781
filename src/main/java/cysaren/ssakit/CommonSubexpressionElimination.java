/*
 * Removes redundant computations using the congruence classes of a value partition. For each class
 * whose first value is not written by a LoadConstant, every pair of values is tested in both
 * directions, and the uses of one are redirected to the other whose writer dominates it. A value
 * already replaced is nulled in the class array and not used again. The number of eliminations is
 * recorded once the traversal ends.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * Replaces congruent values with a dominating equivalent.
 */
public final class CommonSubexpressionElimination extends Phase
        implements ValuePartition.CongruentSetVisitor {
    public static void apply(Flowgraph flowgraph, ValuePartition partition) throws CompilationException {
        new CommonSubexpressionElimination(flowgraph, partition).run();
    }


    // -------------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------------
    private CommonSubexpressionElimination(Flowgraph flowgraph,
                                           ValuePartition partition) {
        super(flowgraph);
        this.partition = partition;
    }


    protected void visitFlowgraph() throws CompilationException {
        partition.traverseCongruentValues(this);
        recordCount(count, "eliminated common expression");
    }


    private int count;
    private ValuePartition partition;

    public void visitCongruentValues(SSAVariable[] values) {
        // Constant-loaded classes are left untouched.
        if (values[0].getWriter() instanceof LoadConstant)
            return;

        // The last value has no later partner, so i stops one short.
        for (int i = 0, n = values.length - 1; i < n; i++) {
            SSAVariable vi = values[i];
            if (vi == null || vi.getWriter() == null)
                continue;
            for (int j = i + 1; j < values.length; j++) {
                SSAVariable vj = values[j];
                if (vj == null || vj.getWriter() == null)
                    continue;

                // A replaced vj is nulled so that later i rows skip it.
                if (tryElimination(vi, vj))
                    values[j] = null;
                else if (tryElimination(vj, vi)) {
                    // Once vi is replaced, nothing more may be redirected to it, so the inner loop
                    // ends.
                    values[i] = null;
                    break;
                }
            }
        }
    }


    /**
     * Replaces the uses of v2 with v1 if v1's writer dominates v2's writer.
     */
    private boolean tryElimination(SSAVariable v1, SSAVariable v2) {
        Writer writer1 = v1.getWriter();
        Writer writer2 = v2.getWriter();
        // The writer of v1 must dominate the writer of v2, so v1 is available wherever v2 was
        // used.
        if (writer1 == null || writer2 == null ||
                !writer1.dominates((Op) writer2))
            return false;

        v2.replaceUses(v1);
        count++;
        return true;
    }

}
