/*
 * Represents a constructor call on an already-available object as an SSA invoke op. It emits the
 * same invokeDirect instruction as InvokeDirect and differs only in its printed prefix.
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

public class InvokeConstructor extends InvokeInstance {

    public InvokeConstructor(Variable dest, Method method, ConstantPoolReference reference, Value object, Value[] args, Node target, Node exceptionNode) {
        super(dest, method, reference, object, args, target, exceptionNode);
    }

    /**
     * Short form that passes null for the destination, the normal target and the exception node.
     */
    public InvokeConstructor(Method method, ConstantPoolReference reference, Value object, Value[] args) {
        this(null, method, reference, object, args, null, null);
    }

    public void emit(Emitter emitter) {
        ((JavaOpEmitter) emitter).invokeDirect(dest.getLocation(), object.getLocation(), method, reference, Value.getLocations(args), target.getLabel(emitter),
                exceptionNode.getLabel(emitter), fallsThroughOnSuccess(emitter));
    }

    /**
     * The method name and argument list follow, printed by InvokeOp.printExpression.
     */
    public void printInvoker(PrintWriter stream) {
        stream.print("invokeconstructor " + object + ".");
    }

}
