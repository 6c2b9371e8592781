/*
 * A phase that walks each block and asks every UsesHandles op to insert handle dereferences. One
 * table is shared within a block and cleared after any block that used it, so entries never carry
 * into the next block.
 */
package cysaren.javaops;

import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Block;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;

public final class HandleDereferencing extends Phase {
    private final boolean retain;

    public static void apply(Flowgraph flowgraph, boolean retain)
	    throws CompilationException {
	new HandleDereferencing(flowgraph, retain).run();
    }

    private HandleDereferencing(Flowgraph flowgraph, boolean retain) {
	super(flowgraph);
	this.retain = retain;
    }

    private final Hashtable table = new Hashtable();

    protected void visitBlock(Block block)
	    throws CompilationException {
	boolean dirty = false;
	Op op = block.getFirstOp();
	for(;;) {
	    if(op == null) break;
	    // The successor is saved first, so ops inserted after the current one are not visited.
	    Op next = op.getNext();
	    if(op instanceof UsesHandles) {
		dirty = true;
		((UsesHandles)op).insertHandleDereferencing(table, retain);
	    }
	    op = next;
	}
	if(dirty) table.clear();
    }
}
