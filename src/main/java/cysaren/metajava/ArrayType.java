package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;

/**
 * An array type identified by its element type; JavaType.getArrayType keeps one ArrayType per
 * element type.
 */
public final
class ArrayType extends ReferenceType {
    /**
     * Returns the element type of this {@link ArrayType}.
     */
    public JavaType getElementType() {
	return elementType;
    }

    /**
     * Returns the size in bytes of an element of this {@link ArrayType},
     * as given by the value size of the element type.
     */
    public int getElementSize(TargetMachine target) {
	return getElementType().getValueSize(target);
    }

    /**
     * Returns the fully-qualified internal name of this {@link ArrayType}.
     */
    public String getInternalClassName() {
	// Computed once and cached; the element type never changes after construction.
	if (internalName == null) {
	    JavaType t = getElementType();
	    String tname = t.getInternalClassName();
	    // Only class elements get the L...; wrapper, while a nested array element already names
	    // itself with a leading '[', so int[][] just puts one more '[' before the int[] name.
	    internalName = (t instanceof Metaclass) ?
			   ("[L" + tname + ";") : ("[" + tname);
	}
	return internalName;
    }

    /** 
     * Returns the {@link ArrayType} object corresponding to the specified 
     * base element type tag.
     * @exception MetaclassFormatException Raised if the base element
     *                                     type is not a basic type.
     */
    public static ArrayType forPrimitive(int tag) throws MetaclassFormatException {
	// Any tag other than ArrayTag's eight values is reported as a MetaclassFormatException.
	switch (tag) {
	    case ArrayTag.BOOLEAN:
		return JavaType.BOOLEAN.getArrayType();
	    case ArrayTag.CHAR:
		return JavaType.CHAR.getArrayType();
	    case ArrayTag.FLOAT:
		return JavaType.FLOAT.getArrayType();
	    case ArrayTag.DOUBLE:
		return JavaType.DOUBLE.getArrayType();
	    case ArrayTag.BYTE:
		return JavaType.BYTE.getArrayType();
	    case ArrayTag.SHORT: 
		return JavaType.SHORT.getArrayType();
	    case ArrayTag.INT:
		return JavaType.INT.getArrayType();
	    case ArrayTag.LONG: 
		return JavaType.LONG.getArrayType();
	    default:
		throw new MetaclassFormatException("illegal newarray type tag: " + tag);
	}
    }

    ArrayType(JavaType elementType) {
	this.elementType = elementType;
    }

    /*
     * Overridden methods
     */

    public boolean isSupertype(Type type) {
	// Beyond the inherited rule, arrays are covariant in their element type: A[] is a supertype of
	// B[] whenever A is a supertype of B.
	return super.isSupertype(type)
	        || (type instanceof ArrayType && elementType.isSupertype(((ArrayType)type).getElementType()));
    }

    public boolean implementsInterface(Metaclass interfaceClass) {
	return false;
    }

    public String toString() {
	return elementType + "[]";
    }

    /**
     * Two arrays of reference elements join to an array of their elements' common supertype, e.g.
     * String[] and Integer[] give Object[]; a class gives Object, and the null type gives this
     * array.
     */
    public ReferenceType commonSupertype(ReferenceType type) throws MetaclassLoaderException {
	if (type instanceof ArrayType) {
	    if (elementType instanceof ReferenceType) {
		JavaType t = ((ArrayType)type).getElementType();
		if (t instanceof ReferenceType) {
		    return ((ReferenceType)elementType).commonSupertype((ReferenceType)t).getArrayType();
		}
	    }
	    // One element is primitive, so Object comes from the world of the class at the bottom of
	    // the other array.
	    JavaType base = (elementType instanceof ReferenceType) ? elementType
				 : ((ArrayType)type).getElementType();
	    while (base instanceof ArrayType) base = ((ArrayType)base).getElementType();
	    return ((Metaclass)base).getWorld().getObjectClass();
	   
	} else if (type instanceof Metaclass) {
	    return ((Metaclass)type).getWorld().getObjectClass();

	} else if (type instanceof NullType) {
	    return this;
	}

	throw new InternalCompilerError("no common supertype of " + this + " and " + type);
    }

    private JavaType elementType;
    private String internalName;
}
