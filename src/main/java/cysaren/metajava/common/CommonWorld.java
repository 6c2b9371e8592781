/*
 * Supplies the shared parts of a World: cached metaclasses for the core library classes, loaded on
 * first use, and a recursive-descent reader for JVM type descriptors and parameter lists.
 * Subclasses supply only loadClass, which the core getters call directly and which class
 * descriptors reach through the referrer's findClass. Both parseType and readParameters are built
 * on readTypeDescriptor, which consumes one descriptor per call from a shared Reader, so
 * successive calls walk a signature from left to right. Class names are checked character by
 * character and turned from slash form into dotted form.
 */
package cysaren.metajava.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Signature;
import cysaren.metajava.World;
import cysaren.util.Vector;

/**
 * A common implementation of <code>World</code> that implements most
 * shared behaviors.
 *
 * @see cysaren.metajava.World
 */
public abstract class CommonWorld implements World, Signature
{
    /**
     * Each core class stays null until its getter first runs, then holds the loaded metaclass for
     * all later calls.
     */
    private Metaclass objectClass;
    private Metaclass classClass;
    private Metaclass stringClass;
    private Metaclass throwableClass;

    /**
     * The union of java.lang.Error and java.lang.RuntimeException, built on first use by
     * getUncheckedExceptionType.
     */
    private Type uncheckedType;

    // read until we've reached this
    private static final int EOF = -1;

