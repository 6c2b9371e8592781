/*
 * Verification operations print as "verify(" around the subclass's assertion and emit no code.
 * They report themselves as pure but not as free of side effects.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.ssakit.StatementOp;

/**
 * Verification operations assert certain properties of a sources.
 */
public abstract class VerificationOp extends StatementOp {
    public final boolean isSideEffectFree()
    {
        return false;
    }

    public final boolean isPure()
    {
        return true;
    }

    public abstract void printAssertion(PrintWriter out);

    public void printTo(PrintWriter out)
    {
        out.print("verify(");
        printAssertion(out);
        out.print(")");
    }

    /**
     * The final empty body means no subclass produces output; a check only acts when verify runs.
     */
    public final void emit(Emitter e)
    {
    }

}
