/*
 * Finds a block whose only successor is a loop header it strictly dominates, where every other
 * predecessor of the header is dominated by the header, so those edges are back edges. From the
 * header it moves pure simple ops whose sources are written in nodes dominating that preheader to
 * the end of the preheader. After an ArrayLength whose array is available there, it also moves the
 * DereferenceHandle readers of that array that the header dominates. Finally, if the header ends
 * in an IfThenElse whose sources are available and one arm does not depend on the loop, the test
 * is moved out and the dominator tree is marked changed.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.ssakit.Block;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.SimpleOp;

/**
 * Moves pure statements in a loop header to the block that comes
 * before the loop header.  Leading phi nodes of the header are skipped.
 * A test at the end of the header may also be moved out of the loop.
 */
public class LoopInvariantMotion extends Phase {

    public static void apply(Flowgraph flowgraph)
        throws CompilationException
    {
        new LoopInvariantMotion(flowgraph).run();
    }

    private LoopInvariantMotion(Flowgraph flowgraph) {
        super(flowgraph);
    }

    protected void visitBlock(Block block) {
        // Only a single-successor block can be the sole entry into the header, which is what makes
        // it a preheader.
        if (block.getSuccCount() != 1) {
            return;
        }
        Node succ = block.getSucc(0);
        if (!block.strictlyDominates(succ)) {
            return;
        }
        int succPredCount = succ.getPredCount();
        // A header with fewer than two predecessors has no back edge, so it is not a loop.
        if (succPredCount < 2) {
            return;
        }
        // Any predecessor that is neither the preheader nor dominated by the header is a second
        // entry into the loop, and hoisting to the preheader would then not cover every path.
        for (int i = 0; i < succPredCount; ++i) {
            Node pred = succ.getPred(i);
            if (pred != block && !succ.dominates(pred)) {
                return;
            }
        }
        visitLoop(block, (Block)succ);
    }

    private void visitLoop(Block out, Block in) {
        // Phis are skipped because they merge values arriving over the back edges.
        Op op = in.getFirstOp();
        while (op instanceof Phi) {
            op = op.getNext();
        }
        // The scan stops at the first op that is not a SimpleOp; that op and everything after it
        // stay in the header.
        while (op instanceof SimpleOp) {
            // next is taken before any move, because moveToEnd relinks op into out.
            Op next = op.getNext();
            if (op.isPure() && allSourcesAvailable(op, out)) {
                ((SimpleOp)op).moveToEnd(out);
            }
            // DereferenceHandle readers of the array that the header dominates are moved when
            // the array is available before the loop.
            if (op instanceof ArrayLength && useIsAvailable(op, 0, out)) {
                SSAVariable array = (SSAVariable)op.getSource(0);
                int n = array.getReaderCount();
                for (int i = 0; i < n; ++i) {
                    Reader reader = array.getReader(i);
                    if (reader instanceof DereferenceHandle
                        && in.dominates(reader.getNode()))
                    {
                        ((DereferenceHandle)reader).moveToEnd(out);
                    }
                }
            }
            op = next;
        }
        // Only an IfThenElse that ends the scan is considered for moving out of the loop.
        if (op instanceof IfThenElse
            && maybeMoveTestOutOfLoop((IfThenElse)op, out, in))
        {
            // Moving the test rewires control flow, so the dominator information no longer matches
            // the graph.
            dominatorTreeChanged();
        }
    }

    /**
     * The condition's sources must already be available in the preheader. The then arm is tried
     * first, and the else arm only if the then arm is not independent of the loop.
     */
    private boolean maybeMoveTestOutOfLoop(IfThenElse op, Block out, Block in)
    {
        if (!allSourcesAvailable(op, out)) {
            return false;
        }
        if (independentOfLoop(op.getThenNode(), in)) {
            return op.moveThenOutOfLoop(out);
        }
        else if (independentOfLoop(op.getElseNode(), in)) {
            return op.moveElseOutOfLoop(out);
        }
        else {
            return false;
        }
    }

    /**
     * An arm is independent when it does not cheaply reach back to the header and no reader of any
     * header result lies in a node the arm dominates. The arm must also be a successor of the
     * header; anything else is an internal error.
     */
    private boolean independentOfLoop(Node node, Node loop) {
        // Handle an especially easy case the quick way.
        if (reaches(node, loop)) {
            return false;
        }

        // Make sure that no use of a result of loop is dominated by node.
        for (Op op = loop.getFirstOp(); op != null; op = op.getNext()) {
            int n = op.getResultCount();
            for (int i = 0; i < n; ++i) {
                if (nodeDominatesAnyReader(node, (SSAVariable)op.getResult(i)))
                {
                    return false;
                }
            }
        }

        // Make sure the node is a successor of the loop.
        for (int i = 0, n = loop.getSuccCount(); i < n; ++i) {
            if (loop.getSucc(i) == node) {
                return true;
            }
        }

        throw new InternalCompilerError(node+" is not a successor of "+loop);
    }

    /**
     * A phi reads its source at the end of the matching predecessor, so for a phi reader the check
     * uses predecessor j rather than the phi's own block. A reader that is not an Op is itself a
     * Node and is checked directly.
     */
    private boolean nodeDominatesAnyReader(Node node, SSAVariable var) {
        int n = var.getReaderCount();
        for (int i = 0; i < n; ++i) {
            Reader reader = var.getReader(i);
            if (reader instanceof Op) {
                Op op = (Op)reader;
                if (node.dominates(op.getNode())) {
                    return true;
                }
                if (op instanceof Phi) {
                    Phi phi = (Phi)op;
                    Node phiNode = phi.getNode();
                    for (int j = 0, m = phi.getSourceCount(); j < m; ++j) {
                        if (phi.getSource(j) == var) {
                            if (node.dominates(phiNode.getPred(j))) {
                                return true;
                            }
                        }
                    }
                }
            }
            else {
                if (node.dominates((Node)reader)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean nodeDominatesAnyReader0(Node node, SSAVariable var) {
        boolean r = nodeDominatesAnyReader(node, var);
        System.out.println("nodeDominatesAnyReader("+node+", "+var+") = "+r);
        return r;
    }

    private boolean allSourcesAvailable(Op op, Node node) {
        int n = op.getSourceCount();
        for (int i = 0; i < n; ++i) {
            if (!useIsAvailable(op, i, node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A use is available at node when the block that writes the variable dominates node.
     */
    private boolean useIsAvailable(Op op, int index, Node node) {
        SSAVariable var = (SSAVariable)op.getSource(index);
        return var.getWriter().getNode().dominates(node);
    }

    /**
     * Caps the search at depth 4, and exceeding the cap counts as reaching. This makes
     * independentOfLoop err toward false.
     */
    private boolean reaches(Node from, Node to) {
        return approximatelyReaches(from, to, 4);
    }

    /**
     * Follows successor 0 in the loop and recurses into the other successors, each with the
     * already reduced depth. It returns false at a node without successors. For example, on a
     * straight chain where the target is six nodes away, depth falls 4, 3, 2, 1, 0, and the fifth
     * node reached answers true.
     */
    private boolean approximatelyReaches(Node from, Node to, int depth) {
        for (;;) {
            if (from == to) {
                return true;
            }
            int succCount = from.getSuccCount();
            if (succCount == 0) {
                return false;
            }
            if (depth-- <= 0) {
                return true;
            }
            for (int i = 1; i < succCount; ++i) {
                if (approximatelyReaches(from.getSucc(i), to, depth)) {
                    return true;
                }
            }
            from = from.getSucc(0);
        }
    }
}