    /**
     * Loads and prints each named class in turn; a failed load prints the name with its exception,
     * and the loop goes on to the next name.
     */
    public void runMain(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            try
            {
                Metaclass metaclass = loadClass(args[i]);
                metaclass.printTo(System.out);
            }
            catch (MetaclassLoaderException e)
            {
                System.out.println(args[i] + ": " + e);
            }
        }
    }

    // repeated use common methods

    private Metaclass loadRequiredClass(String name)
    {
        try
        {
            return loadClass(name);
        }
        catch (MetaclassLoaderException e)
        {
            // A missing core class is treated as a compiler bug, so the checked loader exception
            // becomes an unchecked error and the getters below need no throws clause.
            throw new InternalCompilerError(name + ": unable to load required class (" + e + ")");
        }
    }

    public Metaclass getObjectClass()
    {
        if (objectClass == null)
        {
            objectClass = loadRequiredClass("java.lang.Object");
        }
        return objectClass;
    }

    public Metaclass getClassClass()
    {
        if (classClass == null)
        {
            classClass = loadRequiredClass("java.lang.Class");
        }
        return classClass;
    }

    public Metaclass getStringClass()
    {
        if (stringClass == null)
        {
            stringClass = loadRequiredClass("java.lang.String");
        }
        return stringClass;
    }

    public Metaclass getThrowableClass()
    {
        if (throwableClass == null)
        {
            throwableClass = loadRequiredClass("java.lang.Throwable");
        }
        return throwableClass;
    }

    public Type getUncheckedExceptionType()
    {
        if (uncheckedType == null)
        {
            // Both classes load on first call, and the resulting union is cached so later calls
            // build nothing.
            uncheckedType = loadRequiredClass("java.lang.Error").union(loadRequiredClass("java.lang.RuntimeException"));
        }
        return uncheckedType;
    }

    /**
     * Consumes exactly one descriptor. At end of input or at ')', it returns null instead of
     * failing, and readParameters relies on that to find the end of a parameter list. Example:
     * "[[I" recurses twice, reads INT, then wraps it into int[] and int[][].
     */
    public JavaType readTypeDescriptor(Reader reader, Metaclass referrer)
        throws MetaclassLoaderException
    {
        try
        {
            int c = reader.read();
            switch (c)
            {
                case EOF:
                case END_METHOD:
                    return null;

                case BYTE:
                    return JavaType.BYTE;
                case CHAR:
                    return JavaType.CHAR;
                case DOUBLE:
                    return JavaType.DOUBLE;
                case FLOAT:
                    return JavaType.FLOAT;
                case INT:
                    return JavaType.INT;
                case LONG:
                    return JavaType.LONG;
                case SHORT:
                    return JavaType.SHORT;
                case BOOLEAN:
                    return JavaType.BOOLEAN;
                case VOID:
                    return JavaType.VOID;

                case BEGIN_CLASS:
                    // The name is resolved through the referrer, so the class is looked up in the
                    // context of the class whose signature is being read; readClassName consumes
                    // through the ';'.
                    return referrer.findClass(readClassName(reader));

                case ARRAY:
                    JavaType component = readTypeDescriptor(reader, referrer);
                    // Null here means '[' was followed by ')' or by end of input, as in "([)V".
                    if (component == null)
                    {
                        throw new MetaclassFormatException("missing array element type");
                    }
                    return component.getArrayType();

                default:
                    throw new MetaclassFormatException("illegal signature tag: '" + (char) c + '\'');
            }
        }
        catch (IOException e)
        {
            // I/O failures from the Reader are rewrapped so callers only handle loader exceptions.
            throw new MetaclassLoaderException("unexpected exception: " + e);
        }
    }

    /**
     * Returns the dotted name and leaves the reader just past ';'. Example: "java/lang/String;"
     * gives "java.lang.String"; "java//X;" fails with empty package name, and "java/;" fails with
     * empty class name.
     */
    private String readClassName(Reader r)
        throws MetaclassLoaderException, IOException
    {
        StringBuffer buffer = new StringBuffer();
        // True at the start of the name and right after each '/', which means the next character
        // begins a new segment.
        boolean start = true;
        for (int nextchar; ; )
        {
            nextchar = r.read();
            if (nextchar == EOF)
            {
                throw new MetaclassFormatException("unterminated class name");
            }

            char c = (char) nextchar;

            if (c == END_CLASS)
            {
                if (start)
                {
                    throw new MetaclassFormatException("empty class name");
                }
                return buffer.toString();
            }

            // A segment may not begin with a digit, because isJavaIdentifierStart rejects digits,
            // while later characters only need isJavaIdentifierPart.
            if (start ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c))
            {
                buffer.append(c);
                start = false;
                continue;
            }
            if (c == PACKAGE_SEPARATOR)
            {
                if (start)
                {
                    throw new MetaclassFormatException("empty package name");
                }
                start = true;
                buffer.append('.');
                continue;
            }

            throw new MetaclassFormatException("illegal character '" + c + "' in class name");
        }
    }

    // Parse a signature to return the underlying JavaType.
    public JavaType parseType(String s, Metaclass referrer)
        throws MetaclassLoaderException
    {
        // The whole string must be exactly one descriptor. ")" fails because the reader returns
        // null, and "II" fails because a second character is left after the first type.
        Reader r = new StringReader(s);
        try
        {
            JavaType t = readTypeDescriptor(r, referrer);

            if (r.read() != EOF || t == null)
            {
                throw new MetaclassFormatException("invalid type string: " + s);
            }

            return t;
        }
        catch (IOException e)
        {
            throw new MetaclassFormatException("unexpected exception: " + e);
        }
    }

    // Read parameter types from a method signature.
    public JavaType[] readParameters(Reader reader, Metaclass referrer)
        throws MetaclassLoaderException
    {
        try
        {
            // The opening '(' is consumed here so that the loop below starts at the first
            // parameter descriptor.
            int c = reader.read();
            if (c != BEGIN_METHOD)
            {
                throw new MetaclassFormatException("bad method signature start: '" + (char) c + "'");
            }
        }
        catch (IOException e)
        {
            throw new MetaclassLoaderException("unexpected exception: " + e);
        }

        Vector types = new Vector();
        JavaType type;

        // Stops at ')' or at end of input and leaves the return type unread. Example: "(I[J)V"
        // yields INT and long[], with the reader left at 'V'.
        while ((type = readTypeDescriptor(reader, referrer)) != null)
        {
            types.add(type);
        }

        // A method with no parameters gets a zero-length array.
        JavaType[] parameters = new JavaType[types.size()];
        types.copyInto(parameters);

        return parameters;
    }

    // This remains for subclasses to implement.
    public abstract Metaclass loadClass(String className)
        throws MetaclassLoaderException;
}
