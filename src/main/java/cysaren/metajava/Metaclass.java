package cysaren.metajava;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.common.Printing;

/**
 * Describes a Java class or interface: its superclass and interfaces,
 * its fields and methods, and its constant pool.
 */
public abstract 
class Metaclass extends ReferenceType implements Metaobject {

    // -----------------------------------------------
    // |	Basic information			 |
    // ------------------------------------------------

    /**
     * Returns the World to which this {@link Metaclass} object
     * belongs.
     */
    public abstract World getWorld();

    /**
     * Returns this {@link Metaclass} itself.
     */
    public Metaclass getDefiningClass() {
	return this;
    }

    /**
     * Returns the fully-qualified name of this {@link Metaclass},
     * which is the same as its name.
     */
    public String getQualifiedName() { return getName(); }

    /**
     * Returns the dot-separated name of this {@link Metaclass}.
     */
    public abstract String getName();

    /**
     * Returns a printable description of this {@link Metaclass}.
     */
    public abstract String toString();

    // -----------------------------------------------
    // |     Superclass and superinterfaces          |
    // ------------------------------------------------

    /**
     * Returns the superclass descriptor of this {@link Metaclass}.
     * @exception MetaclassLoaderException Raised on an error during loading
     *                                   of the superclass.  
     */
    public abstract Metaclass getSuperclass()
	throws MetaclassLoaderException;

    /**
     * Returns the number of interfaces supported by this {@link Metaclass}.
     */
    public abstract int getInterfaceCount();

    /** 
     * Returns a {@link Metaclass}, if any, that represents
     * one of the interfaces implemented by this
     * {@link Metaclass}.
     * @exception MetaclassLoaderException Raised on an error during loading
     *                                  of an interface.
     */
    public abstract Metaclass getInterface(int index)
	throws MetaclassLoaderException;

    // -----------------------------------------------
    // | 	Classification of the metaclass		|
    // -----------------------------------------------

    /**
     * Returns true if this {@link Metaclass} describes an interface.
     */
    public abstract boolean isInterface();

    /**
     * Returns true if this {@link Metaclass} is marked with
     * the ACC_SUPER flag, signalling that invokespecial
     * calls of superclass methods use the superclass semantics.
     */
    public abstract boolean usesInvokeSuper();

    /**
     * Returns the name of the source file this {@link Metaclass}
     * was compiled from.
     */
    public abstract String getSourceFile();

    /**
     * Returns true if this {@link Metaclass} is a Throwable class.
     */
    public final boolean isThrowable() { 
	// Uses the Throwable class of this class's own World.
	return isSubtype(getWorld().getThrowableClass());
    }

    // -----------------------------------------------
    // |         Class name resolution		|
    // -----------------------------------------------

    /**
     * A convenience method for loading the {@link Metaclass}
     * <code>name</code> through the World of this {@link Metaclass}.
     */
    public Metaclass findClass(String name)
	throws MetaclassLoaderException {

	return getWorld().loadClass(name);
    }

    // -----------------------------------------------
    // |		Package identification		|
    // -----------------------------------------------

    /**
     * Returns the name of the package to which this {@link Metaclass} 
     * object belongs: the part of its name before the last dot, or
     * the empty string if there is none.
     */
    public String getPackageName() {
	if (packageName == null) {
	    String name = getName();
	    // For "java.lang.String" this gives "java.lang"; a name without a dot gives the empty
	    // string.
	    int sep = name.lastIndexOf('.');
	    return (sep < 0) ? "" : name.substring(0, sep);
	}

	return packageName;
    }

    /**
     * Returns true if the other class has the same package name
     * and the same class loader as this class.
     */
    public boolean inSamePackageAs(Metaclass other) {
	// Equal package names are not enough: classes from different loaders belong to different
	// runtime packages.
	return  getPackageName().equals(other.getPackageName())
		&& inSameClassLoaderAs(other);
    }

    /**
     * Return true if this class and another class were
     * loaded by the same class loader.
     */
    public abstract boolean inSameClassLoaderAs(Metaclass other);


    // -----------------------------------------------
    // |        Common supertype construction	|
    // -----------------------------------------------

