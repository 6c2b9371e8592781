package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/** Performs the {@code multianewarray} bytecode.  */
public class MultiNewArray
    extends CheckedSingleResultOp
    implements CheckEliminator
{
    // Instance members.

    private final ArrayType type;
    /**
     * The dimensions array is stored as given, not copied, and setSource writes into it, so it
     * must not be shared with another node.
     */
    private final ConstantPoolReference reference;
    private final Value[] dimensions;

    // Implementation.

    /** Creates a multianewarray node with the given properties.  */
    public MultiNewArray(Variable dest, ArrayType type,
			 ConstantPoolReference reference,
			 Value[] dimensions,
			 Node target, Node exceptionNode) {
	super(dest, target, exceptionNode);
	this.type = type;
	this.dimensions = dimensions;
	this.reference = reference;
    }

    /** Creates a multianewarray node whose variable, target, and
     * exception node must be attached later.  */
    public MultiNewArray(ArrayType type, ConstantPoolReference reference,
			 Value[] dimensions) {
	// The destination, target and exception node start out null; emit and
	// propagateCheckElimination dereference them, so all three must be attached first.
	super(null, null, null);
	this.type = type;
	this.dimensions = dimensions;
	this.reference = reference;
    }

    /** Returns the result type of the operation.  This is used to
     * determine the type of the newly created {@link Variable}.  */
    protected Type getResultType() { return type; }

    /**
     * Allocating the array is free of side effects, but it is not pure, because each execution
     * yields a distinct new array.
     */
    public boolean isSideEffectFree() { return true; }

    public boolean isPure() { return false; }

    /** Tells every null check reading the new array that its value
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

    /** Emits code implementing the multianewarray bytecode.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).multiNewArray
	    (dest.getLocation(),
	     type, reference, Value.getLocations(dimensions),
	     target.getLabel(emitter),
	     exceptionNode.getLabel(emitter),
	     fallsThroughOnSuccess(emitter));
    }

    /**
     * There is nothing to verify, so this accepts every node.
     */
    public void verify() throws VerificationException {}

    public void printExpression(PrintWriter stream) {
	JavaType t = type;
	// One array level is stripped per dimension value, so a three-level type with two dimensions
	// leaves a one-level type in t. The cast requires no more dimensions than the type has levels.
	for (int i = 0; i < dimensions.length; i++) {
	    t = ((ArrayType)t).getElementType();
	}
	stream.print("MultiNewArray " + t);
	for (int i = 0; i < dimensions.length; i++) {
	    stream.print("[" + dimensions[i] + "]");
	}
    }

    public final int getSourceCount() { return dimensions.length; }
    public final Value getSource(int n) { return dimensions[n]; }
    protected final void setSource(int n, Value value) { dimensions[n]=value; }

    /** Sets the method properties.  */
    public void setProperties(MethodProperties properties) {
	super.setProperties(properties);
	properties.allocatesObjects = true;
	// The properties keep the largest count over all nodes, so nodes with 2 and 3 dimensions leave
	// 3.
	properties.maxMultiNewArrayDimensions =
	    Math.max(properties.maxMultiNewArrayDimensions,
		     dimensions.length);
    }
}
