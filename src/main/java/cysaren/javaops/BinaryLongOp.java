/*
 * Base for binary arithmetic on longs: the result is always typed long, and verification demands
 * that both operands have long type.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * An abstract class representing binary arithmetic operations on longs.
 */
public abstract class BinaryLongOp extends BinaryOp {

protected BinaryLongOp(Variable result, Value source1, Value source2)
{
    super(result, source1, source2);
}

protected PotentialType computeType()
{
    return JavaType.LONG;
}

public final void verify() throws VerificationException
{
    // Fails if either operand's type is not exactly JavaType.LONG; verify is final, so subclasses
    // cannot change this rule.
    if (source1.getType() != JavaType.LONG
    || source2.getType() != JavaType.LONG) {
	throw new VerificationException(this);
	}
}

}
