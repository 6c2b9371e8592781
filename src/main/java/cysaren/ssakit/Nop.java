package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;

/**
 * A {@link StatementOp} that does nothing.  It has no sources and
 * emits no code.
 */
public class Nop
    extends StatementOp
{
    /**
     * Print a static name for the opcode.
     */
    public void printTo(PrintWriter stream) {
        stream.print("nop");
    }

    /**
     * Emits nothing.
     */
    public void emit(Emitter dest) {
    }

    /**
     * A nop has no sources or result to check.
     */
    public void verify() {}

    /**
     * Zero sources, so no index is valid and both accessors below always throw.
     */
    public int getSourceCount() { return 0; }
    public Value getSource(int index) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }
    protected void setSource(int index, Value v) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }
}
