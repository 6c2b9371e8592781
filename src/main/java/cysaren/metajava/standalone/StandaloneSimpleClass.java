package cysaren.metajava.standalone;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.ReferenceType;

/**
 *  MetaClass representing a class (not an interface), in a classfile
 */
class StandaloneSimpleClass extends StandaloneMetaclass
{
    /**
     *  Constructor
     *
     *  @param      world the metaclass world
     *  @param      pool the constant pool
     *  @param      flags the access and property flags
     */
    StandaloneSimpleClass(StandaloneWorld world, ConstantPool pool, int flags) {
    	super(world, pool, flags);
    }


    /**
     *  Test whether this is an interface class
     *
     *  @return false for SimpleClass
     */
    public boolean isInterface() {
    	return false;
    }

    /**
     *  Test whether this is java.lang.Object
     *
     *  @return true is this is java.lang.Object
     */
    public boolean isJavaLangObject() {
    	// Among classes, only java.lang.Object has no superclass.
    	return superclass == null;
    }

    /**
     *  Test if type is a supertype of this type
     *
     *  @param      sub the potential subtype
     *  @return whether sub is a subtype of this type
     *
     *  @exception  InternalCompilerError if an error occurred, such as this 
     *              a type for which the subtype is undefined (e.g. a primitive type)
     */
    public boolean isSupertype(Type sub) {
    	// Checks the inherited test first, then handles Object as a special case, then walks the
    	// superclass chain of sub.
    	if (super.isSupertype(sub)) return true;

    	// if "this" == java.lang.Object, all object types are subtypes
    	if (isJavaLangObject()) {
    	    // Object is a supertype of every reference type, not only of metaclasses.
    	    return sub instanceof ReferenceType;
    	}

    	// test if sub class is a subtype
    	if (sub instanceof Metaclass) {
    	    // Walks up from sub through superclasses until this class is found or the chain ends
    	    // at null. Interfaces of sub are not followed.
    	    for (Metaclass c = (Metaclass) sub;;) {
        		if (c == this) return true;

        		try {
        		    c = c.getSuperclass();
        		} catch (MetaclassLoaderException e) {
        		    // A failure to load a superclass is not recoverable here, so it becomes an
        		    // internal error.
        		    throw new InternalCompilerError("superclass(" + c + "): " + e);
        		}

        		if (c == null) {
        		    break;
        		}
    	    }
    	}
    	return false;
    }
}
