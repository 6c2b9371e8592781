/*
 * Describes the two floating-point primitive types, float and double, as singletons holding byte
 * size, signature tag and array tag; the VM word count is derived from the size.
 */
package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaMachine;

public final
class FloatingPointType extends PrimitiveType  {
    public int getSize() { return size; }

    public int getSignatureTypeTag() { return signatureTag; }

    public int getArrayTypeTag() { return arrayTag; }

    public int vmWords() { return words; }

    public AllocationProxy getAllocationProxy(TargetMachine target) {
	JavaMachine jmachine = (JavaMachine)target;
	// Any size other than float's 4 bytes, that is double's 8, gets the double allocation proxy.
	return size == FLOAT.size ? jmachine.getFloatAllocationProxy()
				  : jmachine.getDoubleAllocationProxy();
    }

    private FloatingPointType(String name, int size, int signatureTag, int arrayTag) {
	super(name);
	this.size = size;
	this.arrayTag = arrayTag;
	this.signatureTag = signatureTag;
	// Rounds bytes up to 4-byte words: 4 gives 1, 8 gives 2.
	this.words = (size + 3) / 4;
    }

    // Predefined objects

    public static FloatingPointType FLOAT = new FloatingPointType("float", 4, 'F', ArrayTag.FLOAT);
    public static FloatingPointType DOUBLE = new FloatingPointType("double", 8, 'D', ArrayTag.DOUBLE);

    // Private state

    private int size;
    private int signatureTag;
    private int arrayTag;
    private int words;
}
