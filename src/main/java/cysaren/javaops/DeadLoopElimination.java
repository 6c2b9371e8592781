/*
 * A flowgraph phase that looks for loop headers. apply builds the phase over one flowgraph and
 * runs it, and the per-block hook passes every block that closes a loop to visitLoop.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Block;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Phase;

public class DeadLoopElimination extends Phase {
    /**
     * This is the only way in, since the constructor is private.
     */
    public static void apply (Flowgraph flowgraph)
	throws CompilationException {
	new DeadLoopElimination(flowgraph).run();
    }

    private DeadLoopElimination (Flowgraph flowgraph) {
	super(flowgraph);
    }

    protected void visitBlock (Block block) {
	// A loop header is taken to have exactly two predecessors: one entry edge and one back edge.
	if (block.getPredCount() != 2) return;
	Node pred0 = block.getPred(0);
	Node pred1 = block.getPred(1);
	// The predecessor that the block dominates is the back edge. The assertion checks that the
	// other one is a true entry from outside the loop.
	if (block.dominates(pred0)) {
	    assert_(!block.dominates(pred1));
	    visitLoop(block);
	} else if (block.dominates(pred1)) {
	    assert_(!block.dominates(pred0));
	    visitLoop(block);
	}
    }
    
    private void visitLoop (Block header) {

    }
    
    private Block deadLoopSuccessor (Block header, Block block) {
	return null;
    }
}
