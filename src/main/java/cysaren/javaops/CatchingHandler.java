/*
 * Represents a handler that catches exceptions: it wraps one bytecode ExceptionHandler and links
 * to the next handler in a chain. Construction creates the handler's target block, named after the
 * handler PC, and most accessors forward to the wrapped ExceptionHandler. handleException ends a
 * block with a jump to the handler block. getPendingExceptionNode builds, lazily and only once, a
 * block that loads the pending exception into the exception variable and then jumps to the handler
 * block.
 */
package cysaren.javaops;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Block;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;

final class CatchingHandler extends Handler {
    private final Block block;
    /**
     * Following handler in the chain; clone replaces it.
     */
    private Handler next;
    private ExceptionHandler exceptionHandler;
    /**
     * Created on the first getPendingExceptionNode call and reused afterwards; null until then.
     */
    private Block pendingExceptionBlock;

    CatchingHandler(BytecodeConverter converter, ExceptionHandler handler,
	    Handler next)
    {
	super(converter.getFlowgraph(), converter.getExceptionVariable());
	exceptionHandler = handler;
	this.next = next;
	// E.g. handler PC 42 gives the block name handler_42.
	String blockName = "handler_" + handler.getHandlerPC();
	block = converter.newBlock(blockName);
    } // constructor

    Handler clone(Handler next)
    {
	// The clone takes the given next handler; its other fields come from super.clone.
	CatchingHandler clone = (CatchingHandler) super.clone(next);
	clone.next = next;
	return clone;
    } // clone

    String getName()
    {
	return block.getName();
    } // getName

    final Handler getNext()
    {
	return next;
    } // getNext

    ExceptionHandler getExceptionHandler()
    {
	return exceptionHandler;
    } // getExceptionHandler

    int getStartPC()
    {
	return exceptionHandler.getStartPC();
    } // getStartPC

    int getExceptionIndex()
    {
	return exceptionHandler.getExceptionIndex();
    } // getExceptionIndex

    int getEndPC()
    {
	return exceptionHandler.getEndPC();
    } // getEndPC

    int getHandlerPC()
    {
	return exceptionHandler.getHandlerPC();
    } // getHandlerPC

    Metaclass getException(Metaclass definer)
	    throws MetaclassLoaderException
    {
	return exceptionHandler.getException(definer);
    } // getException

    boolean catchesAllExceptions()
    {
	return exceptionHandler.catchesAllExceptions();
    } // catchesAllExceptions

    Block getBlock()
    {
	return block;
    } // getBlock

    void handleException(Block end)
    {
	Goto op = new Goto(getBlock());
	// Ends the given block with an unconditional jump into the handler block.
	end.append(op);
    } // handleException

    Node getPendingExceptionNode()
    {
	Block dest = pendingExceptionBlock;
	if (dest == null) {
	    // E.g. handler_42 gives handler_42_pending.
	    String name = getName() + "_pending";
	    dest = flowgraph.newBlock(name);
	    GetPendingException op = new GetPendingException(exceptionVariable);
	    dest.append(op);
	    Goto gotoOp = new Goto(getBlock());
	    dest.append(gotoOp);
	    // Cached so that repeated calls share one pending-exception block.
	    pendingExceptionBlock = dest;
	    } // if
	return dest;
    } // getPendingExceptionNode
    
} // CatchingHandler
