/*
 * Describes a finished JVM subroutine: its start block, its return block, and the values passed in
 * and out of it. appendCall wires one call site to it. It registers the return target with the
 * subroutine's return op, emits the call, and copies results and touched locals back into the
 * caller's state.
 */
package cysaren.javaops;

import cysaren.compiler.CompilerObject;
import cysaren.ssakit.Block;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/** Subroutine represents a JVM subroutine.  */

class Subroutine implements SubroutineMarker {

    Subroutine(int startPC, Block startBlock, Block returnBlock,
	    Variable[] args, Value[] results, Value[] locals) {
	this.startPC = startPC;
	this.startBlock = startBlock;
	this.returnBlock = returnBlock;
	this.args = args;
	this.results = results;
	this.locals = locals;
    }

    public int getStartPC() {
	return startPC;
    }

    /**
     * The return address is pushed before the arguments are popped, so the first pop takes that
     * slot; with one argument, args[0] receives the return address.
     */
    void appendCall(ExecutionState state, int retPC, Block retBlock)
    throws VerificationException {
	SubroutineReturn ret = (SubroutineReturn) returnBlock.getBranch();
	ret.addReturnTarget(retPC, retBlock);

	state.append(new SetReturnAddress(state.push(), retPC));

	for (int i = 0; i < args.length; i += 1)
	    state.copy(args[i], state.pop());

	state.append(new SubroutineCall(startBlock, retBlock));
	// From here on, appends go into retBlock, so results and locals are copied in after control
	// comes back.
	state.block = retBlock;

	for (int i = 0; i < results.length; i += 1)
	    state.append(new SubroutineCopy(state.push(), results[i]));

	for (int i = 0; i < locals.length; i += 1) {
	    Value local = locals[i];

	    // A null entry is a local the subroutine never touched; the caller's variable for it is
	    // kept.
	    if (local != null)
		state.append(new SubroutineCopy(state.getLocal(i), local));
	}

	// retBlock now starts with SubroutineCopy ops, which SubroutineCopy.checkConsistency allows
	// only at block start or after another such copy.
	retBlock.preventMerging();
    }

    private int startPC;
    private Block startBlock;
    private Block returnBlock;
    private Variable[] args;
    private Value[] results;
    private Value[] locals;

    private void assert_(boolean b) {
	CompilerObject.assert_(b);
    }
}
