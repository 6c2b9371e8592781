/*
 * Runs one pass over a flowgraph that simplifies two kinds of op, using facts proven from the
 * writers of their inputs. An IfIntEqualZero whose input is proven zero, or proven nonzero, has
 * one branch selected. A ComplementBoolean whose input is proven to be 0 or 1 is marked canonical,
 * and any ComplementBoolean that reads its result has its own result's uses redirected to the
 * original input, so a double negation collapses. Each proof walks back through SSA writers:
 * constants decide directly, and phis are followed recursively up to MAX_PHI_DEPTH using the
 * shared phiStack of phis already on the current path.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.Writer;
import cysaren.util.Vector;

/** SimpleFactPropagation propagates simple facts about zero and boolean values. */

public class SimpleFactPropagation extends Phase {

    /**
     * Makes a new pass for each flowgraph, so the phiStack scratch array is never shared between
     * runs.
     */
    public static void apply(Flowgraph flowgraph) throws CompilationException {
	new SimpleFactPropagation(flowgraph).run();
    }
    
    private SimpleFactPropagation(Flowgraph flowgraph) {
	super(flowgraph);
    }
    
    /**
     * Only these two op kinds are handled; every other op is left as it is.
     */
    protected void visitOp(Op op) {
	if (op instanceof ComplementBoolean) {
	    visitComplementBoolean((ComplementBoolean) op);
	}
	else if (op instanceof IfIntEqualZero) {
	    visitIfIntEqualZero((IfIntEqualZero) op);
	}
    }
    
    private void visitIfIntEqualZero(IfIntEqualZero op) {
	Value source = op.getSource(0);
	// A zero input makes the equality-with-zero test true, so the then branch is taken; if neither
	// fact can be proven, both branches stay.
	if (valueIsZero(source, 0))
	    op.selectThenBranch();
	else if (valueIsNonZero(source, 0))
	    op.selectElseBranch();
    }

    private void visitComplementBoolean(ComplementBoolean op) {
	Value source = op.getSource(0);
	// With an input of 0 or 1, the complement behaves as a boolean not, so not(not(x)) equals x,
	// which is what allows the rewrite below.
	if (valueIsZeroOrOne(source, 0)) {
	    op.setCanonical();

	    Variable dest = op.getResult(0);
	    // Readers are gathered into their own list first, so the loop over dest's readers finishes
	    // before any uses are rewritten.
	    Vector nots = null;
	    for (int i = 0, n = dest.getReaderCount(); i < n; i++) {
		Reader reader = dest.getReader(i);
		if (reader instanceof ComplementBoolean) {
		    if (nots == null)
			nots = new Vector();
		    nots.add(reader);
		}
	    }

	    if (nots != null) {
		for (int i = 0, n = nots.size(); i < n; i++) {
		    ComplementBoolean not = (ComplementBoolean) nots.get(i);
		    // An op in the list may already have been deleted by an earlier step; its uses are
		    // then left alone.
		    if (!not.wasDeleted())
			not.getResult(0).replaceUses(source);
		}
	    }
	}
    }
    
    private static final int MAX_PHI_DEPTH = 6; // maximum phi nesting in recursive descent
    /**
     * Entry i holds the phi at recursion depth i on the current path; entries at or above the
     * current depth are stale and are ignored, so the array never needs clearing between queries.
     */
    private final Phi[] phiStack = new Phi[MAX_PHI_DEPTH];

    /**
     * A constant writer decides directly; a phi counts as zero only if all its sources do.
     * Example: p = phi(0, p) pushes p at depth 0, the constant source passes, and the second
     * source finds p already on the stack and counts as true, so p is proven zero. Any other
     * writer, or nesting past MAX_PHI_DEPTH, gives false.
     */
    private boolean valueIsZero(Value value, int phiDepth) {
	Writer writer = ((SSAVariable) value).getWriter();
	if (writer instanceof LoadIntConstant) {
	    return (((LoadIntConstant) writer).getValue() == 0);
	}
	else if (writer instanceof Phi) {
	    Phi phi = (Phi) writer;

	    for (int i = 0; i < phiDepth; i++) {
		if (phiStack[i] == phi)
		    return true; // assume cycle will terminate eventually
	    }

	    // Stopping at the depth limit returns false, so the answer stays on the side of proving
	    // nothing.
	    if (phiDepth >= MAX_PHI_DEPTH) {
		return false;
	    }
	    else {
		phiStack[phiDepth] = phi;
		for (int i = 0, n = phi.getSourceCount(); i < n; i++) {
		    if (!valueIsZero(phi.getSource(i), phiDepth + 1))
			return false;
		}
		return true;
	    }
	}
	else
	    return false;
    }
    
