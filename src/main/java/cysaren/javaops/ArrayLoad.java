/*
 * Represents the SSA operation dest = array[index]: a binary op whose first source is the array
 * and second the index, and which reports no side effects. computeType derives the result type
 * from the array operand's potential type and records that type. getArrayType later resolves the
 * recorded type, and emit uses it to choose the element type passed to the Java emitter. An
 * optional handle, attached once through setHandle, becomes an extra trailing source, so source
 * counting, lookup and replacement all account for it.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.NullType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class ArrayLoad extends BinaryOp implements UsesHandles 
{
public ArrayLoad(Variable dest, Value array, Value index, JavaType baseType)
{
    super(dest, array, index);
    this.baseType = baseType;
}

/**
 * Resolves a deferred array type in place on the first call, so later calls return the stored
 * resolved type; asserts that computeType has already run, since arrayType stays null until then.
 */
public Type getArrayType() throws CompilationException
{
    CompilerObject.assert_(arrayType != null);
    if (arrayType instanceof DeferredType) {
	arrayType = ((DeferredType) arrayType).resolve();
	}
    return (Type) arrayType;
}

// potential type of the array operand, set by computeType
private PotentialType arrayType;

public boolean isSideEffectFree()
{
    return true;
}

// computation tags

private boolean pure = false;
public void setPure() { pure = true; }
public boolean isPure() { return pure; }

// state

private Value handle;
/**
 * Element type used when the array operand is the null type, both as the result type and when
 * emitting.
 */
private JavaType baseType;

// emitting

public void emit(Emitter emitter) throws CompilationException 
{
    // A null array, whose load is never reached, loads the type passed to the constructor.
    JavaType type = JavaType.forType(getArrayType());
    ((JavaOpEmitter) emitter).arrayLoad(dest.getLocation(), source1.getLocation(),
	type instanceof ArrayType ? ((ArrayType) type).getElementType() : baseType,
	source2.getLocation());
}

// handle dereferencing

public void insertHandleDereferencing(Hashtable table, boolean safe)
{
    DereferenceHandle.insert(table, this, 0, safe);
}

public void setHandle(Value handle)
{
    // A handle may be attached only once; a second call fails the assertion.
    CompilerObject.assert_(this.handle == null);
    this.handle = handle;
}

public int getSourceCount()
{
    int count = super.getSourceCount();
    // The handle, when present, counts as one extra source after the base sources, e.g. two base
    // sources plus a handle gives 3.
    if (handle == null) return count;
    return count + 1;
}

public Value getSource(int i)
{
    // The handle sits at index super.getSourceCount(), right after the array and index; every
    // other index goes to the base op.
    if (i == super.getSourceCount() && handle != null) {
        return handle;
    } else {
        return super.getSource(i);
    }
}

protected void setSource(int i, Value value)
{
    // Mirrors getSource, so replacing the trailing source updates the handle rather than a base
    // source.
    if (i == super.getSourceCount() && handle != null) {
        handle = value;
    } else {
        super.setSource(i, value);
    }
}

protected PotentialType computeType() throws VerificationException
{
    // Stored so that getArrayType and emit can later see the array operand's type.
    arrayType = source1.getPotentialType();
    if (arrayType instanceof DeferredType) {
	// An unresolved array type yields a deferred element type tied to dest, to be resolved later.
	return new DeferredArrayElementType(dest, (DeferredType) arrayType);
	}
    if (arrayType instanceof ArrayType) {
	// The result is the element type passed through promoteType, not the raw element type.
	return ((ArrayType) arrayType).getElementType().promoteType();
	}
    if (arrayType instanceof NullType) {
	return baseType;
	}
    // An array operand that is neither deferred, an array type, nor the null type fails
    // verification.
    throw new VerificationException(this);
}

public void verify() throws VerificationException
{
    if (!JavaType.isArrayType(source1.getType())) {
        throw new VerificationException(this, source1.getType()
                + " is not an array type");
        }
    if (source2.getType() != JavaType.INT) {
        throw new VerificationException(this, "index " + source2
                + " is not an integer");
    }
}

public void printExpression(PrintWriter stream)
{
    stream.print(source1);
    // Prints e.g. a/h[i], with the handle shown only when one is attached.
    if (handle != null) stream.print("/" + handle);
    stream.print("[" + source2 + "]");
}

}
