package cysaren.metajava.jdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

/**
 * Constructor metadata backed by a reflection Constructor.
 */
class JDKConstructor extends JDKMethod
{
    // The actual JDK constructor object
    private Constructor reflection;

    // Parameters
    private JavaType[] parameterTypes;

    // Exceptions
    private Metaclass[] exceptions;

    public JDKConstructor(JDKMetaclass definer, Constructor reflection)
    {
        // The slot is looked up natively after the reflection field is set.
        super(definer, 0);
        this.reflection = reflection;
        setSlot(getSlotInClass());
    }

    // Get the reflection
    protected Member getReflection()
    {
        return reflection;
    }

    private native int getSlotInClass();

    // Return type (always VOID)
    public JavaType getReturnType()
    {
        // Constructors return nothing, so the return type is void.
        return JavaType.VOID;
    }

    // We are a constructor.
    public boolean isConstructor()
    {
        return true;
    }

    // Name as defined in class
    public String getName()
    {
        // "<init>" is the JVM's name for every constructor.
        return "<init>";
    }

    public boolean isStaticInitializer()
    {
        return false;
    }

    // Parameter types cached on first access
    public JavaType[] getParameterTypes() throws MetaclassLoaderException
    {
        // Parameter types are resolved on first request and reused afterwards.
        if (parameterTypes == null)
        {
            parameterTypes = findTypes(reflection.getParameterTypes());
        }
        return parameterTypes;
    }

    // Exceptions
    Metaclass[] getExceptions() throws MetaclassLoaderException
    {
        if (exceptions == null)
        {
            // Declared exception types are resolved to metaclasses once and then cached.
            exceptions = findClasses(reflection.getExceptionTypes());
        }
        return exceptions;
    }

    // Constructors have no method table index
    protected int getJDKMethodTableIndex()
    {
        // Constructors are never dispatched virtually, so asking for a method table slot is an
        // internal error.
        throw new InternalCompilerError("getMethodTableIndex invoked on constructor " + this);
    }
}