    public ReferenceType commonSupertype(ReferenceType type) throws MetaclassLoaderException {
	// A class with an array gives Object, with the null type gives this class; any other kind of
	// type is an internal error.
	if (type instanceof Metaclass)
	    return commonSuperclass((Metaclass)type);

	else if (type instanceof ArrayType)
	    return getWorld().getObjectClass();

	else if (type instanceof NullType)
	    return this;

	throw new InternalCompilerError("no common supertype of " + this + " and " + type);
    }

    /**
     * Walks type's superclass chain and returns the first ancestor this class is a subtype of,
     * e.g. Integer and Long meet at Number.
     */
    public Metaclass commonSuperclass(Metaclass type) throws MetaclassLoaderException {
	Metaclass common = type;
	do {
	    if (isSubtype(common)) return common;
	    common = common.getSuperclass();
	} while (common != null);

	// Reached only when the chain runs out with no match.
	throw new InternalCompilerError("java.lang.Object isn't a superclass of either "
					  + this + " or " + type);
    }

    // -----------------------------------------------
    // 	|                         Field lookup	|
    // -----------------------------------------------

    /**
     * Enumerates the {@link Field}s in this {@link Metaclass}.
     * @exception MetaclassLoaderException Raised if an error
     *                                  occurs while the field is being
     *                                  searched.	
     */
    public abstract Enumeration enumerateFields()
	throws MetaclassLoaderException;

    /** 
     * Returns the field with the specified name and type in the class.
     * @exception MetaclassLoaderException Raised if an error occurs while 
     *                                  loading the field from the class file.
     */
    public abstract Field getField(String name, JavaType type)
	throws MetaclassLoaderException;

    // -----------------------------------------------
    // |                         Method lookup	|
    // -----------------------------------------------

    /**
     * Enumerates the methods for this {@link Metaclass}.
     * @exception MetaclassLoaderException Raised if an error occurs 
     *                                  while the list of methods is
     *                                  being searched.	
     */
    public abstract Enumeration enumerateMethods()
	throws MetaclassLoaderException;

    /**
     * Returns the first member function with the specified name.
     * @param name The name of the method to search for.
     * @exception MetaclassLoaderException Raised if an error occurs 
     *                                  while the list of functions is
     *                                  being searched.	
     */
    public abstract Method getMethod(String name)
	throws MetaclassLoaderException;

    /**
     * Returns the  method with the specified name and signature descriptor.
     * @exception MetaclassLoaderException Raised if an error occurs 
     *                                  while the list of methods is
     *                                  being searched.	
     */
    public abstract Method getMethod(String name, String descriptor)
	throws MetaclassLoaderException;

    /**
     * Returns the method with the specified index in the method table.
     * @exception MetaclassLoaderException Raised if an error occurs 
     *                                  while the list of functions is
     *                                  being searched.	
     */
    public abstract Method getMethod(int index)
	throws MetaclassLoaderException;

    /**
     * Find a method in this {@link Metaclass} that matches the name 
     * and signature of another method in a supertype.
     * @param declaredMethod A {@link Method} representing
     *        a potential method to be overriden.
     * @return A {@link Method} that overrides the specified method.
     * @exception MetaclassLoaderException Raised on an error while
     *            searching the method tables.
     */
    public abstract Method matchMethod(Method declaredMethod)
	throws MetaclassLoaderException;

    /** 
     * Returns the size, in bytes, of the fields declared within this class.
     */
    public abstract int getInstanceSize()
	throws MetaclassLoaderException;

    // -----------------------------------------------
    // |                         Constant pool 	|
    // -----------------------------------------------

    /**
     * Returns the number of entries in this {@link Metaclass}'s
     * constant pool.
     */
    public abstract int getConstantPoolSize()
	throws MetaclassLoaderException;

    // The following items return the specified item from the pool.

    /**
     * Returns the tag of the pool item located at the specified index.
     */
    public abstract int getConstantTag(int index)
	throws MetaclassLoaderException;

    public abstract String getConstantName(int index)
	throws MetaclassLoaderException;

    public abstract int getConstantInt(int index)
	throws MetaclassLoaderException;

    public abstract long getConstantLong(int index)
	throws MetaclassLoaderException;

    public abstract float getConstantFloat(int index)
	throws MetaclassLoaderException;

