/*
 * Base for verification operations that check one value. The value is exposed as source 0, so
 * generic code can read and replace it; any other index fails the assertion.
 */
package cysaren.javaops;

import cysaren.compiler.CompilerObject;
import cysaren.ssakit.Value;

public abstract class UnaryVerificationOp extends VerificationOp {
    protected Value source;

    protected UnaryVerificationOp(Value source)
    {
        this.source = source;
    }

    public int getSourceCount()
    {
        return 1;
    }

    public Value getSource(int i)
    {
        CompilerObject.assert_(i == 0);
        return source;
    }

    protected void setSource(int i, Value source)
    {
        CompilerObject.assert_(i == 0);
        this.source = source;
    }
}
