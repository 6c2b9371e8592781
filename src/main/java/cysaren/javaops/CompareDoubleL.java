/*
 * Compares two double operands into an int destination holding -1, 0 or 1, where any pair that is
 * neither greater nor equal counts as less. verify checks both operand types. fuseWithConditional
 * folds the comparison into a following zero-test branch as a direct double branch. emit writes it
 * as a jump sequence that stores one constant per outcome.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class CompareDoubleL extends BinaryComparison {

    public CompareDoubleL(Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }

    public void verify() throws VerificationException {
	if (source1.getType() == JavaType.DOUBLE
	    && source2.getType() == JavaType.DOUBLE)
	    return;
	throw new VerificationException(this);
    }

    /**
     * Returns null for any other branch kind, which leaves the comparison unfused. For a
     * less-than-zero test the then and else nodes are swapped: result < 0 holds exactly when
     * source1 >= source2 fails, so the original then node goes in the else position.
     */
    public BranchOp fuseWithConditional(IfThenElse branch) {
	Node thenNode = branch.getThenNode();
	Node elseNode = branch.getElseNode();
	if (branch instanceof IfIntEqualZero)
	    return new IfDoubleEqual(source1, source2, thenNode, elseNode);
	else if (branch instanceof IfIntGreaterThanZero)
	    return new IfDoubleGreaterThan(source1, source2, thenNode, elseNode);
	else if (branch instanceof IfIntLessThanZero)
	    return new IfDoubleGreaterThanOrEqual(source1, source2, elseNode,
						  thenNode);
	else
	    return null;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	// if (source1 > source2) goto gt;
	// if (source1 == source2) goto eq;
	// dest = -1;
	// goto merge;
	// eq:
	// dest = 0;
	// goto merge;
	// gt:
	// dest = 1;
	// merge:
	Label gt = emit.newLabel();
	Label eq = emit.newLabel();
	Label merge = emit.newLabel();
	Location s1 = source1.getLocation();
	Location s2 = source2.getLocation();
	Location d = dest.getLocation();

	// The greater test must run first and the equal test second. Every remaining case falls
	// through and stores -1.
	emit.ifDoubleGreaterThanJump(s1, s2, gt);
	emit.ifDoubleEqualJump(s1, s2, eq);
	emit.loadIntConstant(d, -1);
	emit.jump(merge);
	emit.label(eq);
	emit.loadIntConstant(d, 0);
	emit.jump(merge);
	emit.label(gt);
	emit.loadIntConstant(d, 1);
	emit.label(merge);
    }

}
