/*
 * An SSA op that loads the pending exception into dest, typed as Throwable, and reports itself as
 * neither side-effect free nor pure. It also tells every null check that reads the result that the
 * value is not null.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.NullaryOp;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

public final class GetPendingException extends NullaryOp
	implements CheckEliminator {
    public GetPendingException(Variable dest) {
	super(dest);
    }

    public boolean isSideEffectFree() {
	return false;
    }

    public boolean isPure() {
	return false;
    }

    protected PotentialType computeType() {
	return ((JavaFlowgraph)getFlowgraph()).getWorld().getThrowableClass();
    }

    public void emit(Emitter emitter) {
	((JavaOpEmitter)emitter).getPendingException(dest.getLocation());
    }

    public void printExpression(PrintWriter stream) {
	stream.print("getPendingException()");
    }

    public void verify() { }

    public void propagateCheckElimination() {
	// The null-check readers are gathered before any is told, and the vector is made only once a
	// first one is found.
	Vector uses = null;
	for(int i = dest.getReaderCount() - 1; i >= 0; --i) {
	    Reader reader = dest.getReader(i);
	    if(reader instanceof NullCheckOp) {
		if(uses == null)
		    uses = new Vector();
		uses.add(reader);
	    }
	}
	// No null check reads the value, so there is nothing to tell.
	if(uses == null) return;
	int n = uses.size();
	for(int i = 0; i < n; i++)
	    ((NullCheckOp)uses.get(i)).valueIsNotNull(dest);
    }
}
