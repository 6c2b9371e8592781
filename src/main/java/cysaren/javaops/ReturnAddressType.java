/*
 * Defines a single primitive type for return addresses that takes one VM word and is sized and
 * allocated like a Java int.
 */
package cysaren.javaops;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaMachine;
import cysaren.metajava.JavaType;
import cysaren.metajava.PrimitiveType;

/**
 * Represents the return address type, allocated like an int.
 */
public final class ReturnAddressType extends PrimitiveType {

    private ReturnAddressType() {
        super("returnAddress");
    }

    /**
     * Shared instance; the private constructor makes this the only one created here.
     */
    public static ReturnAddressType TYPE = new ReturnAddressType();

    public int vmWords() {
        return 1;
    }

    public int getSize() {
        return JavaType.INT.getSize();
    }

    /**
     * The target must be a JavaMachine, or the cast throws.
     */
    public AllocationProxy getAllocationProxy(TargetMachine target) {
        return ((JavaMachine)target).getIntAllocationProxy();
    }

    /**
     * Both type tags throw, since this type is barred from signatures and arrays.
     */
    public int getSignatureTypeTag() {
        throw new InternalCompilerError("return addresses may not "
            + "appear in signatures");
    }

    public int getArrayTypeTag() {
        throw new InternalCompilerError("can't create arrays of return "
            + "addresses");
    }

}
