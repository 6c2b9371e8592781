/*
 * Ends a block with a two-way branch: successor 0 is the subroutine's start and successor 1 is the
 * block where control resumes after the return. It reads no values, so the source accessors throw
 * InvalidFlowgraph. At emit time it produces a jump only when the subroutine start is not the next
 * node in layout; the return edge produces no code here.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/** SubroutineCall represents a call operation to a JVM subroutine. */

public class SubroutineCall extends BranchOp {

    public SubroutineCall(Node subroutineNode, Node returnNode) {
        this.subroutineNode = subroutineNode;
        this.returnNode = returnNode;
    }

    public final int getSuccCount() {
        return 2;
    }

    /**
     * Any index other than 0 or 1 fails the assertion.
     */
    public final Node getSucc(int n) {
        CompilerObject.assert_(n == 0 || n == 1);
        return n == 0 ? subroutineNode : returnNode;
    }

    public final void setSucc(int n, Node node) {
        CompilerObject.assert_(n == 0 || n == 1);
        if (n == 0) {
            subroutineNode = node;
        } else {
            returnNode = node;
        }
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	// When the subroutine start directly follows, falling through is enough.
	if (getLinearizationNext() != subroutineNode)
	    emitter.jump(subroutineNode.getLabel(emitter));
    }

    public final int getSourceCount() {
	return 0;
    }
    
    public final Value getSource(int n) {
	throw new InvalidFlowgraph();
    }

    protected final void setSource(int n, Value value) {
	throw new InvalidFlowgraph();
    }

    public void verify() { }

    public void printTo(PrintWriter stream) {
        stream.print("call " + subroutineNode + ", return to " + returnNode);
    }

    private Node subroutineNode;
    private Node returnNode;
}
