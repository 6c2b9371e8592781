package cysaren.ssakit;

import java.io.PrintWriter;

/**
 * An operation with a single result and no sources.
 * <p>
 * @see Op
 */
public abstract class NullaryOp
    extends SingleResultOp
{
    /**
     * By default, a NullaryOp is side-effect free.
     */
    public boolean isSideEffectFree() { return true; }
    
    /**
     * By default, a NullaryOp is pure.
     */
    public boolean isPure() { return true; }
    
    /**
     * dst is passed on as the single result variable.
     */
    protected NullaryOp(Variable dst) {
	super(dst);
    }
    
    /**
     * There are no sources
     */
    public int getSourceCount() { return 0; }
    /**
     * With getSourceCount() at zero, every index is out of range, so this always throws rather
     * than returning a value.
     */
    public Value getSource(int arg) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }
    protected void setSource(int index, Value v) {
	throw new InvalidFlowgraph("getSource on NullaryOp");
    }
    
    /**
     * Print the operation's expression, its name, to a stream.
     * <p>
     * @param stream
     *   The target stream to print to.
     */
    public void printExpression(PrintWriter stream) {
        // With no operands, the expression is just the name.
        stream.print(getName());
    }
}
