/*
 * Names a constant pool entry, or a method table entry, of an owning Metaclass through one int
 * index: indexes from zero up are pool indexes, and method index i is stored as ~i, so method
 * entries are negative. The typed getters forward to the owner and assert a pool entry;
 * getConstantTag and getConstantMethod also handle method entries. Subclasses record how the owner
 * was reached.
 */
package cysaren.metajava;

import cysaren.compiler.AssertionFailure;

public abstract
class ConstantPoolReference {
    public final Metaclass getOwner() { return owner; }

    public final boolean isMethodEntry() { return index < 0; }

    public final int getIndex() {
	assert_(!isMethodEntry());
	return index;
    }

    public final int getMethodIndex() {
	assert_(isMethodEntry());
	// The complement undoes the encoding: method index 3 is stored as -4, and ~(-4) gives 3 back.
	return ~index;
    }

    public abstract boolean isDirect();

    public abstract ConstantPoolReference getOwnerReference();

    public final String toString() {
	String s = ownerToString() + "#";
	try {
	    if (index < 0) 
		return s + "method" + ~index + "->" + getConstantMethod();
	    else
		return s + index + "->" + owner.poolItemToString(index);
	} catch (MetaclassLoaderException e) {
	    // toString cannot throw the checked loader exception, so it is wrapped in an Error.
	    throw new Error("unexpected: " + e);
	}
    }

    protected abstract String ownerToString();

    public ConstantPoolReference findSuperclassReference(Metaclass superclass)
	throws MetaclassLoaderException {

	Metaclass subclass = (Metaclass)getConstantClass();
	assert_(superclass.isSupertype(subclass));

	ConstantPoolReference ref = this;
	// Each step wraps the previous reference in one whose owner is c and whose index is c's pool
	// entry for its superclass; for C extends B extends A and superclass A, this builds C to B,
	// then B to A.
	for (Metaclass c = subclass; c != superclass; c = c.getSuperclass()) {
	    ref = IndirectPoolReference.newPoolReference(ref, c.getSuperclassPoolIndex());
	}

	return ref;
    }

    public final int getConstantTag() throws MetaclassLoaderException {
	// method table entries report the method reference tag
	if (index < 0) return 10;
	return owner.getConstantTag(index);
    }

    public final int getConstantInt() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantInt(index);
    }


    public final long getConstantLong() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantLong(index);
    }

    public final float getConstantFloat() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantFloat(index);
    }

    public final double getConstantDouble() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantDouble(index);
    }

    public final String getConstantString() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantString(index);
    }

    public final String getConstantName() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantName(index);
    }

    public final ReferenceType getConstantClass() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantClass(index);
    }

    public final Field getConstantField() throws MetaclassLoaderException {
	assert_(index >= 0);
	return owner.getConstantField(index);
    }

    public final Method getConstantMethod() throws MetaclassLoaderException {
	// A method entry is looked up in the owner's method table rather than its pool.
	if (index < 0) return owner.getMethod(~index);
	return owner.getConstantMethod(index);
    }

    protected static void assert_(boolean condition) {
	if (!condition) throw new AssertionFailure();
    }

    /**
     * Each constant pool reference is identified by a class ({@link Metaclass}
     * object) and an index. 
     */
    ConstantPoolReference(Metaclass owner, int index) {
	this.owner = owner;
	this.index = index;
    }

    private final Metaclass owner; // the owner of this constant pool entry.
    private final int index;       // a pool index, or the complement of a method index.
}
