/*
 * Compares two long operands into an int destination holding -1, 0 or 1. verify requires both
 * operands to be LONG. setSource watches operand replacements, and fuseWithConditional turns a
 * following zero-test branch into a direct long branch. emit tests less, then greater, and stores
 * 0 when neither jump is taken.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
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

/**
 * CompareLong compares two longs, producing -1, 0 or 1.
 *
 * <p>When both source operands become the same value, the comparison
 * is obviously zero, so the op replaces itself with a LoadIntConstant
 * of zero.
 */
public class CompareLong extends BinaryComparison {

    public CompareLong(Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }

    public void verify() throws VerificationException {
	if (source1.getType() == JavaType.LONG
	    && source2.getType() == JavaType.LONG)
	    return;
	throw new VerificationException(this);
    }


    /**
     * n picks the operand: 0 is source1 and 1 is source2, and any other index fails the assertion.
     * The new value is compared by identity with the other operand, which stays unchanged. So
     * setting source1 to the very object already in source2 replaces the whole op with a zero load
     * instead of updating the field.
     */
    protected void setSource(int n, Value value) {
	if (n == 0) {
	    if (value == source2)
		replace(new LoadIntConstant(dest, 0));
	    else
		source1 = value;
	} else {
	    CompilerObject.assert_(n == 1);
	    if (value == source1)
		replace(new LoadIntConstant(dest, 0));
	    else
		source2 = value;
	}
    }

    public BranchOp fuseWithConditional(IfThenElse branch) {
	Node thenNode = branch.getThenNode();
	Node elseNode = branch.getElseNode();

	// Every outcome maps straight across with no swapped nodes, because two longs are always less,
	// equal or greater. Any other branch kind returns null.
	if (branch instanceof IfIntEqualZero)
	    return new IfLongEqual(source1, source2, thenNode, elseNode);
	else if (branch instanceof IfIntLessThanZero)
	    return new IfLongLessThan(source1, source2, thenNode, elseNode);
	else if (branch instanceof IfIntGreaterThanZero)
	    return new IfLongGreaterThan(source1, source2, thenNode, elseNode);
	else
	    return null;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	JavaOpEmitter emit = (JavaOpEmitter) emitter;
	Label lt = emit.newLabel();
	Label gt = emit.newLabel();
	Label merge = emit.newLabel();
	Location s1 = source1.getLocation();
	Location s2 = source2.getLocation();
	Location d = dest.getLocation();
	// Equality is the fall-through case here: when neither jump is taken the values are equal and
	// 0 is stored.
	emit.ifLongLessThanJump(s1, s2, lt);
	emit.ifLongGreaterThanJump(s1, s2, gt);
	emit.loadIntConstant(d, 0);
	emit.jump(merge);
	emit.label(lt);
	emit.loadIntConstant(d, -1);
	emit.jump(merge);
	emit.label(gt);
	emit.loadIntConstant(d, 1);
	emit.label(merge);
    }

}
