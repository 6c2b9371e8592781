package cysaren.metajava;

public final
class IndirectPoolReference extends ConstantPoolReference {
    public static IndirectPoolReference newPoolReference(ConstantPoolReference reference, int index)
	throws MetaclassLoaderException {
	assert_(index >= 0);
	return new IndirectPoolReference(reference, index);
    }

    public static IndirectPoolReference newMethodReference(ConstantPoolReference reference, int index)
	throws MetaclassLoaderException {
	assert_(index >= 0);
	return new IndirectPoolReference(reference, ~index);
    }

    /**
     * Returns false, since the owner of this reference is reached
     * through another constant pool reference.
     * 
     * @see   DirectPoolReference
     */
    public boolean isDirect() { return false; }

    /**
     * Returns the reference through which the owner class of this
     * reference was resolved.
     */
    public ConstantPoolReference getOwnerReference() {
	return reference;
    }


    /*
     * Overridden methods
     */

    protected String ownerToString() { return reference.toString(); }

    /*
     * Initialization
     */

    private IndirectPoolReference(ConstantPoolReference reference, int index)
	throws MetaclassLoaderException {
	// The owner is the class named by the given reference's entry, so that entry must resolve to a
	// Metaclass; resolving may throw MetaclassLoaderException.
	super((Metaclass)reference.getConstantClass(), index);
	this.reference = reference;
    }


    // Private state

    private final ConstantPoolReference reference;
}
