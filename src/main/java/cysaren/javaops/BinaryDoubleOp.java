/*
 * Base for binary arithmetic on doubles: the result is always typed double, and verification
 * demands that both operands have double type.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * An abstract class representing binary arithmetic operations on doubles.
 */
public abstract class BinaryDoubleOp extends BinaryOp {

protected BinaryDoubleOp(Variable result, Value source1, Value source2)
{
    super(result, source1, source2);
}

protected PotentialType computeType()
{
    return JavaType.DOUBLE;
}

public final void verify() throws VerificationException
{
    // Fails if either operand's type is not exactly JavaType.DOUBLE; verify is final, so
    // subclasses cannot change this rule.
    if (source1.getType() != JavaType.DOUBLE
    || source2.getType() != JavaType.DOUBLE) {
	throw new VerificationException(this);
	}
}

}
