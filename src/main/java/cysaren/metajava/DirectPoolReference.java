package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;

public final
class DirectPoolReference extends ConstantPoolReference {
    public static DirectPoolReference newPoolReference(Metaclass owner, int index) {
	assert_(index >= 0);
	return new DirectPoolReference(owner, index);
    }

    public static DirectPoolReference newMethodReference(Metaclass owner, int index) {
	assert_(index >= 0);
	// Stored as the complement so the base class classifies it as a method entry.
	return new DirectPoolReference(owner, ~index);
    }

    /**
     * Returns true, since this reference points directly into
     * its owner's constant pool.
     * 
     * @see   IndirectPoolReference
     */
    public boolean isDirect() { return true; }

    /**
     * Not supported for direct references.
     */
    public ConstantPoolReference getOwnerReference() {
	// A direct reference was not reached through another reference; check isDirect before calling.
	throw new InternalCompilerError();
    }

    /*
     * Overridden methods
     */

    protected String ownerToString() { return getOwner().toString(); }

    /*
     * Initialization
     */

    private DirectPoolReference(Metaclass owner, int index) {
	super(owner, index);
    }
}
