package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

// Fuse comparisons with conditional expressions where possible.

public class FuseComparisons extends Phase {
    /**
     * Every FusibleComparison is tried against each IfThenElse that reads its result.
     */
    public static void apply(Flowgraph flowgraph)
	    throws CompilationException {
	new FuseComparisons(flowgraph).run();
    }

    private FuseComparisons(Flowgraph flowgraph) {
	super(flowgraph);
    }

    protected void visitOp(Op op) {
	if(op instanceof FusibleComparison) {
	    fuseWithConditionals((FusibleComparison)op,
				 op.getResult(0));
	}
    }

    /**
     * Readers that aren't IfThenElse keep reading result unchanged.
     */
    private void fuseWithConditionals(FusibleComparison op,
				      Variable result) {
	Vector ops = new Vector();
	// This is a list of the conditionals to replace with fused
	// ones.  They are collected first because replacing them
	// changes the readers of 'result'.
	for(int i = result.getReaderCount() - 1; i >= 0; i--) {
	    Reader reader = result.getReader(i);
	    if(reader instanceof IfThenElse)
		ops.add(reader);
	}
	int n = ops.size();
	for(int i = 0; i < n; i++) {
	    IfThenElse test = (IfThenElse)ops.get(i);
	    // If this conditional was previously replaced we must skip it.
	    if(test.wasDeleted()) continue;
	    BranchOp newOp = op.fuseWithConditional(test);
	    // Null means this conditional can't be fused, and it stays as it is.
	    if(newOp != null)
		test.replace(newOp);
	}
    }
}
