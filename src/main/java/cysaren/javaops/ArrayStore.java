/*
 * Models the statement array[index] := value, an op with no result. Its sources are the array, the
 * index and the value, plus a fourth handle source once setHandle has attached one.
 * computeInitialTypes records the array's potential type, getArrayType resolves it if deferred,
 * and emit uses it to choose the element type for the Java store. The op always reports side
 * effects and is never pure.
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
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/**
 * An array store operation. This operation stores a value in an element
 * of an array.
 * 
 * <BLOCKQUOTE><PRE>
 * <I>a</I>[<I>i</I>] = <I>v</I>;
 * </PRE></BLOCKQUOTE>
 */
public class ArrayStore extends StatementOp implements UsesHandles {
private Value array;
private Value index;
private Value value;
/**
 * Optional fourth source; null until setHandle runs, and while it is null, source index 3 is out
 * of range.
 */
private Value handle;

/**
 * Recorded by computeInitialTypes; null before that, which getArrayType asserts against.
 */
private PotentialType arrayType;

public ArrayStore(Value array, Value index, Value value)
{
    this.array = array;
    this.index = index;
    this.value = value;
}

public int getSourceCount()
{
    // Three sources without a handle, four with one.
    return handle == null ? 3 : 4;
}

public Value getSource(int i)
{
    if (i == 0) return array;
    if (i == 1) return index;
    if (i == 2) return value;
    if (i == 3 && handle != null) return handle;
    // Any index outside the current source count raises InvalidFlowgraph.
    throw new InvalidFlowgraph("bad source index");
}

protected void setSource(int i, Value value)
{
    // Same index layout as getSource: index 3 is accepted only when a handle is attached.
    if (i == 0) array = value;
    else if (i == 1) index = value;
    else if (i == 2) this.value = value;
    else if (i == 3 && handle != null) handle = value;
    else throw new InvalidFlowgraph("can't happen");
}

public boolean isSideEffectFree()
{
    return false;
}

public boolean isPure()
{
    return false;
}

protected void computeInitialTypes(Vector edges) throws CompilationException
{
    super.computeInitialTypes(edges);

    // Saved so that getArrayType and emit can later see the array operand's type.
    arrayType = array.getPotentialType();
}

public Type getArrayType() throws CompilationException
{
    CompilerObject.assert_(arrayType != null);
    if (arrayType instanceof DeferredType) {
	// Resolves a deferred type once and keeps the result for later calls.
	arrayType = ((DeferredType) arrayType).resolve();
	}
    return (Type) arrayType;
}

public void emit(Emitter emitter) throws CompilationException 
{
    // A null array, whose store is never reached, stores the value's own type.
    JavaType type = JavaType.forType(getArrayType());
    ((JavaOpEmitter) emitter).arrayStore(array.getLocation(),
	type instanceof ArrayType ? ((ArrayType) type).getElementType()
	                          : JavaType.forType(value.getType()),
	index.getLocation(), value.getLocation());
}

public void insertHandleDereferencing(Hashtable handles, boolean safe)
{
    DereferenceHandle.insert(handles, this, 0, safe);
}

public void setHandle(Value handle)
{
    // A handle may be attached only once; a second call fails the assertion.
    CompilerObject.assert_(this.handle == null);
    this.handle = handle;
}

public void verify() throws VerificationException
{
    // Requires an array-typed array operand and an exactly int index; each failure message names
    // the offending type or operand.
    if (!JavaType.isArrayType(array.getType())) {
        throw new VerificationException(this, array.getType()
	    + " is not an array type");
	}
    if (index.getType() != JavaType.INT) {
        throw new VerificationException(this, "index " + index
            + " is not an integer");
        }
}

public void printTo(PrintWriter stream)
{
    stream.print(array);
    // Prints e.g. a/h[i] := v, showing the handle only when one is attached.
    if (handle != null) stream.print("/" + handle);
    stream.print("[" + index + "] := " + value);
}

}
