/*
 * ExecutionState used while converting the body of a JVM subroutine, recording which stack slots
 * and locals the body touches. Data for the whole subroutine lives in a SharedState: the outer
 * state, the range of stack slots used, the return block and return-address variable, and the
 * built Subroutine. Locals are taken lazily from the outer state, and stack slots get fresh
 * variables on first access. Once a ret has been seen, makeSubroutine turns the recorded slots
 * into argument, result and modified-local lists and caches the result.
 */
package cysaren.javaops;

import cysaren.compiler.AssertionFailure;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Copy;
import cysaren.ssakit.CopyIfDefined;
import cysaren.ssakit.Goto;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/** SubroutineState builds a Subroutine through a set of states. */

class SubroutineState
	extends ExecutionState
	implements SubroutineMarker {

    /**
     * sp starts one above the caller's; callSP and minSP equal sp and maxSP is sp - 1, an empty
     * range that getStackVariable widens. For example, outer.sp 3 gives callSP 4, and touching
     * slot 2 lowers minSP to 2.
     */
    SubroutineState(BytecodeConverter converter, ExecutionState outer,
	    int startPC, Block startBlock) {
	super(startBlock);
	this.converter = converter;
	this.sp = outer.sp + 1;
	this.shared = new SharedState(
		outer,
		startPC,
		startBlock,
		sp, // callSP
		sp, // minSP
		sp - 1); // maxSP
	this.locals = new Variable[outer.getMaxLocals()];
	this.stack = new Variable[outer.getStackSize()];
    }

    private static final class SharedState {

	SharedState(ExecutionState outer, int startPC, Block startBlock,
		int callSP, int minSP, int maxSP) {
	    this.outer = outer;
	    this.startBlock = startBlock;
	    this.startPC = startPC;
	    this.name = "subr" + startPC;
	    this.callSP = callSP;
	    this.minSP = minSP;
	    this.maxSP = maxSP;
	}
	
	Subroutine subr;
	final ExecutionState outer;
	final Block startBlock;
	final int startPC;
	final String name;
	final int callSP;
	int returnSP;
	int minSP;
	int maxSP;
	Block returnBlock;
	AssignableVariable returnPCVariable;
    }

    /** Returns null if the subroutine has no return block yet. */
    Subroutine makeSubroutine() throws VerificationException {
	// Built once and cached, so slots touched after the first build do not change the lists.
	if (shared.subr == null) {
	    if (shared.returnBlock == null)
		return null;
	
	    shared.subr = new Subroutine(
		    shared.startPC,
		    shared.startBlock,
		    shared.returnBlock,
		    getStackArgs(),
		    getStackResults(),
		    getModifiedLocals());
	}
	return shared.subr;
    }

    /** Used in variable and block names and in toString. */
    String getName() {
	return shared.name;
    }

    public int getStartPC() {
	return shared.startPC;
    }

    //// ExecutionState operations
     int getMaxLocals() {
	return locals.length;
    }

    Variable getLocal(int n) throws VerificationException {
	if (n < 0 || n >= locals.length)
	    throw new VerificationException("local " + n + " out of range");
	Variable var = locals[n];
	if (var == null) {
	    // Reads cache the caller's variable too, so getModifiedLocals later covers every local
	    // read or written in the body, not only written ones.
	    var = shared.outer.getLocal(n); // inherit all enclosing locals
	    locals[n] = var;
	}
	return var;
    }

    @Override int getStackSize() {
	return stack.length;
    }

    @Override Variable getStackVariable(int n) throws VerificationException {
	if (n < 0 || n >= stack.length)
	    throw new VerificationException("stack element " + n + " out of range");
	Variable var = stack[n];
	// First access widens the [minSP, maxSP] range and gives the slot a fresh variable named after
	// the subroutine.
	if (var == null) {
	    if (n < shared.minSP)
		shared.minSP = n;
	    if (n > shared.maxSP)
		shared.maxSP = n;
	    var = converter.newVariable(getName() + "_stack" + n);
	    stack[n] = var;
	}
	return var;
    }

    /**
     * The first ret creates the return-address variable and a return block ending in
     * SubroutineReturn, and records sp; any later ret must reach the same sp. Each ret then copies
     * its address in and jumps to the shared return block.
     */
    void returnFromSubroutine(Value returnPC) throws VerificationException {
	if (shared.returnPCVariable == null) {
	    assert_(shared.returnBlock == null);
	    shared.returnPCVariable = 
		converter.newVariable(getName() + "_retpc");
	    shared.returnBlock =
		converter.newBlock(getName() + "_ret");
	    shared.returnBlock.append(
		    new SubroutineReturn(shared.returnPCVariable));
	    shared.returnSP = sp;
	}
	else {
	    assert_(shared.returnBlock != null);

	    if (shared.returnSP != sp)
		throw new VerificationException(getName()
			+ ": mismatched stack pointer on second ret");
	}

	copy(shared.returnPCVariable, returnPC);
	append(new Goto(shared.returnBlock));
    }

    /** Called from makeSubroutine. */
    Variable[] getStackArgs() {
	// Takes the slots from callSP - 1 down to minSP, top first, matching the pop order in
	// Subroutine.appendCall; callSP 5 and minSP 3 give {stack[4], stack[3]}.
	Variable[] args = new Variable[shared.callSP - shared.minSP];
	for (int i = shared.callSP - 1, j = 0; i >= shared.minSP; i -= 1, j += 1)
	    args[j] = stack[i];
	return args;
    }

    private Value[] getStackResults() {
	// Takes slots minSP up to returnSP, bottom first, each copied into a new SSA variable before
	// the return block's branch, matching the push order in appendCall.
	Value[] results = new Value[shared.returnSP - shared.minSP];
	for (int i = shared.minSP, j = 0; i < shared.returnSP; i += 1, j += 1) {
	    Variable var = converter.newSSAVariable(getName() + "_push", j);
	    shared.returnBlock.insertBeforeBranch(new Copy(var, stack[i]));
	    results[j] = var;
	}
	return results;
    }

    /** Called from makeSubroutine. */
    private Value[] getModifiedLocals() {
	// Each local the body touched gets a CopyIfDefined into a fresh SSA variable in the return
	// block; untouched entries stay null.
	Value[] modified = new Value[locals.length];
	for (int i = 0; i < locals.length; i += 1) {
	    Variable local = locals[i];
	    if (local != null) {
		SSAVariable var =
		    converter.newSSAVariable(getName() + "_local", i);
		CopyIfDefined copy = new CopyIfDefined(var, local);
		shared.returnBlock.insertBeforeBranch(copy);
		modified[i] = var;
	    }
	}
	return modified;
    }

    public String toString() {
	return super.toString() + " in " + getName();
    }

    private SharedState shared;
    private BytecodeConverter converter;
    private Variable[] locals;
    private Variable[] stack;

    private void assert_(boolean b) {
	if (!b)
	    throw new AssertionFailure();
    }

}
