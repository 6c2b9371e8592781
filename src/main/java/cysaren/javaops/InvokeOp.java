/*
 * Base for SSA method-call ops: it holds the called method, its constant pool reference and the
 * argument values, which serve as the op's sources. Subclasses supply emission and the invoker
 * prefix for printing, and instance calls add a receiver as an extra source. The result type comes
 * from the method's promoted return type, and the exception type adds the method's declared
 * exceptions. setProperties records stack use and marks the enclosing method as non-leaf.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public abstract class InvokeOp extends CheckedSingleResultOp {

    protected final Method method;
    protected final ConstantPoolReference reference;
    protected final Value[] args;

    public InvokeOp(Variable dest, Method method, ConstantPoolReference reference, Value[] args, Node target, Node exceptionNode) {
        super(dest, target, exceptionNode);
        this.method = method;
        this.args = args;
        this.reference = reference;
    }

    /**
     * Calls are reported as neither side-effect free nor pure, and subclasses cannot change this.
     */
    public final boolean isSideEffectFree() {
        return false;
    }

    public final boolean isPure() {
        return false;
    }

    public int getSourceCount() {
        return args.length;
    }

    public Value getSource(int n) {
        return args[n];
    }

    protected void setSource(int n, Value value) {
        args[n] = value;
    }

    protected Type getResultType() throws MetaclassLoaderException {
        return method.getReturnType().promoteType();
    }

    protected Type getExceptionType() throws MetaclassLoaderException {
        return super.getExceptionType().union(method.getExceptionType());
    }

    /**
     * Each argument's type must fit the promoted type of the matching declared parameter; the
     * receiver, when present, is checked by InvokeInstance.
     */
    public void verify() throws CompilationException {
        JavaType[] params = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (!params[i].promoteType().isSupertype(args[i].getType())) {
                throw new VerificationException("invalid argument " + i + " of type " + args[i].getType() + " to " + method);
            }
        }
    }

    public void printExpression(PrintWriter stream) {
        printInvoker(stream);
        stream.print(method.getName());
        stream.print("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) stream.print(", ");
            stream.print(args[i]);
        }
        stream.print(")");
    }

    protected abstract void printInvoker(PrintWriter stream);

    public void setProperties(MethodProperties properties) {
        super.setProperties(properties);
        // maxStack only grows, so the call needing the most stack words decides it.
        properties.maxStack = Math.max(properties.maxStack, getStackWords());
        properties.isLeafNode = false;
    }

    /**
     * Sums vmWords over every source, including any receiver, so sources of 1 and 2 words give 3;
     * a MetaclassLoaderException here is rethrown as an internal compiler error.
     */
    public int getStackWords() {
        try {
            int words = 0;
            int n = getSourceCount();
            for (int i = 0; i < n; i++) {
                words += JavaType.forType(getSource(i).getType()).vmWords();
            }
            return words;
        } catch (MetaclassLoaderException e) {
            throw new InternalCompilerError("unexpected exception: " + e);
        }
    }

}
