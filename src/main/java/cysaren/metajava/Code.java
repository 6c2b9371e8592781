package cysaren.metajava;

import java.io.PrintStream;

import cysaren.metajava.common.Printing;

/**
 * Represents the code of a {@link Method} method or
 * constructor.
 */
public abstract
class Code implements Opcode, QuickOpcode {
    /**
     * Returns the {@link Metaclass} in which this {@link Code} is declared.
     */
    public abstract Metaclass getDefiningClass();

    /**
     * Returns the maximum depth of the expression stack for this method.
     */
    public abstract int getMaxStack();

    /**
     * Returns the number of local variables declared in this method, 
     * including method arguments.
     */
    public abstract int getMaxLocals();

    /**
     * Returns the number of bytes of code in the method.
     */
    public abstract int getCodeLength();

    /**
     * Retrieves the 1-byte value at the specified pc in the bytecode.
     */
    public abstract int getBytecodeI1(int pc);
    /**
     * Masks off sign extension, so byte 0xFF reads as 255 here but as -1 from getBytecodeI1.
     */
    public int getBytecodeU1(int pc) { return getBytecodeI1(pc) & 0xff; }

    /**
     * Retrieves the 2-byte value at the specified pc in the bytecode.
     */
    public int getBytecodeI2(int pc) {
	// Big-endian, and only the high byte keeps its sign: bytes FF 10 give -240 here and 65296 from
	// getBytecodeU2.
	return (getBytecodeI1(pc) << 8)
	     | getBytecodeU1(pc + 1);
    }
    public int getBytecodeU2(int pc) { return getBytecodeI2(pc) & 0xffff; }

    /**
     * Retrieves the 4-byte value at the specified pc in the bytecode.
     */
    public int getBytecodeI4(int pc) {
	// Big-endian signed 32-bit read of bytes pc through pc+3; only the first byte is
	// sign-extended.
	return (getBytecodeI1(pc) <<  24)
	     | (getBytecodeU1(pc + 1) << 16)
	     | (getBytecodeU1(pc + 2) << 8)
	     | (getBytecodeU1(pc + 3));
    }

    /**
     * Returns the method's exception tables.
     */
    public abstract ExceptionHandler[] getExceptionHandlers()
	throws MetaclassLoaderException;

    public final void printTo(PrintStream out) {
	Printing.printCode(out, this, 0);
    }
}
