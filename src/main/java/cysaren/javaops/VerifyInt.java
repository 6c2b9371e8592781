/*
 * Asserts that a value has type int. verify throws a VerificationException on a mismatch; when the
 * check passes, the op calls delete() on itself. It prints as "int" followed by the value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyInt extends UnaryVerificationOp {
    public VerifyInt(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("int ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        if (source.getType() != JavaType.INT) {
            throw new VerificationException(this);
        }
        delete();
    }
}
