/*
 * Works out the element type produced when loading from an array, based on the deferred type of
 * the array value. Resolution waits for the array type, then takes the promoted element type
 * directly or across a union, and it rejects anything that is not an array.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.UnionType;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public final class DeferredArrayElementType extends DeferredType {
    public DeferredArrayElementType (Value target, DeferredType arrayType) {
	super(target);
	this.arrayType = arrayType;
    }
    
    public String exprToString () {
	return "elementtype(" + arrayType + ")";
    }

    protected Type resolveType ()
	throws CompilationException {
	// If the array type is still resolving, the load is part of a type cycle, which this code does
	// not handle.
	if (arrayType.isResolving()) {
	    throw new Error("unimplemented -- aload on recursive type");
	}
	
	Type type = arrayType.resolve();
	// A null result means the array type is not known yet, so the element type stays unresolved
	// too.
	if (type == null) return null;

	if (type instanceof ArrayType) {
	    return ((ArrayType) type).getElementType().promoteType();
	} else if (type instanceof UnionType) {
	    UnionType union = (UnionType) type;
	    Type result = null;
	    int n = union.getComponentCount();
	    // Every component must be an array. The element types are folded with union, starting from
	    // null, so the first component supplies the initial type.
	    for (int i = 0; i < n; ++i) {
		Type t = union.getComponent(i);
		if (!(t instanceof ArrayType)) {
		    throw new VerificationException(
			t + " is not an array type");
		}
		result = ((ArrayType) t).getElementType().union(result);
	    }
	    // The combined element type is turned back into a JavaType before promotion.
	    return JavaType.forType(result).promoteType();
	} else {
	    throw new VerificationException(type + " is not an array type");
	}
    }

    /**
     * Merging is reached only for recursive types, which are not supported.
     */
    protected void merge (PotentialType type) {
	throw new Error("unimplemented -- " +
			"aload on recursive type: " + arrayType);
    }
    
    private DeferredType arrayType;
}
