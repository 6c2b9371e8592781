/*
 * Base for exception handlers in the converted flowgraph. Each handler has a block, a name, a next
 * handler and an exception variable, and can build and cache one block per known exception type.
 * Subclasses decide how an exception that reaches a block is handled.
 */
package cysaren.javaops;

import java.util.Hashtable;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Node;

abstract class Handler implements Cloneable {
    protected JavaFlowgraph flowgraph;
    protected AssignableVariable exceptionVariable;
    // initialized lazily
    private Hashtable knownExceptionBlocks;

    Handler(JavaFlowgraph flowgraph,
	    AssignableVariable exceptionVariable) {
	this.flowgraph = flowgraph;
	this.exceptionVariable = exceptionVariable;
    }

    Handler clone(Handler next) {
	try {
	    return (Handler)super.clone();
	}
	catch(CloneNotSupportedException e) {
	    throw new Error
		(new StringBuffer("unexpected failure: ").append(e)
		 .toString());
	}
    }

    abstract ExceptionHandler getExceptionHandler();

    abstract Block getBlock();

    abstract String getName();

    abstract Handler getNext();

    abstract void handleException(Block block);

    abstract Node getPendingExceptionNode();

    Block knownExceptionBlock(String label, Metaclass exceptionType) {
	// The first request for a type builds a block that loads the exception into exceptionVariable
	// and passes the block to handleException. Later requests for the same type return the cached
	// block, whatever their label.
	if(knownExceptionBlocks == null)
	    knownExceptionBlocks = new Hashtable();
	Block block = (Block)knownExceptionBlocks.get(exceptionType);
	if(block == null) {
	    block = flowgraph.newBlock
		(new StringBuffer(String.valueOf(getName()))
		 .append("_").append(label).toString());
	    block.append(new LoadKnownException(exceptionVariable, exceptionType));
	    handleException(block);
	    knownExceptionBlocks.put(exceptionType, block);
	}
	return block;
    }
}
