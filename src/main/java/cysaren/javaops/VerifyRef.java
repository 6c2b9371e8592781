/*
 * Asserts that a value is a reference or a return address. Otherwise verify throws a
 * VerificationException whose message names the actual type. When the check passes, the op deletes
 * itself.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyRef extends UnaryVerificationOp {
    public VerifyRef(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("ref ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        Type t = source.getType();
        if (!JavaType.isReference(t) && !(t instanceof ReturnAddressType)) {
            throw new VerificationException(this, "type is " + t);
        }
        delete();
    }
}
