/*
 * Asserts that a value has type float. verify throws a VerificationException on a mismatch; when
 * the check passes, the op calls delete() on itself. It prints as "float" followed by the value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyFloat extends UnaryVerificationOp {
    public VerifyFloat(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("float ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        if (source.getType() != JavaType.FLOAT) {
            throw new VerificationException(this);
        }
        delete();
    }
}
