/*
 * Removes a block that holds only phi copies passing oneLocation followed by a Goto, when it has a
 * single predecessor. The predecessor is linked straight to the Goto's target and then retried,
 * since it may now qualify for removal too.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

public class EmptyEdgeDeletion extends Phase
{
    public static void apply(Flowgraph flowgraph) throws CompilationException
    {
        new EmptyEdgeDeletion(flowgraph).run();
    }

    private EmptyEdgeDeletion(Flowgraph flowgraph)
    {
        super(flowgraph);
    }

    protected void visitBlock(Block block)
    {
        BranchOp tail = block.getBranch();
        if (tail instanceof Goto && block.isMergable())
        {
            Op op = block.getFirstOp();
            while (op instanceof PhiCopy && ((PhiCopy)op).oneLocation())
                op = op.getNext();

            if (op == tail)
            {
                // A Goto has exactly one successor.
                Node succ = tail.getSucc(0);
                int predCount = block.getPredCount();
                if (predCount == 1)
                {
                    // Suppose block B sits in slot k of successor S's predecessors. Then
                    // predecessor P takes slot k, P's successor entry for B now points to S, and P
                    // records k as its slot in S.
                    Node pred = block.getPred(0);
                    int predSuccIndex = pred.getSuccIndex(block);
                    succ.setPred(block.succPredIndex[0], pred);
                    pred.succPredIndex[predSuccIndex] = block.succPredIndex[0];
                    pred.setSucc(predSuccIndex, succ);

                    block.delete();
                    // Revisit the predecessor, which may now be deletable too.
                    if (pred instanceof Block)
                        visitBlock((Block)pred);
                }
            }
        }
    }
}
