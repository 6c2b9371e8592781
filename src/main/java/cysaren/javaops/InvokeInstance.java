/*
 * Adds a receiver object to InvokeOp and shifts the source indices so the receiver is source 0 and
 * argument i is source i + 1.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Method;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public abstract class InvokeInstance extends InvokeOp {

    protected Value object;

    public InvokeInstance(Variable dest, Method method, ConstantPoolReference reference, Value object, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, args, target, exceptionNode);
        this.object = object;
    }

    public int getSourceCount() {
        return super.getSourceCount() + 1;
    }

    /**
     * With receiver o and args [a, b], getSourceCount is 3, source 0 is o and source 2 is b.
     */
    public Value getSource(int n) {
        return n == 0 ? object : super.getSource(n - 1);
    }

    protected void setSource(int n, Value value) {
        if (n == 0) {
            object = value;
        } else {
            super.setSource(n - 1, value);
        }
    }

    public void verify() throws CompilationException {
        // The receiver's type must be a subtype of the method's defining class before the argument
        // checks in InvokeOp run.
        if (!method.getDefiningClass().isSupertype(object.getType())) {
            throw new VerificationException("method " + method.getDefiningClass() + "." + method + " invoked on object of type " + object.getType());
        }
        super.verify();
    }

}
