package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

/**
 <code>SingleValueIf</code> is the superclass of those
 <code>IfThenElse</code> nodes that make a decision on a single
 <code>Value</code>.
 */
public abstract class SingleValueIf extends IfThenElse {
    public SingleValueIf(Value v, Node then, Node els) {
        super(then, els);
        value = v;
    }

    /**
     * Exactly one tested value. Source accessors assert index 0.
     */
    public final int getSourceCount() { return 1; }

    public final Value getSource(int i) {
        CompilerObject.assert_(i==0);
        return value;
    }

    protected final void setSource(int i, Value v) {
        CompilerObject.assert_(i==0);
        value = v;
    }

    /**
     * Prints the tested value, a space, then this node's name.
     */
    protected void printCondition(PrintWriter stream) {
        value.printTo(stream);
        stream.print(" ");
        stream.print(getName());
    }

    protected Value value;
}