    public abstract double getConstantDouble(int index)
	throws MetaclassLoaderException;

    public abstract String getConstantString(int index)
	throws MetaclassLoaderException;

    public abstract ReferenceType getConstantClass(int index)
	throws MetaclassLoaderException;

    public abstract Field getConstantField(int index)
	throws MetaclassLoaderException;

    public abstract Method getConstantMethod(int index)
	throws MetaclassLoaderException;

    /**
     * Returns the Java-defined value object for a pool item.
     * @exception MetaclassLoaderException Raised if an error occurs
     *  while the value is loading. A {@link MetaclassLoaderException}
     *  will also raise if a Java value cannot be obtained for
     *  the specified pool item.
     */
    public Object getConstantValue(int index)
	throws MetaclassLoaderException {

	// Standard class-file pool tags; only the five value kinds are boxed, and any other tag, such
	// as 7 for a class entry, is an error.
	switch (getConstantTag(index)) {
	    case 3:	// Integer
		return new Integer(getConstantInt(index));
	    case 4:	// Float
		return new Float(getConstantFloat(index));
	    case 5:	// Long
		return new Long(getConstantLong(index));
	    case 6:	// Double
		return new Double(getConstantDouble(index));
	    case 8:	// String
		return getConstantString(index);
	    default:
		throw new MetaclassLoaderException("no Java value for constant tag "
						 + getConstantTag(index));
	}
    }

    /**
     * Prints the value at the specified constant pool
     * index to a {@link java.lang.String} buffer.
     */
    public abstract String poolItemToString(int index);

    /**
     * Returns the index into the constant pool
     * of the specified class, or -1 if it is not there.
     */
    public int getPoolIndex(Metaclass type)
	throws MetaclassLoaderException {
	int n = getConstantPoolSize();
	// Starts at 1 because class-file pool entry 0 is unused; returns the first class entry that
	// resolves to the identical Metaclass.
	for (int i = 1; i < n; i++)
	    if (getConstantTag(i) == 7	// class reference
		    && (getConstantClass(i) == type))
		return i;
	return -1;
    }

    /**
     * Returns the index into the constant pool
     * of this {@link Metaclass}'s direct superclass.
     */
    public int getSuperclassPoolIndex()
	throws MetaclassLoaderException {

	Metaclass superclass = getSuperclass();
	// A class with no superclass has no superclass entry to look up, so it is rejected here.
	if (superclass == null)
	    throw new InternalCompilerError("no superclass for java.lang.Object");

	// The superclass must appear as a class entry; findSuperclassReference relies on this at every
	// step.
	int index = getPoolIndex(superclass);
	if (index >= 0)
	    return index;

	throw new InternalCompilerError("can't find superclass in constant pool for " + this);
    }

    /*
     * ---------------------------------------------------
     * |				Printing			|
     * ---------------------------------------------------
     */

    public void printTo(PrintStream out) {
	Printing.printClass(out, this, 0);
    }

    // -----------------------------------------------
    // |          Member information		|
    // -----------------------------------------------

    public String accessLevel() { return isPublic() ? "public" : "package"; }

    /**
     * Returns true if this {@link Metaclass} requires deferred
     * resolution.
     * @exception MetaclassLoaderException Raised on an error during
     *                                  loading.
     */
    public abstract boolean requiresDeferredResolution()
	throws MetaclassLoaderException;

    /**
     * Returns true if this {@link Metaclass} describes
     * a trusted system class, i.e. one whose name starts with
     * <tt>java.</tt> or <tt>sun.</tt>.
     */
    public boolean isTrustedSystemClass() {
	String name = getName();
	// The trailing dot matters: "javax.swing" does not match "java.".
	return name.startsWith("java.") || name.startsWith("sun.");
    }

    /**
     * Returns true if this {@link Metaclass} is declared final.
     */
    public abstract boolean isFinal();

    /**
     * Returns true if this {@link Metaclass} is declared abstract.
     */
    public abstract boolean isAbstract();

    /**
     * Returns true if this {@link Metaclass} is declared public.
     */
    public abstract boolean isPublic();


    /*
     * -------------------------------------------------
     * |				Private			|
     * -------------------------------------------------
     */

    private String packageName;
}
