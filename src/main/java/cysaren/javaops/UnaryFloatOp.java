/*
 * Base for unary operations on float values. The result type is float, and verify throws a
 * VerificationException for any source whose type is not exactly JavaType.FLOAT. Subclasses supply
 * the operation itself.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public abstract class UnaryFloatOp extends UnaryOp {
    protected UnaryFloatOp(Variable dest, Value source)
    {
        super(dest, source);
    }

    protected PotentialType computeType()
    {
        return JavaType.FLOAT;
    }

    public final void verify() throws VerificationException
    {
        if (source.getType() != JavaType.FLOAT) {
            throw new VerificationException(this);
        }
    }
}
