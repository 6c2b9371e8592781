/*
 * Holds one exception-table entry of a method, read from a class file as four unsigned 16-bit
 * values in this order: start PC, end PC, handler PC, then the catch-type constant pool index. The
 * caught class is resolved only when getException is first called, and the result is cached. An
 * index of zero marks a catch-all entry, which resolves to java.lang.Throwable through the
 * defining class's world.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

final class StandaloneExceptionHandler implements ExceptionHandler {

    private static final String defaultException = "java.lang.Throwable";

    private Metaclass  exception;
    private int        exceptionIndex;
    private int        startPC;
    private int        endPC;
    private int        handlerPC;


    StandaloneExceptionHandler (DataInput stream)
    throws MetaclassLoaderException, IOException {
        startPC = stream.readUnsignedShort();
        endPC = stream.readUnsignedShort();
        handlerPC = stream.readUnsignedShort();
        exceptionIndex = stream.readUnsignedShort();
	}

    public int getExceptionIndex() {
        return exceptionIndex;
    }

    public Metaclass getException(Metaclass definer)
    throws MetaclassLoaderException {
	    // The cache is filled once, so later calls return the same Metaclass even if a different
	    // definer is passed.
	    if (exception == null)
	        exception = (exceptionIndex == 0) ?
	                    definer.getWorld().loadClass(defaultException) :
	                    (Metaclass) definer.getConstantClass(exceptionIndex);
		return exception;
	}

    public boolean catchesAllExceptions() {
        return exceptionIndex == 0;
    }

	public int getStartPC() {
		return startPC;
	}

	public int getEndPC() {
		return endPC;
	}

	public int getHandlerPC() {
		return handlerPC;
	}

}
