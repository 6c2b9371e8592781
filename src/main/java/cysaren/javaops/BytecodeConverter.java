package cysaren.javaops;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerLimitExceeded;
import cysaren.metajava.Code;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;

/**
 * Translates the bytecodes of one method into Java opcodes.
 * (Skeleton: the translation itself is being written.)
 */
abstract class BytecodeConverter {

    BytecodeConverter(JavaFlowgraph flowgraph, Method method, int inliningThreshold)
        throws MetaclassLoaderException
    {
        this.flowgraph = flowgraph;
        this.method = method;
        this.code = method.getCode();
        this.definer = method.getDefiningClass();
        this.inliningThreshold = inliningThreshold;
    }

    private final JavaFlowgraph flowgraph;
    private final Method method;
    private final Code code;
    private final Metaclass definer;
    private final int inliningThreshold;
    private HandlerTable handlers;

    AssignableVariable returnVariable;
    Block returnBlock;

    void apply(Value[] args) throws CompilationException {
        throw new CompilerLimitExceeded("bytecode conversion not written yet");
    }

    final JavaFlowgraph getFlowgraph() { return flowgraph; }
    final Method getMethod() { return method; }
    final Code getCode() { return code; }
    final Metaclass getDefiner() { return definer; }
    final void setHandlerTable(HandlerTable handlers) { this.handlers = handlers; }
    final HandlerTable getHandlers() { return handlers; }

    final ConstantPoolReference makeSuperclassReference(Metaclass superclass)
        throws MetaclassLoaderException
    {
        return makePoolReference(definer.getSuperclassPoolIndex())
            .findSuperclassReference(superclass);
    }

    static void assert_(boolean condition) {
        if (!condition) {
            throw new AssertionFailure();
        }
    }

    abstract void setStartBlock(Block block);
    abstract void finishConversion() throws CompilationException;
    abstract AssignableVariable getExceptionVariable();
    abstract Block getThrowNode();
    abstract void incrementBytecodeLength(int size);
    abstract Block newBlock(String name);
    abstract Block newBlock(String name, int pc);
    abstract AssignableVariable newVariable(String name);
    abstract AssignableVariable newVariable(String name, int index);
    abstract SSAVariable newSSAVariable(String name);
    abstract SSAVariable newSSAVariable(String name, int index);
    abstract JavaType[] getParameterTypes() throws MetaclassLoaderException;
    abstract Block makeReturnBlock() throws MetaclassLoaderException;
    abstract ConstantPoolReference makePoolReference(int index)
        throws MetaclassLoaderException;
}
