package cysaren.metajava;

/**
 * Represents an exception handler of a method's code.
 */
public
interface ExceptionHandler  {
    /**
     * Returns the java.lang.Throwable subclass that this
     * ExceptionHandler will catch.
     */
    public Metaclass /* extends Throwable */ getException(Metaclass throwable)
	throws MetaclassLoaderException;

    /**
     * Returns an unresolved index into the class file's constant pool.
     */
    public int getExceptionIndex();

    /**
     * Returns true if this is a catch-all exception handler (usually used
     * for finally clauses)
     */
    public boolean catchesAllExceptions();

    /**
     * Returns the index into the bytecode of the first
     * opcode that is protected by this ExceptionHandler.
     */
    public int getStartPC();

    /**
     * Returns the last index into the bytecode protected 
     * by this ExceptionHandler.  Note that the last protected
     * opcode is actually at <code>getEndPC()-(length of the opcode)</code>.
     */
    public int getEndPC();

    /**
     * Return the index into the bytecode where the exception handler
     * begins
     */
    public int getHandlerPC();
}
