/*
 * Base for unary operations on int values. The result type is int, and verify throws a
 * VerificationException for any source whose type is not exactly JavaType.INT. Subclasses supply
 * the operation itself.
 */
package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public abstract class UnaryIntOp extends UnaryOp {
    protected UnaryIntOp(Variable dest, Value source)
    {
        super(dest, source);
    }

    protected PotentialType computeType()
    {
        return JavaType.INT;
    }

    public final void verify() throws VerificationException
    {
        if (source.getType() != JavaType.INT) {
            throw new VerificationException(this);
        }
    }
}
