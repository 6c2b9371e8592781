/*
 * Common base for monitor statements. It holds the object as the single source at index 0, which
 * getSource and setSource assert, and it prints the subclass's name followed by that object.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Base class for statements that enter or exit the monitor of an object.
 */
public abstract class MonitorOp extends StatementOp {
    /**
     * The only source; setSource replaces it when the operand is rewritten.
     */
    protected Value object;

    public MonitorOp(Value object) {
        this.object = object;
    }

    public int getSourceCount() {
        return 1;
    }

    public Value getSource(int n) {
        CompilerObject.assert_(n == 0);
        return object;
    }

    protected void setSource(int n, Value value) {
        CompilerObject.assert_(n == 0);
        object = value;
    }

    public void verify() throws VerificationException {
    }

    public void printTo(PrintWriter stream) {
        stream.print(getName() + " " + object);
    }
}
