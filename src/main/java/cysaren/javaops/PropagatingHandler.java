package cysaren.javaops;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.ExceptionHandler;
import cysaren.ssakit.Block;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;

/** Terminates the exception handler chain for a {@link Handler}
 * with no next element.  Its pending exception node is the method's
 * exit node.
 */
final class PropagatingHandler extends Handler
{
    // Instance members.

    private final BytecodeConverter converter;

    // Implementation.

    /** Creates a 'propagating handler' for the given converter's
     * flowgraph.  */
    PropagatingHandler(BytecodeConverter converter) {
	super(converter.getFlowgraph(),
	      converter.getExceptionVariable());
	this.converter = converter;
    }

    /**
     * A propagating handler always ends the chain, so a non-null next is an internal error.
     * Cloning builds a fresh handler for the same converter.
     */
    Handler clone(Handler next) {
	if (next != null) {
	    throw new InternalCompilerError
		("next must be null for a PropagatingHandler");
	}
	return new PropagatingHandler(converter);
    }

    /** Converts this handler to a node.  A PropagatingHandler simply
     * jumps to the ThrowNode.
     * @param block the block of code currently being created;
     * @see Handler#handleException(Block)
     */
    void handleException(Block block) {
	// Nothing is caught here; control goes to the converter's throw node, so the exception leaves
	// the method.
	block.append(new Goto(converter.getThrowNode()));
    }

    /** Returns null; this is the end of the handler chain.  */
    final Handler getNext() { return null; }

    String getName() { return "uncaught"; }
    /**
     * Pending exceptions go to the method's exit node. No bytecode handler or block backs this
     * handler, so both accessors below return null.
     */
    Node getPendingExceptionNode() { return flowgraph.getExitNode(); }
    ExceptionHandler getExceptionHandler() { return null; }
    Block getBlock() { return null; }
}
