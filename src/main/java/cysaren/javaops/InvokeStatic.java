/*
 * Represents a static method call whose sources are just the arguments, emitted through the
 * emitter's invokeStatic with the argument locations, the normal and exception labels and whether
 * success falls through.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Method;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class InvokeStatic extends InvokeOp {

    public InvokeStatic(Variable dest, Method method, ConstantPoolReference reference, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, args, target, exceptionNode);
    }

    /**
     * Short form that passes null for the destination, the normal target and the exception node.
     */
    public InvokeStatic(Method method, ConstantPoolReference reference, Value[] args) {
        this(null, method, reference, args, null, null);
    }

    public void emit(Emitter emitter) {
        ((JavaOpEmitter) emitter).invokeStatic(dest.getLocation(), method, reference, Value.getLocations(args), target.getLabel(emitter),
                exceptionNode.getLabel(emitter), fallsThroughOnSuccess(emitter));
    }

    /**
     * Prints the defining class name as the call prefix.
     */
    public void printInvoker(PrintWriter stream) {
        stream.print("invokestatic " + method.getDefiningClass().getName() + ".");
    }

}
