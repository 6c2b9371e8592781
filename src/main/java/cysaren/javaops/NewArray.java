package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/** Implements the {@code newarray} and {@code anewarray} bytecodes.  */
public class NewArray
    extends CheckedSingleResultOp
    implements CheckEliminator
{
    // Instance members.

    /** The type of the new array.  */
    private final ArrayType type;
    /** The length of the new array.  */
    private Value count;
    /** A reference to the array's class.  */
    private final ConstantPoolReference reference;

    // Implementation.

    /** Creates a new NewArray node.  */
    public NewArray(Variable dest, ArrayType type,
		    ConstantPoolReference reference,
		    Value count, Node target, Node exceptionNode) {
	super(dest, target, exceptionNode);
	this.type = type;
	this.count = count;
	this.reference = reference;
    }

    /** Creates a new NewArray node whose variable, target, and
     * exception node must be attached later.  */
    public NewArray(ArrayType type, ConstantPoolReference reference,
		    Value count) {
	// The destination, target and exception node start out null; emit and
	// propagateCheckElimination dereference them, so all three must be attached first.
	super(null, null, null);
	this.type = type;
	this.count = count;
	this.reference = reference;
    }

    /** Returns the result type of the operation.  This is used to
     * determine the type of the newly created {@link Variable}.  */
    protected Type getResultType() { return type; }

    /**
     * Unlike New, this is free of side effects with no resolution check. It is still not pure,
     * because every execution yields a distinct array.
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

    /** Emits code implementing the {@code newarray},
     * {@code anewarray} bytecodes.  */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter).newArray(dest.getLocation(), type,
					  reference,
					  count.getLocation(),
					  target.getLabel(emitter),
					  exceptionNode.getLabel(emitter),
					  fallsThroughOnSuccess(emitter));
    }

    public void verify() throws VerificationException {}

    public void printExpression(PrintWriter stream) {
	// This prints the element type followed by the length value in brackets.
	stream.print("newArray " + type.getElementType() +
		     "[" + count + "]");
    }

    public final int getSourceCount() { return 1; }
    /**
     * The length is the only source, so any index other than 0 fails the assertion.
     */
    public final Value getSource(int n) {
	CompilerObject.assert_(n == 0);
	return count;
    }
    /**
     * The count field is not final because rewriting the flowgraph can replace the length value
     * through this setter.
     */
    protected final void setSource(int n, Value value) {
	CompilerObject.assert_(n == 0);
	count = value;
    }

    /** Sets the method properties.  */
    public void setProperties(MethodProperties properties) {
	super.setProperties(properties);
	// Any method containing this node is marked as allocating objects.
	properties.allocatesObjects = true;
    }
}
