/*
 * Execution state for the top level of a method. It holds one assignable variable per operand
 * stack slot and one per local, all created up front by the converter and named "stack" or "local"
 * plus the index. Each lookup checks the index against the array length and throws a
 * VerificationException when it is out of range, so bad slot numbers surface as verification
 * failures.
 */
package cysaren.javaops;

import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

final class TopLevelState extends ExecutionState {
    private AssignableVariable[] stack;
    private AssignableVariable[] locals;

    TopLevelState(BytecodeConverter converter, Block block, int stackSize, int maxLocal)
    {
        super(block);

        this.stack = new AssignableVariable[stackSize];
        JavaFlowgraph flowgraph = (JavaFlowgraph) block.getFlowgraph();
        for (int i = 0; i < stackSize; ++i) {
            stack[i] = converter.newVariable("stack", i);
        }

        this.locals = new AssignableVariable[maxLocal];
        for (int i = 0; i < maxLocal; ++i) {
            locals[i] = converter.newVariable("local", i);
        }
    }

    Variable getLocal(int num) throws VerificationException
    {
        // For example, with maxLocal 3 the indices 0 to 2 are valid, while 3 or -1 throw.
        if (num < 0 || num >= locals.length) {
            throw new VerificationException("local " + num + " out of range");
        } else {
            return locals[num];
        }
    }

    Variable getStackVariable(int num) throws VerificationException
    {
        if (num < 0 || num >= stack.length) {
            throw new VerificationException("stack element " + num + " out of range");
        } else {
            return stack[num];
        }
    }

    int getStackSize()
    {
        return stack.length;
    }

    int getMaxLocals()
    {
        return locals.length;
    }

}
