/*
 * Deletes each op whose results have no readers, provided it has no side effects and is not a
 * branch op. While checking an op's results, it also unlinks readers of simple SSA variables that
 * sit in unreachable nodes.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

public class DeadCodeElimination extends Phase
{
    public static void apply(Flowgraph flowgraph) throws CompilationException
    {
        new DeadCodeElimination(flowgraph).run();
    }

    private DeadCodeElimination(Flowgraph flowgraph)
    {
        super(flowgraph);
    }

    protected void visitOp(Op op)
    {
        boolean used = false;

        for (int i = 0, n = op.getResultCount(); i < n; ++i)
        {
            SSAVariable var = (SSAVariable)op.getResult(i);
            int readers = var.getReaderCount();
            if (readers > 0)
            {
                // Whether the op is used is decided by the reader count before pruning. The
                // pruning loop walks readers backward so each removal leaves the unvisited lower
                // indices in place.
                used = true;

                // drop readers that sit in unreachable nodes
                if (var instanceof SimpleSSAVariable)
                    for (int j = readers-1; j >= 0; --j)
                    {
                        Reader reader = var.getReader(j);
                        if (!reader.getNode().isReachable())
                            var.removeReader(reader);
                    }
            }
        }

        // An unread op survives if it has side effects or is a branch op.
        if (!used && op.isSideEffectFree() && !(op instanceof BranchOp))
            op.delete();
    }
}
