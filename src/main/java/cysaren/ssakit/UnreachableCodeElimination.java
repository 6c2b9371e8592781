package cysaren.ssakit;

import java.util.BitSet;

import cysaren.compiler.CompilationException;

/**
 Eliminate unreachable blocks.  <code>Block</code>s that are
 unreachable have their predecessors deleted so that the rest of the
 phases in the compilation will ignore them.
 */
public final class UnreachableCodeElimination extends Phase {
    public static void apply(Flowgraph g)
	throws CompilationException
    {
        new UnreachableCodeElimination(g).run();
    }
    
    private UnreachableCodeElimination(Flowgraph flowgraph) {
        super(flowgraph);
        // Bits are indexed by Node.getIndex().
        this.reachable = new BitSet(flowgraph.getNodeCount());
    }
    
    /**
     * Marks from the entry node, then strips every predecessor of each unmarked node so later
     * phases ignore it.
     */
    protected void visitFlowgraph() {
        mark(flowgraph.getEntryNode());
        
        int nodeCount = flowgraph.getNodeCount();
        for (int i=0; i<nodeCount; i++) {
            Node Node = flowgraph.getNode(i);
            if (Node != null && !reachable.get(i)) {
                while (Node.getPredCount() > 0)
                    Node.removePred(0);
            }
        }
    }
    
    /**
     * Only the first successor is followed in the loop and the others by recursion, which keeps
     * recursion shallow along straight chains. An already-marked node ends the walk.
     */
    private void mark(Node Node) {
        main_loop:
            while (true) {
                int index = Node.getIndex();
                if (reachable.get(index)) {
                    break;
                }
                reachable.set(index);
                
                if (Node instanceof Block) {
                    BranchOp branch = ((Block)Node).getBranch();
                    // Walked from the end so removeHiddenSucc(i) does not shift hidden successors
                    // still to be visited. Hidden successors that are not reachable are dropped,
                    // not marked.
                    for (int i=branch.getHiddenSuccCount()-1; i>=0; i--) {
                        Node succ = branch.getHiddenSucc(i);
                        if (succ.isReachable())
                            mark(succ);
                        else
                            branch.removeHiddenSucc(i);
                    }
                }
                int succCount = Node.getSuccCount();
                
                // if we've reached the end of the trail, stop.
                if (succCount == 0)
                    break main_loop;
                
                // Depth-first traverse all successors but the first;
                // the first one is followed iteratively.
                for (int i=1; i<succCount; i++)
                    mark(Node.getSucc(i));
                
                Node = Node.getSucc(0);
            }
    }
    
    private final BitSet reachable;
}