    /**
     * Uses the same walk as valueIsZero with the test reversed: a constant must be nonzero, and
     * every phi source must be proven nonzero.
     */
    private boolean valueIsNonZero(Value value, int phiDepth) {
	Writer writer = ((SSAVariable) value).getWriter();
	if (writer instanceof LoadIntConstant) {
	    return (((LoadIntConstant) writer).getValue() != 0);
	}
	else if (writer instanceof Phi) {
	    Phi phi = (Phi) writer;

	    for (int i = 0; i < phiDepth; i++) {
		if (phiStack[i] == phi)
		    return true; // assume cycle will terminate eventually
	    }

	    if (phiDepth >= MAX_PHI_DEPTH) {
		return false;
	    }
	    else {
		phiStack[phiDepth] = phi;
		for (int i = 0, n = phi.getSourceCount(); i < n; i++) {
		    if (!valueIsNonZero(phi.getSource(i), phiDepth + 1))
			return false;
		}
		return true;
	    }
	}
	else
	    return false;
    }
    
    /**
     * Also accepts the result of another ComplementBoolean, as well as the constants 0 and 1 and
     * phis whose sources all pass.
     */
    private boolean valueIsZeroOrOne(Value value, int phiDepth) {
	Writer writer = ((SSAVariable) value).getWriter();
	if (writer instanceof ComplementBoolean) {
	    return true; // assume flowgraph invariants prevent cycle
	}
	else if (writer instanceof LoadIntConstant) {
	    int value2 = ((LoadIntConstant) writer).getValue();
	    return (value2 == 0) || (value2 == 1);
	}
	else if (writer instanceof Phi) {
	    Phi phi = (Phi) writer;

	    for (int i = 0; i < phiDepth; i++) {
		if (phiStack[i] == phi)
		    return true; // assume cycle will terminate eventually
	    }

	    if (phiDepth >= MAX_PHI_DEPTH) {
		return false;
	    }
	    else {
		phiStack[phiDepth] = phi;
		for (int i = 0, n = phi.getSourceCount(); i < n; i++) {
		    if (!valueIsZeroOrOne(phi.getSource(i), phiDepth + 1))
			return false;
		}
		return true;
	    }
	}
	else
	    return false;
    }

    /**
     * Collects the RemInt readers of the same dividend and divisor that this division dominates
     * and prints them; the flowgraph is not changed.
     */
    private void visitDivInt(DivInt op) {
	SSAVariable dividend = (SSAVariable) op.getSource(0);
	SSAVariable divisor = (SSAVariable) op.getSource(1);

	Vector rems = null;
	for (int i = 0, n = dividend.getReaderCount(); i < n; i += 1) {
	    Reader reader = dividend.getReader(i);
	    if (reader instanceof RemInt
		    && reader.getSource(0) == dividend
		    && reader.getSource(1) == divisor
		    && op.dominates((RemInt) reader)) {
		if (rems == null)
		    rems = new Vector();
		rems.add(reader);
	    }
	}

	if (rems != null)
	    System.out.println("removable RemInts: " + rems);
    }

    /**
     * Mirrors visitDivInt: collects the dominated DivInt ops on the same operands and only prints
     * them.
     */
    private void visitRemInt(RemInt op) {
	SSAVariable dividend = (SSAVariable) op.getSource(0);
	SSAVariable divisor = (SSAVariable) op.getSource(1);

	Vector divs = null;
	for (int i = 0, n = dividend.getReaderCount(); i < n; i += 1) {
	    Reader reader = dividend.getReader(i);
	    if (reader instanceof DivInt
		    && reader.getSource(0) == dividend
		    && reader.getSource(1) == divisor
		    && op.dominates((DivInt) reader)) {
		if (divs == null)
		    divs = new Vector();
		divs.add(reader);
	    }
	}

	if (divs != null)
	    System.out.println("removable DivInts: " + divs);
    }
}
