/*
 * Converts the top-level method into its own flowgraph. convert times the work, records the
 * method's code length, builds the converter with a TopLevelHandlerTable, sets maxDepth and runs
 * apply. The per-method operations go straight to the flowgraph: the start block becomes the
 * flowgraph's start, blocks and variables get unprefixed names, one lazily built thrower block
 * throws the shared exception variable, and the return block ends in a Return. finishConversion
 * checks the spanning-tree depth limit, then runs ArrayInitializationSimplification.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerLimitExceeded;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.DirectPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Return;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Converts the top-level method in an inlining frontier
 * from bytecodes to Java opcodes.
 */
final class MethodConverter extends BytecodeConverter {

    /**
     * Translates method into the given Java opcode flowgraph.
     */
    static void convert(JavaFlowgraph flowgraph,
                        Method method,
                        Variable[] parameterVariables,
                        int inliningThreshold,
                        int maxDepth)
        throws CompilationException
    {
        // endTimer sits in finally, so the timer is closed even when conversion throws.
        flowgraph.beginTimer("bytecode conversion");
        try {
            flowgraph.recordCount(method.getCode().getCodeLength(),
                                  "original byte");
            MethodConverter converter =
                new MethodConverter(flowgraph, method, inliningThreshold);
            // maxDepth must be set before apply, because finishConversion reads it.
            converter.maxDepth = maxDepth;
            converter.apply(parameterVariables);
        }
        finally {
            flowgraph.endTimer("bytecode conversion");
        }
    }

    private MethodConverter(JavaFlowgraph flowgraph,
                            Method method,
                            int inliningThreshold)
        throws MetaclassLoaderException
    {
        super(flowgraph, method, inliningThreshold);
        // The field initializers run after super(...) and before this line, so exceptionVariable
        // already exists when the handler table is built.
        setHandlerTable(new TopLevelHandlerTable(this, getCode()));
    }

    /**
     * Upper bound on the control-flow graph's spanning-tree depth; exceeding it raises
     * CompilerLimitExceeded.
     */
    private int maxDepth;

    private final AssignableVariable exceptionVariable =
        newVariable("exception");

    /**
     * Created on first request by getThrowNode and then reused, so a flowgraph has at most one
     * thrower block.
     */
    private Block throwNode;

    /**
     * Total bytes converted, including inlined methods, whose MethodInliner forwards its sizes
     * here through its outer chain.
     */
    private int bytecodeLength;

    void setStartBlock(Block block) {
        getFlowgraph().setStart(block);
    }

    void finishConversion() throws CompilationException
    {
        JavaFlowgraph flowgraph = getFlowgraph();
        flowgraph.recordCount(bytecodeLength, "byte");
        // The tree depth is computed only when the byte total exceeds maxDepth. For example, with
        // maxDepth 100 and 80 bytes, no depth is computed.
        if (bytecodeLength > maxDepth) {
            int depth = flowgraph.computeTreeDepth();
            if (depth > maxDepth) {
                throw new CompilerLimitExceeded
                    ("control-flow graph spanning tree too deep: "
                     + "depth = " + depth
                     + ", maxDepth = " + maxDepth);
            }
        }
        // The simplification is reached only after the depth check passes, so it is skipped when
        // the limit throws.
        ArrayInitializationSimplification.apply(flowgraph);
    }

    AssignableVariable getExceptionVariable() {
        return exceptionVariable;
    }

    Block getThrowNode() {
        if (throwNode == null) {
            throwNode = newBlock("thrower");
            throwNode.append(new Throw(getExceptionVariable()));
        }
        return throwNode;
    }

    void incrementBytecodeLength(int size) {
        bytecodeLength += size;
    }

    int getBytecodeLength() {
        return bytecodeLength;
    }

    Block newBlock(String name) {
        return getFlowgraph().newBlock(name);
    }

    Block newBlock(String name, int pc) {
        return getFlowgraph().newBlock(name, pc);
    }

    AssignableVariable newVariable(String name) {
        return getFlowgraph().newVariable(name);
    }

    AssignableVariable newVariable(String name, int index) {
        return getFlowgraph().newVariable(name, index);
    }

    SSAVariable newSSAVariable(String name) {
        return getFlowgraph().newSSAVariable(name);
    }

    SSAVariable newSSAVariable(String name, int index) {
        return getFlowgraph().newSSAVariable(name, index);
    }

    JavaType[] getParameterTypes() throws MetaclassLoaderException {
        return (JavaType[])getFlowgraph().getParameterTypes();
    }

    /**
     * May be called only while returnVariable is unset. A void method gets an empty Return; any
     * other method returns a fresh "result" variable.
     */
    Block makeReturnBlock() throws MetaclassLoaderException {
        assert_(returnVariable == null);
        Block block = newBlock("return");
        Value[] values;
        if (getMethod().getReturnType() == JavaType.VOID) {
            values = new Value[0];
        }
        else {
            returnVariable = newVariable("result");
            values = new Value[] { returnVariable };
        }
        block.append(new Return(values));
        return block;
    }

    /**
     * References index the defining class's own constant pool directly.
     */
    ConstantPoolReference makePoolReference(int index) {
        return DirectPoolReference.newPoolReference(getDefiner(), index);
    }
}
