/*
 * Asserts that a value has type long. verify throws a VerificationException on a mismatch; when
 * the check passes, the op calls delete() on itself. It prints as "long" followed by the value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyLong extends UnaryVerificationOp {
    public VerifyLong(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("long ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        if (source.getType() != JavaType.LONG) {
            throw new VerificationException(this);
        }
        delete();
    }
}
