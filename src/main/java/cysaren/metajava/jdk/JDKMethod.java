/*
 * Represents one declared method of a JDKMetaclass, identified by its slot in the defining class,
 * and answers queries through native accessors keyed on that slot. Name, signature, parameter and
 * return types, exceptions and the code object are computed on first request and kept in fields.
 * Types are resolved through the defining class's JDKWorld, here by parsing the signature string
 * and, in subclasses, from Class objects via findType.
 */
package cysaren.metajava.jdk;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.common.Printing;

class JDKMethod extends JDKMember implements Method {

    /**
      * Method slot in the defining class.
    **/

    private int slot;
    /**
     * Lazily filled caches, where null means not yet computed; in this class returnType and
     * parameterTypes are assigned together, only by parseSignature.
     */
    private String name;
    private String signature;
    private JavaType returnType;
    private JavaType parameterTypes[];
    private Metaclass exceptions[];
    private Code code;
    private Type exceptionType;

    /**
     * The slot indexes the defining class's declared methods; JDKSimpleMethod passes a placeholder
     * and replaces it through setSlot.
     */
    JDKMethod(JDKMetaclass definer, int slot) {
	super(definer);
	this.slot = slot;
    }

    public final int getMethodEntryIndex() {
	return slot;
    }

    void setSlot(int slot) {
	this.slot = slot;
    }

    /**
      * The world's types of reflection classes, for the subclasses backed by reflection.
     **/

    JavaType findType(Class type)
    throws MetaclassLoaderException {
	return definer.getJDKWorld().findType(type);
    }

    JavaType[] findTypes(Class[] types)
    throws MetaclassLoaderException {
	JavaType[] result = new JavaType[types.length];
	for (int i = 0; i < types.length; i++) {
	    result[i] = findType(types[i]);
	}
	return result;
    }

    Metaclass[] findClasses(Class[] classes)
    throws MetaclassLoaderException {
	Metaclass[] result = new Metaclass[classes.length];
	for (int i = 0; i < classes.length; i++) {
	    result[i] = (Metaclass)findType(classes[i]);
	}
	return result;
    }

    int getAccessBits() {
	return getNativeAccessBits();
    }

    public String getName() {
	if (name == null) {
	    name = getNativeName();
	}
	return name;
    }

    public boolean isConstructor() {
	return getName().equals("<init>");
    }

    /**
     * JDKMetaclass leaves a static initializer's slot null and never builds a JDKMethod for it, so
     * this class answers false.
     */
    public boolean isStaticInitializer() {
	return false;
    }

    public String getSignature() {
	if (signature == null) {
	    signature = getNativeSignature();
	}
	return signature;
    }

    public JavaType getReturnType()
    throws MetaclassLoaderException {
	if (returnType == null) {
	    parseSignature();
	}
	return returnType;
    }

    public JavaType[] getParameterTypes()
    throws MetaclassLoaderException {
	if (parameterTypes == null) {
	    parseSignature();
	}
	return parameterTypes;
    }

    private void parseSignature()
    throws MetaclassLoaderException {
	JDKMember.assert_(returnType == null);
	JDKMember.assert_(parameterTypes == null);

	// One reader walks the whole signature: readParameters consumes the parameter part and
	// readTypeDescriptor continues from where it stopped, so for (ILjava/lang/String;)V the result
	// is V with nothing left unread.
	Reader reader = new StringReader(getSignature());
	JDKWorld world = definer.getJDKWorld();
	JavaType[] parameters = world.readParameters(reader, definer);
	JavaType result = world.readTypeDescriptor(reader, definer);
	try {
	    // Trailing characters or a missing return type mark the signature malformed; because the
	    // caches are set only after this check, a failed parse leaves them null and the next call
	    // parses again.
	    if (reader.read() != -1 || result == null) {
		throw new MetaclassFormatException(
		    "invalid method signature: " + getSignature());
	    }
	} catch (IOException e) {
	    throw new MetaclassLoaderException("unexpected exception: " + e);
	}

	parameterTypes = parameters;
	returnType = result;
    }

