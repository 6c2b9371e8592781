/*
 * Describes the integral primitive types byte, short, char, int and long as singletons; byte size
 * decides their VM word count, allocation proxy and promotion type.
 */
package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaMachine;

public final
class IntegerType extends PrimitiveType {
    public int getSize() { return size; }

    public boolean isSigned() { return signed; }

    public int getSignatureTypeTag() { return signatureTag; }

    public int getArrayTypeTag()     { return arrayTag; }

    public int vmWords() { return words; }

    public AllocationProxy getAllocationProxy(TargetMachine target) {
	JavaMachine jmachine = (JavaMachine)target;
	// Types of up to 4 bytes share the int proxy; only long, at 8, takes the long proxy.
	return size <= INT.size ? jmachine.getIntAllocationProxy()
				: jmachine.getLongAllocationProxy();
    }

    /**
     * Types narrower than int, such as byte at 1 byte or char at 2, promote to int in expressions;
     * int and long stay as they are.
     */
    public JavaType promoteType() { return size < INT.size ? INT : this; }

    private IntegerType(String name, int size, boolean signed, int signatureTag, int arrayTag) {
	super(name);
	this.size = size;
	this.signed = signed;
	this.signatureTag = signatureTag;
	this.arrayTag = arrayTag;
	this.words = (size + 3) / 4;
    }

    /**
     * All but char use this signed form.
     */
    private IntegerType(String name, int size, int signatureTag, int arrayTag) {
	this(name, size, true, signatureTag, arrayTag);
    }

    // Predefined objects

    public static IntegerType BYTE = new IntegerType("byte", 1, 'B', ArrayTag.BYTE);
    public static IntegerType SHORT = new IntegerType("short", 2, 'S', ArrayTag.SHORT);
    public static IntegerType CHAR = new IntegerType("char", 2, false, 'C', ArrayTag.CHAR);
    public static IntegerType INT = new IntegerType("int", 4, 'I', ArrayTag.INT);
    public static IntegerType LONG = new IntegerType("long", 8, 'J', ArrayTag.LONG);

    // Private state

    private int size;
    private boolean signed;
    private int signatureTag;
    private int arrayTag;
    private int words;
}
