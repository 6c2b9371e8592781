package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * This phase attempts to reduce the size of the control flow graph
 * by eliminating redundant nodes. The transformations included are.
 * <ul>
 * <li>Find blocks with only one predecessor and meld them together.
 * </ul>
 */

public class CombineBlocks extends Phase {
    public static void apply(Flowgraph flowgraph) throws CompilationException {
        new CombineBlocks(flowgraph).run();
    }


    private CombineBlocks(Flowgraph flowgraph) {
        super(flowgraph);
    }

    /**
     * Repeatedly merges the goto successor of a block into the block.
     */
    protected void visitBlock(Block block) {
        // After a merge the block ends with the successor's branch, which may be another goto, so
        // it loops.
        while (true) {
            BranchOp tail = block.getBranch();
            if (!(tail instanceof Goto)) {
                return;
            }

            Node succNode = tail.getSucc(0);
            // A goto to itself, or to a node that isn't a block, ends the merging.
            if ((succNode == block) || !(succNode instanceof Block)) {
                return;
            }
            Block succ = (Block) succNode;

            // Stop when the successor can't be merged.
            if (succ.getPredCount() != 1 ||
                    succ.getBranch() == null ||
                    !succ.isMergable() ||
                    !block.dominatesAllChildren(succ)) {
                break;
            }

            block.assimilate(succ);
        }
    }
}
