package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.compiler.UnionType;

/**
 * An abstract class for all Java types, including primitive and
 * reference types.
 */
public abstract
class JavaType extends Type {
    /**
     * Returns the fully-qualified internal name of this {@link JavaType}.
     */
    public abstract String getInternalClassName();

    /**
     * Return true if this {@link JavaType} is a reference type.
     */
    public abstract boolean isReference();

    /**
     * Returns the minimum width of a value of this {@link Type}.
     */
    public abstract int getValueSize(TargetMachine target);

    /**
     * Returns the number of VM words required to represent a
     * a value of this {@link Type}.
     */
    public abstract int vmWords();

    /**
     * Retrieves the corresponding {@link ArrayType}
     * for this {@link JavaType}.
     */
    public ArrayType getArrayType() {
	// Created on first request and kept, so repeated calls return the same ArrayType object.
	if (arrayType == null) arrayType = new ArrayType(this);
	return arrayType;
    }

    /**
     * Returns the {@link JavaType} that this type is promoted to
     * during expression computation.
     */
    public JavaType promoteType() { return this; }

    /**
     * If a type is a reference type return true.
     */
    public static boolean isReference(Type type) {
	// A non-Java type, such as a union, counts as a reference when it is compatible with the null
	// type.
	return (type instanceof JavaType) ? ((JavaType)type).isReference()
					  : type.isCompatible(NullType.TYPE);
    }

    /**
     * Returns a {@link JavaType} object for a corresponding
     * type. If a corresponding {@link JavaType} cannot be mapped,
     * an {@link InternalCompilerError} will raise.
     * @exception MetaclassLoaderException Raised if an error occurs while
     *     computing the common supertype of a union's components.
     */
    public static JavaType forType(Type type) throws MetaclassLoaderException {
	if (type instanceof JavaType) return (JavaType)type;

	if (type instanceof UnionType) {
	    UnionType union = (UnionType)type;
	    // Folds commonSupertype over the components from left to right; every component must be a
	    // ReferenceType, or the cast fails.
	    ReferenceType common = (ReferenceType)union.getComponent(0);
	    int n = union.getComponentCount();
	    for (int i = 1; i < n; i++) {
		ReferenceType t = (ReferenceType)union.getComponent(i);
		common = common.commonSupertype(t);
	    }
	    return common;
	}

	throw new InternalCompilerError(type + " has no corresponding Java type");
    }

    /**
     * Returns true if this type is an array.
     */
    public boolean isArrayType() { return isArrayType(this); }

    public static boolean isArrayType(Type type) {
	if (type instanceof ArrayType) return true;
	// The null type is accepted wherever an array type is tested for.
	if (type instanceof NullType) return true;
	// A union is an array only if all its components are; a union with no components counts as
	// one.
	if (type instanceof UnionType) {
	    UnionType union = (UnionType)type;
	    int n = union.getComponentCount();
	    for (int i = 0; i < n; i++)
		if (!isArrayType(union.getComponent(i)))
		    return false;
	    return true;
	}
	return false;
    }

    /**
     * Cache for getArrayType; null until first requested.
     */
    private ArrayType arrayType;

    // Delegated JavaType references

    public static VoidType	VOID	= VoidType.VOID;
    public static BooleanType	BOOLEAN	= BooleanType.BOOLEAN;
    public static IntegerType	BYTE	= IntegerType.BYTE;
    public static IntegerType	SHORT	= IntegerType.SHORT;
    public static IntegerType	CHAR	= IntegerType.CHAR;
    public static IntegerType	INT	= IntegerType.INT;
    public static IntegerType	LONG	= IntegerType.LONG;
    public static FloatingPointType FLOAT = FloatingPointType.FLOAT;
    public static FloatingPointType DOUBLE = FloatingPointType.DOUBLE;
}
