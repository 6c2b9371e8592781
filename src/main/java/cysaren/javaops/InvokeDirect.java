/*
 * Represents a non-virtual instance call, emitted through the emitter's invokeDirect with the
 * receiver, argument locations and both successor labels.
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

public class InvokeDirect extends InvokeInstance {

    public InvokeDirect(Variable dest, Method method, ConstantPoolReference reference, Value object, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, object, args, target, exceptionNode);
    }

    /**
     * Short form that passes null for the destination, the normal target and the exception node.
     */
    public InvokeDirect(Method method, ConstantPoolReference reference, Value object, Value[] args) {
        this(null, method, reference, object, args, null, null);
    }

    public void emit(Emitter emitter) {
        ((JavaOpEmitter) emitter).invokeDirect(dest.getLocation(), object.getLocation(), method, reference, Value.getLocations(args), target.getLabel(emitter),
                exceptionNode.getLabel(emitter), fallsThroughOnSuccess(emitter));
    }

    /**
     * Prints the receiver cast to the method's defining class, such as "invokedirect ((C) o).",
     * before the name and arguments.
     */
    public void printInvoker(PrintWriter stream) {
        stream.print("invokedirect ((" + method.getDefiningClass() + ") " + object + ").");
    }

}
