package cysaren.metajava;

import cysaren.compiler.Type;

/**
 * Metadata for one method or constructor. The type getters can load more classes, so they may
 * throw MetaclassLoaderException.
 */
public interface Method extends Member
{

    // the method signature which identifies this method
    String getSignature() throws MetaclassLoaderException;

    // the return type of the method
    JavaType getReturnType() throws MetaclassLoaderException;

    // the parameter types of the method
    JavaType[] getParameterTypes() throws MetaclassLoaderException;

    // the exception thrown by this method
    Type getExceptionType() throws MetaclassLoaderException;

    // the code of this method (if any)
    Code getCode();

    // tests method for compatiblity with argument
    boolean compatible(Method m);

    // test method for being a static initializer
    boolean isStaticInitializer();

    // test method for constructor-ness
    boolean isConstructor();

    /**
     * Constructors have no method table entry. JDKConstructor throws if asked for one.
     */
    int getMethodTableIndex();

    int getMethodEntryIndex();
}
