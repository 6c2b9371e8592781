/*
 * Base for branch operations that produce one result and have two successors: successor 0 is the
 * normal target and successor 1 the exception node. Subclasses supply getResultType, which
 * computeResultType returns for the single result; the exception type defaults to the world's
 * unchecked exception type. As a PropertySetter it marks the method as throwing exceptions when
 * the exception edge leads to an ExitNode, and as catching them otherwise.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.ExitNode;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A branch operation with a single result, a normal target and an
 * exception target, which sets a method property when an exception is
 * thrown or caught.
 */
public abstract class CheckedSingleResultOp extends BranchOp
implements PropertySetter {
    protected Variable dest;
    protected Node target;
    protected Node exceptionNode;

protected CheckedSingleResultOp(Variable dest, Node target,
	Node exceptionNode)
{
    this.dest = dest;
    this.target = target;
    this.exceptionNode = exceptionNode;
}

protected abstract Type getResultType() throws MetaclassLoaderException;

/**
 * Compares the normal target with the next node in linearized order; the emitter argument is not
 * consulted.
 */
protected boolean fallsThroughOnSuccess(Emitter emitter) {
    return getLinearizationNext() == target;
}

protected Type getExceptionType() throws MetaclassLoaderException {
    return ((JavaFlowgraph) getFlowgraph()).getWorld()
	.getUncheckedExceptionType();
}

protected final PotentialType computeResultType(int i)
	throws CompilationException {
    // Only result 0 exists; any other index fails the assertion.
    CompilerObject.assert_(i == 0);
    return getResultType();
}

public final int getResultCount() { return 1; }

public final Variable getResult(int i)
{
    CompilerObject.assert_(i == 0);
    return dest;
}

protected final void setResult(int i, Variable result)
{
    CompilerObject.assert_(i == 0);
    dest = result;
}

public int getSuccCount() { return 2; }

public Node getSucc(int i)
{
    // Index 0 is the normal target, 1 the exception node; other indices fail the assertion.
    CompilerObject.assert_(i == 0 || i == 1);
    return i == 0 ? target : exceptionNode;
}

public void setSucc(int i, Node succ)
{
    CompilerObject.assert_(i == 0 || i == 1);
    if (i == 0) target = succ;
    else exceptionNode = succ;
}

public boolean selectDefaultBranch()
{
    // Permitted only for side-effect-free ops; selects branch 0, the normal target.
    CompilerObject.assert_(isSideEffectFree());
    return selectBranch(0);
}

public void printTo(PrintWriter stream)
{
    // With printTypes set, the result's potential type is printed first when known, e.g. int x :=
    // op(a, b) -> goto B1, on exception goto B2.
    if (getFlowgraph().printTypes) {
	PotentialType t = dest.getPotentialType();
	if (t != null) {
	    stream.print(t);
	    stream.print(" ");
	    }
    }
    dest.printTo(stream);
    stream.print(" := ");
    printExpression(stream);
    stream.print(" -> goto " + target + ", on exception goto "
	+ exceptionNode);
}

protected void printExpression(PrintWriter stream)
{
    // Prints the op name followed by all sources, comma-separated, in parentheses.
    stream.print(getName());
    stream.print("(");
    for (int i = 0; i < getSourceCount(); i++) {
	if (i > 0) stream.print(", ");
	Value source = getSource(i);
	source.printTo(stream);
	}
    stream.print(")");
}

// interface PropertySetter.
public void setProperties(MethodProperties properties)
{
    // An exception edge to an ExitNode leaves the method; any other exception target is treated as
    // a handler inside it.
    if (exceptionNode instanceof ExitNode) {
	properties.throwsExceptions = true;
    } else {
	properties.catchesExceptions = true;
	}
}

}
