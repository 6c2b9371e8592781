/*
 * Base for single-result ops reading one value: source index 0 is the only valid index, printing
 * shows the op name then the source, and the op reports itself side-effect free and pure.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

public abstract class UnaryOp extends SingleResultOp {
    protected UnaryOp(Variable dest, Value source) {
        super(dest);
        this.source = source;
    }

    public int getSourceCount() {
        return 1;
    }

    public Value getSource(int i) {
        CompilerObject.assert_(i==0);
        return source;
    }

    protected void setSource(int i, Value newSource) {
        CompilerObject.assert_(i==0);
        source = newSource;
    }

    public void printExpression(PrintWriter stream) {
        stream.print(getName());
        stream.print(" ");
        source.printTo(stream);
    }

    protected Value source;

    public boolean isSideEffectFree() {
	return true;
    }

    public boolean isPure() {
	return true;
    }
}
