/*
 * Represents an interface method call on a receiver, emitted through the emitter's invokeInterface
 * with the receiver and argument locations, the normal and exception labels and whether success
 * falls through.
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

public class InvokeInterface extends InvokeInstance {

    public InvokeInterface(Variable dest, Method method, ConstantPoolReference reference, Value object, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, object, args, target, exceptionNode);
    }

    /**
     * Short form that passes null for the destination, the normal target and the exception node.
     */
    public InvokeInterface(Method method, ConstantPoolReference reference, Value object, Value[] args) {
        this(null, method, reference, object, args, null, null);
    }

    public void emit(Emitter emitter) {
        ((JavaOpEmitter) emitter).invokeInterface(dest.getLocation(), object.getLocation(), method, reference, Value.getLocations(args),
                target.getLabel(emitter), exceptionNode.getLabel(emitter), fallsThroughOnSuccess(emitter));
    }

    /**
     * Prints the receiver before the method name and arguments.
     */
    public void printInvoker(PrintWriter stream) {
        stream.print("invokeinterface " + object + ".");
    }

}
