/*
 * Exit op for a subroutine's ret. It reads the return-address value and keeps two index-aligned
 * lists: the known return targets and the constant PC variable made for each. Each call site
 * registers through addReturnTarget, which inserts a constant load ahead of this op. The targets
 * are exposed as hidden successors, and emit compares the runtime return address against each
 * constant to jump to the matching site.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.ExitOp;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/** SubroutineReturn represents a JVM return from subroutine call. */

public class SubroutineReturn extends ExitOp {

    public SubroutineReturn(Value returnPC) {
        this.returnPC = returnPC;
    }

    public final int getSourceCount() {
        // Source 0 is the return address and sources 1 to n are the per-target constants, so n
        // targets give n + 1 sources.
        return returnPCs.size() + 1;
    }

    public final Value getSource(int n) {
        return n == 0 ? returnPC : (Value) returnPCs.get(n - 1);
    }

    protected final void setSource(int n, Value value) {
        if (n == 0)
            returnPC = value;
        else
            returnPCs.set(n - 1, value);
    }

    /** Called from Subroutine.appendCall. */
    void addReturnTarget(int pc, Node node) {
        // The constant is loaded directly before this op, and this op is added as the variable's
        // reader so the load counts as used.
        JavaFlowgraph flowgraph = (JavaFlowgraph) node.getFlowgraph();
        Variable var = flowgraph.newVariable("retpc_", pc);
        insertBefore(new LoadIntConstant(var, pc));

        returnNodes.add(node);
        returnPCs.add(var);
        var.addReader(this);
    }

    public int getHiddenSuccCount() {
        return returnNodes.size();
    }

    public Node getHiddenSucc(int n) {
        return (Node) returnNodes.get(n);
    }

    public void removeHiddenSucc(int n) {
	// Removes entry n from both lists together so they stay aligned.
	returnNodes.removeElementAt(n);
	returnPCs.removeElementAt(n);
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        Node next = getLinearizationNext();
        JavaOpEmitter emit = (JavaOpEmitter) emitter;

	// Picks one target to reach without a compare: the node laid out next if it is a target,
	// otherwise the last one. For targets A, B and C with B next, A and C get compares and B falls
	// through.
	int last = returnNodes.size() - 1;
	for (int i = 0, n = returnNodes.size(); i < n; i += 1) {
	    if (returnNodes.get(i) == next) {
		last = i;
		break;
	    }
	}

	Location pcLocation = returnPC.getLocation();
        for (int i = 0, n = returnNodes.size(); i < n; i += 1) {
	    if (i != last) {
		Value value = (Value) returnPCs.get(i);
		Node node = (Node) returnNodes.get(i);
		emit.ifIntEqualJump(
			pcLocation,
			value.getLocation(),
			node.getLabel(emit));
	    }
	}

	Node lastNode = (Node) returnNodes.get(last);
	// No jump is emitted when that target is the next node.
	if (lastNode != next)
	    emit.jump(lastNode.getLabel(emitter));
    }

    public void verify() throws VerificationException {
        Type t = returnPC.getType();
        if (!(t instanceof ReturnAddressType))
            throw new VerificationException(this, "type is " + t);
    }

    public void printTo(PrintWriter stream) {
        stream.print("ret " + returnPC + " { ");
	for (int i = 0; i < returnPCs.size(); i += 1) {
	    if (i > 0)
		stream.print(", ");
	    stream.print(returnPCs.get(i) + " -> " + returnNodes.get(i));
	}
	stream.print(" }");
    }

    private Value returnPC;
    private Vector returnPCs = new Vector(2);
    private Vector returnNodes = new Vector(2);
}
