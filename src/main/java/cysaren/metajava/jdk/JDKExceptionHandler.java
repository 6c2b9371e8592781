/*
 * Holds one fixed entry of a method's exception table as built by JDKCode: the protected bytecode
 * range, the handler's start offset, and the resolved catch class along with its constant-pool
 * index.
 */
package cysaren.metajava.jdk;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;

final class JDKExceptionHandler implements ExceptionHandler
{
    // exception class
    private JDKMetaclass exception;
    /**
     * Constant-pool index of the catch class; when JDKCode builds the entry, 0 means catch-all and
     * exception is then java.lang.Throwable.
     */
    private int poolIndex;

    // instruction indicies
    private int startPC;
    private int endPC;
    private int handlerPC;

    // constructed by JDKCode
    JDKExceptionHandler(
        int startPC,
        int endPC,
        int handlerPC,
        JDKMetaclass exception,
        int poolIndex)
    {
        this.startPC = startPC;
        this.endPC = endPC;
        this.handlerPC = handlerPC;
        this.exception = exception;
        this.poolIndex = poolIndex;
    }

    public Metaclass getException(Metaclass definer)
    {
        return exception;
    }

    public int getExceptionIndex()
    {
        return poolIndex;
    }

    public boolean catchesAllExceptions()
    {
        // The check goes by class name, so an explicit catch of Throwable counts as catch-all just
        // like an index-0 entry.
        return exception.getName().equals("java.lang.Throwable");
    }

    public int getStartPC()
    {
        return startPC;
    }

    public int getEndPC()
    {
        return endPC;
    }

    public int getHandlerPC()
    {
        return handlerPC;
    }
}
