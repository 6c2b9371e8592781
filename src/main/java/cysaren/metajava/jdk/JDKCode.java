/*
 * Exposes one method's bytecode and exception table through native accessors, keyed by the
 * defining JDK metaclass and a slot number. The handler array is built on the first call to
 * getExceptionHandlers and cached for the object's lifetime. Each entry's catch class is resolved
 * through the definer's constant pool.
 */
package cysaren.metajava.jdk;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

// Code implementation suitable for JDK usage

class JDKCode extends Code
{
    private JDKMetaclass definer;
    private int slot;
    private JDKExceptionHandler[] handlers;

    JDKCode(JDKMetaclass definer, int slot)
    {
        this.definer = definer;
        this.slot = slot;
    }

    public Metaclass getDefiningClass()
    {
        return definer;
    }

    // native bytecode support
    public native int getMaxStack();

    public native int getMaxLocals();

    public native int getCodeLength();

    public native int getBytecodeI1(int pc);

    public native int getBytecodeU1(int pc);

    public ExceptionHandler[] getExceptionHandlers()
        throws MetaclassLoaderException
    {
        // A null field means the array has not been built yet; afterwards it holds either the
        // filled array or the shared empty array, so the native table is read only once per
        // instance.
        if (handlers == null)
        {
            int count = getHandlerCount();
            if (count != 0)
            {
                JDKExceptionHandler[] filled = new JDKExceptionHandler[count];
                for (int i = 0; i < count; i++)
                {
                    int classIndex = getHandlerExceptionClass(i);

                    // In the JVM exception table, catch index 0 marks a catch-all entry, such as
                    // one for a finally block, so it is given java.lang.Throwable and
                    // catchesAllExceptions returns true for it.
                    JavaType type =
                        (classIndex == 0)
                            ? definer.getJDKWorld().getThrowableClass()
                            : definer.getConstantClass(classIndex);

                    filled[i] =
                        new JDKExceptionHandler(
                            getHandlerStartPC(i),
                            getHandlerEndPC(i),
                            getHandlerTargetPC(i),
                            (JDKMetaclass) type,
                            classIndex);
                }
                handlers = filled;
            }
            else
            {
                // Every method without handlers shares this one empty array rather than allocating
                // its own.
                handlers = noHandlers;
            }
        }
        return handlers;
    }

    // exception handlers
    private native int getHandlerCount();

    private native int getHandlerStartPC(int handler);

    private native int getHandlerEndPC(int handler);

    private native int getHandlerTargetPC(int handler);

    private native int getHandlerExceptionClass(int handler);

    // default array value
    private static final JDKExceptionHandler[] noHandlers = new JDKExceptionHandler[0];
}
