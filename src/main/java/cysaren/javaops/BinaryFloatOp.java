/*
 * Base for binary arithmetic on floats: the result is always typed float, and verification demands
 * that both operands have float type.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * An abstract class representing binary arithmetic operations on floats.
 */
public abstract class BinaryFloatOp extends BinaryOp {

protected BinaryFloatOp(Variable result, Value source1, Value source2)
{
    super(result, source1, source2);
}

protected PotentialType computeType()
{
    return JavaType.FLOAT;
}

public final void verify() throws VerificationException
{
    // Fails if either operand's type is not exactly JavaType.FLOAT; verify is final, so subclasses
    // cannot change this rule.
    if (source1.getType() != JavaType.FLOAT
    || source2.getType() != JavaType.FLOAT) {
	throw new VerificationException(this);
	}
}

}
