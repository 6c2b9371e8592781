/*
 * Base for binary integer arithmetic: the result is typed int, verification demands two int
 * operands, and the result may share storage with the first operand.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.CoalescingAllocator;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * An abstract class representing integer arithmetic operations.
 */
public abstract class BinaryIntOp extends BinaryOp {

protected BinaryIntOp(Variable result, Value source1, Value source2)
{
    super(result, source1, source2);
}

protected PotentialType computeType()
{
    return JavaType.INT;
}

public void maybeCoalesceVariables(CoalescingAllocator allocator)
{
    // Offers only the result and the first operand to the allocator for coalescing; both casts
    // assume SSAVariables and throw ClassCastException otherwise.
    allocator.maybeCoalesceVariables((SSAVariable) dest,
	(SSAVariable) source1);
}

public final void verify() throws VerificationException
{
    // Fails if either operand's type is not exactly JavaType.INT; verify is final.
    if (source1.getType() != JavaType.INT
    || source2.getType() != JavaType.INT) {
	throw new VerificationException(this);
	}
}

}
