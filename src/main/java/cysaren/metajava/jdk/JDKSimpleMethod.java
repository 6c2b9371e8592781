/*
 * Specializes JDKMethod for a method held as a java.lang.reflect.Method: parameter, return and
 * exception types come from the reflection object through the inherited findType helpers rather
 * than from parsing the signature, while the name and access bits still use the inherited native
 * accessors.
 */
package cysaren.metajava.jdk;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

/**
  * Method backed by a <code>java.lang.reflect.Method</code> object.
 **/

class JDKSimpleMethod extends JDKMethod {

    private Method reflection;
    private JavaType[] parameterTypes;
    private Metaclass[] exceptions;

    public JDKSimpleMethod(JDKMetaclass definer, Method reflection) {
	// Slot 0 is a placeholder; the real slot replaces it from getSlotInClass once the reflection
	// object has been stored.
	super(definer, 0);
	this.reflection = reflection;
	setSlot(getSlotInClass());
    }

    /**
      * Returns the java.lang.reflect.Method object.
     **/

    protected Member getReflection() {
	return reflection;
    }

    private native int getSlotInClass();
    protected native int getJDKMethodTableIndex();
    
    public JavaType getReturnType()
    throws MetaclassLoaderException {
	// Unlike parameter and exception types, the return type is not cached and is resolved again on
	// every call.
	return findType(reflection.getReturnType());
    }

    /**
      * Tests whether this JDKMethod is a constructor. Always returns false.
     **/

    public boolean isConstructor() {
	return false;
    }

    /**
      * Tests whether this JDKMethod is a static initializer.
     **/

    public boolean isStaticInitializer() {
	return getName().equals("<clinit>");
    }

    public JavaType[] getParameterTypes()
    throws MetaclassLoaderException {
	if (parameterTypes == null) {
	    parameterTypes = findTypes(reflection.getParameterTypes());
	}
	return parameterTypes;
    }

    Metaclass[] getExceptions()
    throws MetaclassLoaderException {
	if (exceptions == null) {
	    exceptions = findClasses(reflection.getExceptionTypes());
	}
	return exceptions;
    }

}
