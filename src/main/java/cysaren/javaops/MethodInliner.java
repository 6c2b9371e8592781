/*
 * Converts a callee's bytecode into the caller's flowgraph at a call site. inline times the work
 * and runs apply on the arguments. Blocks and variables are created through the outer converter
 * with an "in<pc>_" prefix when the flowgraph's debugNames is set. Exceptions go to the nearest
 * enclosing catching handler or to the outer throw node. finishConversion makes the outer
 * execution state jump to the inlined start block, continue in the inlined return block, and push
 * the return value. Constant-pool references of a callee from another class go through a reference
 * to that class found from the caller.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.IndirectPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Inlines a method into a Java opcode flowgraph.
 */
final class MethodInliner extends BytecodeConverter {

    /**
     * Converts method from bytecodes to Java opcodes within the context of
     * an already translated flowgraph, in which this method has been
     * selected for inlining.
     */
    static void inline(ExecutionState outerState,
                       BytecodeConverter outer,
                       int pc,
                       Method method,
                       Value[] args,
                       int threshold)
        throws CompilationException
    {
        JavaFlowgraph flowgraph = outer.getFlowgraph();
        flowgraph.beginTimer("inlining "+getMethodName(method)
                             +" at "+pc);
        try {
            MethodInliner inliner =
                new MethodInliner(outerState, outer, pc, method, threshold);
            inliner.apply(args);
        }
        finally {
            flowgraph.endTimer();
        }
    }

    /**
     * A constructor is named by its class's simple name, for example "java.util.ArrayList" gives
     * "ArrayList"; a name without a dot is returned whole.
     */
    private static String getMethodName(Method method) {
        if (method.isConstructor()) {
            String fullname = method.getDefiningClass().getName();
            int dot = fullname.lastIndexOf('.');
            return dot < 0 ? fullname : fullname.substring(dot+1);
        }
        else {
            return method.getName();
        }
    }

    private final static boolean longPrefixNames = false;

    private MethodInliner(ExecutionState outerState,
                          BytecodeConverter outer,
                          int pc,
                          Method method,
                          int inliningThreshold)
        throws MetaclassLoaderException
    {
        super(outer.getFlowgraph(), method, inliningThreshold);
        this.outer = outer;
        this.outerState = outerState;
        // For pc 12 the prefix is "in12_", so a block named "return" becomes "in12_return".
        if (outer.getFlowgraph().debugNames) {
            prefix = "in"+pc+"_";
        }
        else {
            prefix = "";
        }
        // This runs after outer is assigned, because findReferenceToDefiner reads outer's definer
        // and pool.
        selfReference = findReferenceToDefiner();
        // Handlers of the callee are nested inside the caller's handlers that are active at pc.
        setHandlerTable(new NestedHandlerTable(this, getCode(),
                                               outer.getHandlers(), pc));
    }

    private final BytecodeConverter outer;
    private final ExecutionState outerState;
    private final String prefix;
    private final ConstantPoolReference selfReference;

    private Block startBlock;

    /**
     * The start block may be set once and is consumed by finishConversion.
     */
    void setStartBlock(Block block) {
        assert_(startBlock == null);
        startBlock = block;
    }

    /**
     * Every nesting level shares the exception variable of the outermost converter.
     */
    AssignableVariable getExceptionVariable() {
        return outer.getExceptionVariable();
    }

    /**
     * A throw goes to the innermost catching handler when one exists. Otherwise it goes to the
     * outer converter's throw node, which in turn leads to the top-level thrower.
     */
    Block getThrowNode() {
        Handler handler = getHandlers().getOuterCatchingHandler();
        if (handler == null) {
            return outer.getThrowNode();
        }
        return handler.getBlock();
    }

    void finishConversion()
        throws MetaclassLoaderException, VerificationException
    {
        assert_(startBlock != null);
        outerState.jump(startBlock);
        // If conversion never created a return block, one is made now, so the outer state always
        // has a block to continue in.
        if (returnBlock == null) {
            outerState.block = makeReturnBlock();
        }
        else {
            outerState.block = returnBlock;
        }
        outerState.push(getMethod().getReturnType(), returnVariable);
    }

    Block newBlock(String name) {
        // The prefixes of nested inliners compose: a name passed through an inner "in3_" and an
        // outer "in12_" ends up as "in12_in3_name".
        return outer.newBlock(prefix + name);
    }

    Block newBlock(String name, int pc) {
        return outer.newBlock(prefix + name, pc);
    }

    AssignableVariable newVariable(String name) {
        return outer.newVariable(prefix + name);
    }

    AssignableVariable newVariable(String name, int index) {
        return outer.newVariable(prefix + name, index);
    }

    SSAVariable newSSAVariable(String name) {
        return outer.newSSAVariable(prefix + name);
    }

    SSAVariable newSSAVariable(String name, int index) {
        return outer.newSSAVariable(prefix + name, index);
    }

    void incrementBytecodeLength(int size) {
        outer.incrementBytecodeLength(size);
    }

    int getBytecodeLength() {
        return outer.getBytecodeLength();
    }

    /**
     * Checking the whole outer chain tells whether m is already being converted anywhere in the
     * current inlining stack.
     */
    boolean isConverting(Method m) {
        return super.isConverting(m) || outer.isConverting(m);
    }

    /**
     * An instance method's receiver type comes first, followed by each parameter's promoted type.
     * For example, an instance method with two parameters yields three types.
     */
    JavaType[] getParameterTypes() throws MetaclassLoaderException {
        Method method = getMethod();
        JavaType[] params = method.getParameterTypes();
        JavaType[] types;
        int n = 0;
        if (method.isStatic()) {
            types = new JavaType[params.length];
        }
        else {
            types = new JavaType[params.length + 1];
            types[n++] = method.getDefiningClass();
        }
        for (int i = 0; i < params.length; ++i) {
            types[n++] = params[i].promoteType();
        }
        return types;
    }

    /**
     * Unlike the top-level version, this block gets no Return op; finishConversion makes the outer
     * state continue from it.
     */
    Block makeReturnBlock() throws MetaclassLoaderException {
        assert_(returnVariable == null);
        if (getMethod().getReturnType() != JavaType.VOID) {
            returnVariable = newVariable("result");
        }
        returnBlock = newBlock("return");
        return returnBlock;
    }

    /**
     * null means the callee shares the caller's class, so makePoolReference can use the outer pool
     * directly. Otherwise the caller's pool entry for the class is tried first, then a superclass
     * reference.
     */
    private ConstantPoolReference findReferenceToDefiner()
        throws MetaclassLoaderException
    {
        Metaclass innerClass = getDefiner();
        Metaclass outerClass = outer.getDefiner();
        if (innerClass == outerClass) {
            return null;
        }

        // Search the calling method's pool entries for the inner class first.
        int index = outerClass.getPoolIndex(innerClass);
        if (index >= 0) {
            return outer.makePoolReference(index);
        }

        // Otherwise the inner class must be a supertype of the outer class.
        if (innerClass.isSupertype(outerClass)) {
            return outer.makeSuperclassReference(innerClass);
        }

        throw new InternalCompilerError
            ("can't find reference to "+innerClass+" from "+outerClass);
    }

    ConstantPoolReference makePoolReference(int index)
        throws MetaclassLoaderException
    {
        // With a reference to the callee's class, the index is resolved in that class's pool
        // through an indirect reference.
        if (selfReference == null) {
            return outer.makePoolReference(index);
        }
        return IndirectPoolReference.newPoolReference(selfReference, index);
    }
}
