/*
 * Asserts that a value has type double. verify throws a VerificationException on a mismatch; when
 * the check passes, the op calls delete() on itself. It prints as "double" followed by the value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyDouble extends UnaryVerificationOp {
    public VerifyDouble(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("double ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        if (source.getType() != JavaType.DOUBLE) {
            throw new VerificationException(this);
        }
        delete();
    }
}
