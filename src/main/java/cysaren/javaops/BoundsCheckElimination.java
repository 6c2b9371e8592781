package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Writer;

/**
 * Eliminates array bounds checking when it can statically be proven to be
 * redundant.
 * <P>
 * A bounds check on a loop index is removed when the index starts at a
 * non-negative constant, is incremented by a non-negative constant on each
 * iteration, and a test of the index against the same limit inside the loop
 * already dominates the check.
 */
public class BoundsCheckElimination extends Phase {

/**
 * Both the start value and the step must be below this limit, which is 134217727.
 */
private static final int ARRAY_SIZE_LIMIT = (1 << 27) - 1;

/**
 * Eliminates redundant array bounds checks.
 * 
 * @param     graph the flow graph to optimize
 */
public static void apply(Flowgraph graph) throws CompilationException
{
    new BoundsCheckElimination(graph).run();
}

/**
 * Prevent direct instantiation.
 */
private BoundsCheckElimination(Flowgraph graph)
{
    super(graph);
}

/**
 * Removes redundant bounds checks that end the block.
 * 
 * @param     block the block to visit
 */
protected void visitBlock(Block block)
{
    BranchOp branch = block.getBranch();
    // Removing one check can leave another bounds check at the end of the block, so the loop
    // repeats. It stops at the first check that stays.
    while (branch instanceof IfIntInBounds) {
	if (!visitBoundsCheck((IfIntInBounds) branch)) break;
	// Read the branch again because the removal replaces it.
	branch = block.getBranch();
	}
}

private boolean visitBoundsCheck(IfIntInBounds check)
{
    SSAVariable index = (SSAVariable) check.getSource(0);
    SSAVariable limit = (SSAVariable) check.getSource(1);

    Writer indexWriter = index.getWriter();
    if (!(indexWriter instanceof Phi)) return false;
    Phi phi = (Phi) indexWriter;

    // Verify that the phi node represents a loop.
    Block block = phi.getBlock();
    // A loop header has exactly two predecessors. One is the entry edge, which dominates the
    // header. The other is the back edge, which the header dominates.
    if (block.getPredCount() != 2) return false;
    // A check in the header block itself has no test between the header and the check.
    if (check.getBlock() == block) return false;
    int entrySource, loopSource;
    if (block.getPred(0).dominates(block)) {
	entrySource = 0;
	loopSource = 1;
	if (!block.dominates(block.getPred(1))) {
	    return false;
	    }
	} else if (block.getPred(1).dominates(block)) {
	entrySource = 1;
	loopSource = 0;
	if (!block.dominates(block.getPred(0))) {
	    return false;
	    }
	} else {
	return false;
	}

    // Verify that we have a phi node of the form 'index = phi(lo, loop)',
    // where 'lo' is a non-negative integer constant less than ARRAY_SIZE_LIMIT
    // and 'loop' is the result of incrementing index by a non-negative
    // integer constant less than ARRAY_SIZE_LIMIT.
    SSAVariable loArg = (SSAVariable) phi.getSource(entrySource);
    Writer loWriter = loArg.getWriter();
    if (!(loWriter instanceof LoadIntConstant)) return false;
    int lo = ((LoadIntConstant) loWriter).getValue();
    // A negative start could give a negative index.
    if (lo < 0 || lo >= ARRAY_SIZE_LIMIT) {
	return false;
	}
    SSAVariable loopArg = (SSAVariable) phi.getSource(loopSource);
    Writer loopWriter = loopArg.getWriter();
    if (!(loopWriter instanceof AddInt)) return false;
    AddInt add = (AddInt) loopWriter;
    int incrIndex;
    // The add may take its operands in either order. incrIndex selects the operand that is not the
    // index.
    if (add.getSource(0) == index) {
	incrIndex = 1;
	} else if (add.getSource(1) == index) {
	incrIndex = 0;
	} else {
	return false;
	}
    SSAVariable incrArg = (SSAVariable) add.getSource(incrIndex);
    Writer incrWriter = incrArg.getWriter();
    if (!(incrWriter instanceof LoadIntConstant)) return false;
    int incr = ((LoadIntConstant) incrWriter).getValue();
    if (incr < 0 || incr >= ARRAY_SIZE_LIMIT) return false;

    // Walk up the dominator tree from the original conditional to look for
    // an obvious test like "if (index < limit)". If we find such a test
    // before returning to the loop conditional, this bounds check is
    // redundant.
    Node node = check.getBlock().getImmediateDominator();
    while (node instanceof Block) {
	block = (Block) node;
	BranchOp op = block.getBranch();
	// Try to match against the pre-existing range checks.
	if (op instanceof IfIntLessThan || op instanceof IfIntInBounds) {
	    IfThenElse ref = (IfThenElse) op;
	    // The check must lie in the then branch of a test that uses the very same index and limit
	    // variables.
	    if (ref.thenBranchContains(check.getBlock())
	    && ref.getSource(0) == index && ref.getSource(1) == limit) {
	        // Only a true result lets visitBlock look at the next check.
	        return check.selectThenBranch();
		}
	    }
	// Tests above the loop header are outside the loop, so the search ends here.
	if (node == phi.getBlock()) {
	    return false;
	    }
	node = node.getImmediateDominator();
	}
    // The header dominates the check, so the walk should always reach the header before leaving
    // the blocks.
    throw new InternalCompilerError(check.getBlock() + ": lost loop entry at "
	+ phi.getBlock());
}

}
