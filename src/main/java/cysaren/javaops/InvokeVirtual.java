/*
 * Represents a virtual instance call on a receiver, emitted through the emitter's invokeVirtual
 * with the receiver and argument locations, the normal and exception labels and whether success
 * falls through. Among the invoke ops, only its emit is declared to throw CodeGenerationException.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Method;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class InvokeVirtual extends InvokeInstance {

    public InvokeVirtual(Variable dest, Method method, ConstantPoolReference reference, Value object, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, object, args, target, exceptionNode);
    }

    /**
     * Short form that passes null for the destination, the normal target and the exception node.
     */
    public InvokeVirtual(Method method, ConstantPoolReference reference, Value object, Value[] args) {
        this(null, method, reference, object, args, null, null);
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter) emitter).invokeVirtual(dest.getLocation(), object.getLocation(), method, reference, Value.getLocations(args), target.getLabel(emitter), exceptionNode.getLabel(emitter),
                fallsThroughOnSuccess(emitter));
    }

    public void printInvoker(PrintWriter stream) {
        stream.print("invokevirtual " + object + ".");
    }

}