    Metaclass[] getExceptions()
    throws MetaclassLoaderException {
	if (exceptions == null) {
	    // Exception classes are resolved in order, a null from the native lookup is reported as a
	    // load failure, and the cache is set only once every entry has resolved.
	    JDKMetaclass[] e = new JDKMetaclass[getNativeExceptionCount()];
	    JDKWorld world = (JDKWorld)getWorld();
	    for (int i = 0; i < e.length; i++) {
		Class exception = getNativeException(i);
		if (exception == null) {
		    throw new MetaclassLoaderException(this +
			": could not resolve exception " + i);
		}
		e[i] = (JDKMetaclass)world.findType(exception);
	    }
	    exceptions = e;
	}
	return exceptions;
    }

    /**
      * Name of this method with its parameter types.
      * Form: <code><var>name</var>(<var>type</var>,<var>type</var>)</code>
     **/

    public String getUniqueName()
    throws MetaclassLoaderException {
	StringBuffer buffer = new StringBuffer(getName());
	buffer.append('(');
	JavaType params[] = getParameterTypes();
	for (int i = 0; i < params.length; i++) {
	    if (i > 0) {
		buffer.append(',');
	    }
	    buffer.append(params[i]);
	}
	buffer.append(')');
	return buffer.toString();
    }

    public String toString() {
	try {
	    return getUniqueName();
	} catch (MetaclassLoaderException e) {
	    return getName();
	}
    }

    /**
     * For exceptions A, B and C the result is A.union(B).union(C); with none declared null is
     * returned and nothing is cached, so the list is fetched again on each call.
     */
    public Type getExceptionType()
    throws MetaclassLoaderException {
	if (exceptionType == null) {
	    Metaclass exceptions[] = getExceptions();
	    if (exceptions.length == 0) {
		return null;
	    }
	    Type t = exceptions[0];
	    for (int i = 1; i < exceptions.length; i++) {
		t = t.union(exceptions[i]);
	    }
	    exceptionType = t;
	}
	return exceptionType;
    }

    public Code getCode() {
	// Native and abstract methods get no Code object, so for them this returns null.
	if (code == null && !isNative() && !isAbstract()) {
	    code = new JDKCode(definer, slot);
	}
	return code;
    }

    /**
     * Requires both to be JDKMethods with equal names and equally long parameter lists whose types
     * are the same objects; defining class and return type are not compared, and a type that fails
     * to load yields false.
     */
    public boolean compatible(Method method) {
	if (!(method instanceof JDKMethod)) {
	    return false;
	}
	if (!getName().equals(((JDKMethod)method).getName())) {
	    return false;
	}

	// Same name; parameter types must also match.

	try {
	    JavaType t1[] = getParameterTypes();
	    JavaType t2[] = method.getParameterTypes();
	    if (t1.length != t2.length) {
		return false;
	    }

	    for (int i = 0; i < t1.length; i++) {
		if (t1[i] != t2[i]) {
		    return false;
		}
	    }

	    return true;
	} catch (MetaclassLoaderException e) {
	    return false;
	}
    }

    /**
     * Static, constructor and private methods are refused before the native lookup, and a negative
     * native index is treated as an internal error.
     */
    public int getMethodTableIndex() {
	if (isStatic()) {
	    throw new InternalCompilerError(
		"getMethodTableIndex invoked on static method " + this);
	}

	if (isConstructor()) {
	    throw new InternalCompilerError(
		"getMethodTableIndex invoked on constructor " + this);
	}

	if (isPrivate()) {
	    throw new InternalCompilerError(
		"getMethodTableIndex invoked on private method " + this);
	}

	int index = getNativeMethodTableIndex();
	if (index < 0) {
	    throw new InternalCompilerError(
		"invalid method table index " + index + " on method " + this);
	}

	return index;
    }

    public void printTo(PrintStream out) {
	Printing.printMethod(out, this, 0);
    }

    private native java.lang.String getNativeName();

    private native java.lang.String getNativeSignature();

    private native int getNativeAccessBits();

    private native int getNativeExceptionCount();

    private native Class getNativeException(int i);

    private native int getNativeMethodTableIndex();

    native boolean descriptorMatches(String descriptor);

}
