/*
 * Copy op that moves a value out of a subroutine into the caller's variable at the call's return
 * block. It emits as a plain copy, and its type is a deferred union tied to dest over its single
 * source. Consistency checking requires it to come first in its block or directly after another
 * SubroutineCopy.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.ssakit.DeferredUnionType;
import cysaren.ssakit.ForwardReference;
import cysaren.ssakit.InconsistentFlowgraph;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/** SubroutineCopy represents a copy from subroutine exit to call site. */

public class SubroutineCopy
        extends UnaryOp
        implements ForwardReference {

    public SubroutineCopy(Variable dest, Value source) {
        super(dest, source);
    }

    public void printExpression(PrintWriter stream) {
        stream.print(source + " // from subroutine");
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        emitter.copy(dest.getLocation(), source.getLocation());
    }

    public void verify() { }

    protected PotentialType computeType() {
        return DeferredUnionType.create(
                dest,
                new Value[] { source });
    }

    /** Checks consistency and intra-block adjacency constraint. */
    public void checkConsistency() throws InconsistentFlowgraph {
        super.checkConsistency();
	// For example, copy, copy, add passes, but add, copy throws.
	if (getPrev() != null && !(getPrev() instanceof SubroutineCopy))
	    throw new InconsistentFlowgraph(
		    "SubroutineCopy follows " + getPrev()
		    + " in " + getBlock());
    }
}
