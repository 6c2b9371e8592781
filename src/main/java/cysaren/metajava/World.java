package cysaren.metajava;

import java.io.Reader;

import cysaren.compiler.Type;

/**
 *
 * An implementation of <code>World</code> must provide metadata to the
 * compiler for a specific run of the compiler.
 */
public interface World
{
    /**
     * Load the metaclass for the given class name.  This is the central
     * entry point for driving metadata loading.
     *
     * @param className the class name to load, with package path elements
     */
    Metaclass loadClass(String className) throws MetaclassLoaderException;

    // returns the java.lang.Object class
    Metaclass getObjectClass();

    // returns the java.lang.Class class
    Metaclass getClassClass();

    // returns the java.lang.String class
    Metaclass getStringClass();

    // returns the java.lang.Throwable class
    Metaclass getThrowableClass();

    // returns the type of the non-checked exceptions
    Type getUncheckedExceptionType();

    // describes one field or array element
    JavaType readTypeDescriptor(Reader r, Metaclass referrer)
        throws MetaclassLoaderException;

    // describe a type from a string
    JavaType parseType(String s, Metaclass referrer)
        throws MetaclassLoaderException;

    // used for reading method arguments
    JavaType[] readParameters(Reader r, Metaclass referrer)
        throws MetaclassLoaderException;
}
