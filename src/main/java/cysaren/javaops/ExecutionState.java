/*
 * Models the JVM operand stack while bytecode is turned into SSA ops. Each stack slot maps to a
 * Variable supplied by the subclass, and sp counts the slots in use. Pushing and popping only move
 * sp and hand back slot variables; the real data flow is recorded by appending Copy, verify and
 * second-part ops to the current block. Longs and doubles take two slots: the upper one is tagged
 * with SetSecondPart when pushed and checked with VerifySecondPart when popped. jump switches the
 * block that later ops are appended to.
 */
package cysaren.javaops;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.PrimitiveType;
import cysaren.ssakit.Block;
import cysaren.ssakit.Copy;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Op;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

// Operand stack state and current block while converting bytecode.
abstract class ExecutionState implements Cloneable {
    Block block;
    /**
     * Number of occupied stack slots; slot sp - 1 is the top.
     */
    protected int sp;

    protected ExecutionState(Block block) {
	this.block = block;
    }

    abstract int getStackSize();

    abstract int getMaxLocals();

    int getStackDepth() {
	return sp;
    }

    void reset(Block block) {
	sp = 0;
	this.block = block;
    }

    /**
     * Copies all state through Object.clone, so sp carries over, then points the copy at the given
     * block.
     */
    public ExecutionState clone(Block block) {
	try {
	    ExecutionState state = (ExecutionState)super.clone();
	    state.block = block;
	    return state;
	}
	catch(CloneNotSupportedException e) {
	    throw new InternalCompilerError("can't happen");
	}
    }

    // return the variable on the stack: index(0) gives the top, index(1)
    // the next one, etc.
    final Variable index(int n) throws VerificationException {
	// With sp = 3, index(0) reads slot 2 and index(1) reads slot 1.
	return getStackVariable(sp - n - 1);
    }

    abstract Variable getStackVariable(int slot)
	    throws VerificationException;

    abstract Variable getLocal(int local)
	    throws VerificationException;

    public String toString() {
	return new StringBuffer("sp = ").append(sp).toString();
    }

    Variable push() throws VerificationException {
	// Slot variables are fixed per slot, so pushing only claims the next slot and returns its
	// variable for the caller to fill.
	sp++;
	return top();
    }

    Variable push(JavaType type) throws VerificationException {
	// Zero-word types push nothing and give null. Two-word types claim two slots and return the
	// lower one, tagging the upper one as its second part.
	switch(type.vmWords()) {
	case 0:
	    return null;
	case 1:
	    return push();
	case 2: {
	    Variable var = push();
	    append(new SetSecondPart(push(), (PrimitiveType)type));
	    return var;
	}
	default:
	    throw new InternalCompilerError
		(new StringBuffer("invalid vmWord for type ")
		 .append(type).toString());
	}
    }

    final void push(JavaType type, Value value)
	    throws VerificationException {
	Variable var = push(type);
	if (var != null) copy(var, value);
    }

    final void push(Value value) throws VerificationException {
	copy(push(), value);
    }

    final void pushInt(Value value) throws VerificationException {
	append(new VerifyInt(value));
	push(value);
    }

    final void pushLong(Value value) throws VerificationException {
	append(new VerifyLong(value));
	push(value);
	append(new SetSecondPart(push(), JavaType.LONG));
    }

    final void pushFloat(Value value) throws VerificationException {
	append(new VerifyFloat(value));
	push(value);
    }

    final void pushDouble(Value value) throws VerificationException {
	append(new VerifyDouble(value));
	push(value);
	append(new SetSecondPart(push(), JavaType.DOUBLE));
    }

    final void pushRef(Value value) throws VerificationException {
	append(new VerifyRef(value));
	push(value);
    }

    final Value pop() throws VerificationException {
	// The slot variable itself is returned as the value, and its contents stay until a later push
	// reuses the slot.
	Value v = top();
	sp--;  // Leaves value in variable.
	return v;
    }

    final Variable top() throws VerificationException {
	return index(0);
    }

    final Value popInt() throws VerificationException {
	Value v = pop();
	append(new VerifyInt(v));
	return v;
    }

    final Value popFloat() throws VerificationException {
	Value v = pop();
	append(new VerifyFloat(v));
	return v;
    }

    final Value popRef() throws VerificationException {
	Value v = pop();
	append(new VerifyRef(v));
	return v;
    }

    final Value popLong() throws VerificationException {
	// The upper word is on top, so it comes off first; the lower word is what callers use as the
	// long.
	Value word2 = pop();
	Value word1 = pop();
	append(new VerifyLong(word1));
	append(new VerifySecondPart(word2, JavaType.LONG));
	return word1;
    }

    final Value popDouble() throws VerificationException {
	Value word2 = pop();
	Value word1 = pop();
	append(new VerifyDouble(word1));
	append(new VerifySecondPart(word2, JavaType.DOUBLE));
	return word1;
    }

    final Value pop(JavaType type) throws VerificationException {
	// For a two-word type the loop runs once, checking and dropping the upper word before the
	// lower one is popped.
	for(int i = type.vmWords(); i > 1; i--) {
	    append(new VerifySecondPart(pop(),
					(PrimitiveType)type));
	}
	// Leaves value in variable, like all pops.
	return pop();
    }

    final Value[] popArgs(Method method)
	    throws VerificationException, MetaclassLoaderException {
	JavaType[] params = method.getParameterTypes();
	Value[] values = new Value[params.length];
	// The last argument is on top of the stack, so parameters are popped from last to first while
	// the array keeps declaration order.
	for(int i = params.length - 1; i >= 0; --i)
	    values[i] = pop(params[i]);
	return values;
    }

    final Variable topLong() throws VerificationException {
	// Peeks without moving sp: index(1) is the lower word and index(0) the upper.
	Variable word1 = index(1);
	Variable word2 = index(0);
	append(new VerifySecondPart(word2, JavaType.LONG));
	return word1;
    }

    final Variable topDouble() throws VerificationException {
	Variable word1 = index(1);
	Variable word2 = index(0);
	append(new VerifySecondPart(word2, JavaType.DOUBLE));
	return word1;
    }

    final void append(Op op) {
	block.append(op);
    }

    final void copy(Variable dest, Value source) {
	append(new Copy(dest, source));
    }

    final void jump(Block target) {
	// The Goto must go into the old block before block changes, or it would land in the target
	// itself.
	append(new Goto(target));
	block = target;
    }
}
