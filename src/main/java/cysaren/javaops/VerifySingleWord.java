/*
 * Asserts that a value occupies exactly one VM word. verify deletes the op on success; otherwise
 * it throws, and the message gives both the type and the value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.compiler.UnionType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifySingleWord extends UnaryVerificationOp {
    public VerifySingleWord(Value value)
    {
        super(value);
    }

    public void printAssertion(PrintWriter out)
    {
        out.print("single_word ");
        out.print(source);
    }

    public void verify() throws VerificationException
    {
        Type t = source.getType();

        // For a union type, only the first component is examined.
        if (t instanceof UnionType) {
            t = ((UnionType) t).getComponent(0);
        }

        // A type that is not a JavaType fails, as does any JavaType whose vmWords is not 1.
        if (!(t instanceof JavaType) ||
            (((JavaType) t).vmWords() != 1)) {
            throw new VerificationException(this, t + " " + source + " is not a single word");
        }
        delete();
    }
}
