/*
 * Base for ops that define exactly one variable: result index 0 maps to dest, and the final
 * computeResultType checks the index and defers to each subclass's computeType.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.PotentialType;

public abstract class SingleResultOp extends SimpleOp {
    protected SingleResultOp(Variable dest) {
        this.dest = dest;
    }

    public int getResultCount() {
        return 1;
    }

    public Variable getResult(int index) {
        // Index 0 is the only valid result; any other fails the assertion, as in setResult and
        // computeResultType.
        CompilerObject.assert_(index==0);
        return dest;
    }

    protected void setResult(int index, Variable var) {
        CompilerObject.assert_(index==0);
        dest = var;
    }

    protected final PotentialType computeResultType(int index)
        throws CompilationException
    {
        CompilerObject.assert_(index==0);
        return computeType();
    }

    protected abstract PotentialType computeType() throws CompilationException;

    protected Variable dest;
}
