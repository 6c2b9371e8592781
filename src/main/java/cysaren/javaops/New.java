package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/** Implements the {@code new} bytecode.  */
public class New extends CheckedSingleResultOp
    implements CheckEliminator
{
    // Instance members.

    private final Metaclass metaclass;
    private final ConstantPoolReference reference;

    // Implementation.

    /** Creates a new node.  */
    public New(Variable dest, Metaclass metaclass,
	       ConstantPoolReference reference,
	       Node target, Node exceptionNode) {
	super(dest, target, exceptionNode);
	this.metaclass = metaclass;
	this.reference = reference;
    }

    /** Creates a new node whose variable, target, and exception node
     * must be attached later.  */
    public New(Metaclass metaclass, ConstantPoolReference reference) {
	// The destination, target and exception node start out null; emit and
	// propagateCheckElimination dereference them, so all three must be attached first.
	super(null, null, null);
	this.metaclass = metaclass;
	this.reference = reference;
    }

    /**
     * Allocation counts as side-effect free only when the class needs no deferred resolution. A
     * loader failure here is reported as an internal compiler error, not as a compilation error.
     */
    public boolean isSideEffectFree() {
	try {
	    return !metaclass.requiresDeferredResolution();
	} catch (MetaclassLoaderException e) {
	    throw new InternalCompilerError(metaclass +
					    ".requiresDeferredResolution(): " +
					    e);
	}
    }

    /**
     * Each execution yields a distinct object, so two New nodes are never interchangeable.
     */
    public boolean isPure() { return false; }

    /** Returns the result type of the operation.  This is used to
     * determine the type of the newly created {@link Variable}.  */
    protected Type getResultType() { return metaclass; }

    /** Tells every null check reading the new object that its value
     * is never null.  */
    public void propagateCheckElimination() {
	// The null checks are collected before any is notified, because valueIsNotNull may let a node
	// replace itself and so change dest's reader list while it is being walked. The vector is
	// created only if a null check is found.
	Vector uses = null;
	for (int i = dest.getReaderCount() - 1; i >= 0; i--) {
	    Reader reader = dest.getReader(i);
	    if (reader instanceof NullCheckOp) {
		if (uses == null) uses = new Vector();
		uses.add(reader);
	    }
	}
	if (uses != null) {
	    int n = uses.size();
	    for (int i = 0; i < n; i++) {
		NullCheckOp nullCheck = (NullCheckOp)uses.get(i);
		nullCheck.valueIsNotNull(dest);
	    }
	}
    }

    /** Emits code implementing the {@code new} bytecode.  */
    public void emit(Emitter emitter) {
	((JavaOpEmitter)emitter).newObject(dest.getLocation(), metaclass,
					   reference,
					   target.getLabel(emitter),
					   exceptionNode.getLabel(emitter),
					   fallsThroughOnSuccess(emitter));
    }

    public void verify() throws VerificationException {}

    public void printExpression(PrintWriter stream) {
	stream.print("new " + metaclass);
    }

    /**
     * The node reads no values, so every source index is invalid and both accessors throw.
     */
    public int getSourceCount() { return 0; }

    public Value getSource(int n) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }

    protected void setSource(int n, Value value) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }

    public void setProperties(MethodProperties properties) {
	super.setProperties(properties);
	// Any method containing this node is marked as allocating objects.
	properties.allocatesObjects = true;
    }
}
