/*
 * Asserts that a value's type is a SecondPartType. The optional primitive type is used only for
 * printing, and verify ignores it, deleting the op once the check passes.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.metajava.PrimitiveType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifySecondPart extends UnaryVerificationOp {
    private PrimitiveType type;

    public VerifySecondPart(Value value)
    {
        super(value);
        // Without a type the assertion prints as ":2" followed by the value; with one it prints,
        // for example, "long:2" followed by the value.
        type = null;
    }

    public VerifySecondPart(Value value, PrimitiveType type)
    {
        super(value);
        this.type = type;
    }

    public void printAssertion(PrintWriter out)
    {
        if (type != null) {
            out.print(type);
        }
        out.print(":2 ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        if (!(source.getType() instanceof SecondPartType)) {
            throw new VerificationException(this);
        }
        delete();
    }
}
