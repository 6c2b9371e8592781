package cysaren.ssakit;

import java.util.Enumeration;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;

/**
 * A superclass for branches that transfer control to multiple destinations.
 * BranchOps should not have results.
 *
 */

public abstract class BranchOp extends Op implements HasSuccessors
{
    
    /**
     * A branch ends its block, so control leaves only through its successors.
     */
    public final Op getNext () {
        return null;
    }


    public abstract int getSuccCount ();

    public Enumeration enumerateSuccs ()
    {
        return new SuccEnumeration(this);
    }


    public abstract Node getSucc (int i);

    public abstract void setSucc (int i, Node s);

    /**
     * There are no hidden successors here, and the two accessors below always throw.
     */
    public int getHiddenSuccCount ()
    {
        return 0;
    }

    public Node getHiddenSucc (int i)
    {
        throw
            new InternalCompilerError(this + ": no hidden successors");
    }


    public void removeHiddenSucc (int i)
    {
        throw
            new InternalCompilerError(this + ": no hidden successors");
    }

        /**
         * A branch carries its predecessor's weight unchanged.
         */
        protected int getBaseWeight(int predWeight) {
            return predWeight;
        }



    /**
     * Selects the chosen control-flow path. The arguments to the other paths
     * are removed.
     */
    public boolean selectBranch (int index)
    {
        Block block = (Block) getNode();
        // Each false return leaves the flowgraph unchanged.
        if (block == null)
            return false;
        CompilerObject.assert_(!block.wasDeleted());
        Node succ = getSucc(index);
        if (succ == null)
            return false;
        CompilerObject.assert_(!succ.wasDeleted());

        // While the flowgraph state is 0, no branch is selected.
        if (block.getFlowgraph().getState() == 0)
            return false;

        // Remove other branch's arguments.
        for (int i = 0, n = getSuccCount(); i < n; i++)
            if (i != index)
                getSucc(i).removePred(block.succPredIndex[i]);

        // Removing predecessors can delete nodes; if the chosen successor went with them, the
        // block must have gone too.
        if (succ == null || succ.wasDeleted()) {
            CompilerObject.assert_(block.wasDeleted());
            return true;
        }

        // If the selected branch is mergable, then merge it into this block
        if (succ.getPredCount() == 1 &&
                (succ instanceof Block) &&
                ((Block) succ).getBranch() != null) {
            block.assimilate((Block) succ);
            return true;
        }

        // Otherwise, replace the selected branch with an unconditional jump.
        Goto jump = new Goto(succ);
        // This branch is deleted first, so the goto becomes the block's only terminator.
        delete();
        block.append(jump);
        // The block now has one successor, so succPredIndex shrinks to the single slot it holds in
        // succ.
        int succPredIndex = block.succPredIndex[index];
        succ.setPred(succPredIndex, block);
        block.succPredIndex = new int[]{succPredIndex};
        return true;
    }


    /**
     * Selects the default control-flow path. The default path is the branch
     * always taken if all operands to the branch are non-excepting and
     * non-null. The arguments to the branch are not removed.
     */
    public boolean selectDefaultBranch () {
        // The default implementation of this method always
        // complains...
        String msg;
        // This base version always throws; a branch that has a default target must override it.
        if (getResultCount() == 0) {
            msg = "selectDefaultBranch() called on operation with no results";
        } else {
            msg = (isSideEffectFree() ?
                "side-effect free branch has no default target" :
                "selectDefaultBranch() called operation with side effects") + ": " + this;
        }
        throw new InternalCompilerError(msg);
    }


    // -------------------------------------------------------------------
    // Deletion
    // -------------------------------------------------------------------

    /**
     * Replaces this operation with a given operation.
     * The new operation must be a branch.
     *
     *
     */
    public void replace (Op op) {
        Block block = getBlock();
        if (block == null)
            return;

        // Disconnect these ops and insert
        unlinkWriters();
        block.delete(this);
        block.append(op);

        // Map our successors onto the replacement op's successors. This
        // feature is not supported, but a few simple special cases are handled.
        redirectSuccessors((BranchOp) op);

        // Finish deletion
        unlinkReaders();
        super.replace(op);
    }


    private void redirectSuccessors (BranchOp op) {
        int count = getSuccCount();
        // Both branches must have the same number of successors.
        CompilerObject.assert_(count == op.getSuccCount());
        for (int i = 0; i < count; i++)
            if (getSucc(i) != op.getSucc(i)) {
                switch (count) {
                    case 0:
                    case 1:
                        throw new InternalCompilerError("branch replacement with unmatched successors: " +
                                this + " with " + op);

                    // With two successors only an exact swap is accepted. The replacement's block
                    // swaps its slot indexes so each one still names the slot in the matching
                    // successor; the swap covers both mismatches, so the method returns.
                    case 2:
                        // Swap succpredindexes
                        CompilerObject.assert_(getSucc(0) == op.getSucc(1));
                        CompilerObject.assert_(getSucc(1) == op.getSucc(0));
                        int[] succPredIndex = op.getNode().succPredIndex;
                        int t = succPredIndex[0];
                        succPredIndex[0] = succPredIndex[1];
                        succPredIndex[1] = t;
                        return;

                    default:
                        throw new InternalCompilerError("unimplemented: arbitrary branch replacement");
                }
            }
    }


    // -------------------------------------------------------------------
    // Results
    // -------------------------------------------------------------------

    /**
     * Tests if this operation may cause effects outside its results,
     * may raise deoptimization or interrupts.
     *
     *
     */
    public boolean isSideEffectFree () {
        return true;
    }


    /**
     * Tests if this operation must be referentially transparent and
     * precisely equivalent to another operation with the same value
     * numbers.
     *
     *
     */
    public boolean isPure () {
        return true;
    }


    /**
     * The number of values produced by this operation.
     *
     * @return The number of results.
     */
    public int getResultCount () {
        return 0;
    }


    /**
     * The i-th value result by this operation.
     *
     * @return The i-th result.
     */
    public Variable getResult (int index) {
        throw new InvalidFlowgraph();
    }


    /**
     * Sets the result at a given index. This method doesn't have to be
     * implemented in single-result operations.
     *
     *
     */
    protected void setResult (int index, Variable var) {
        throw new InvalidFlowgraph();
    }


    /**
     * Computes the type of a given result.
     *
     * @return The resulting type.
     */
    protected PotentialType computeResultType (int index)
        throws CompilationException {
        throw new InvalidFlowgraph();
    }


    // -------------------------------------------------------------------
    // Linearization
    // -------------------------------------------------------------------

    /**
     * Gets the linearization attribute of the BranchOp object
     *
     *
     * @return The linearization value
     */
    public final Linearization getLinearization () {
        return getNode().getLinearization();
    }


    /**
     * Gets the linearizationNext attribute of the BranchOp object
     *
     *
     * @return The linearizationNext value
     */
    public final Node getLinearizationNext () {
        return getNode().getLinearizationNext();
    }


    public void checkConsistency () throws InconsistentFlowgraph
    {
        super.checkConsistency();

        // Every successor slot must be filled.
        for (int i = 0; i < getSuccCount(); i++) {
            if (getSucc(i) == null) {
                throw
                    new InconsistentFlowgraph(this + ": successor " + i +
                                              " is null");
            }
        }
    }

}
