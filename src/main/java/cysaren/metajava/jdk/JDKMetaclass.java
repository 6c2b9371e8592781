package cysaren.metajava.jdk;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;
import cysaren.metajava.World;

/**
  * Concrete implementation of {@link Metaclass} for platforms with
  * JDK-compatible runtime systems.
**/

public final class JDKMetaclass extends Metaclass {

    /**
      * The index of the static initializer, or -1 if the type has none.
    **/

    private int staticInitializerIndex = -1;
    
    /**
      * Reflection object.
    **/

    final Class reflection;
    
    /**
      * Arrays representing this class' members.
    **/

    private final JDKField fields[];
    private final JDKMethod methods[];

    /**
      * Superclass.
    **/

    private JDKMetaclass superclass;

    /**
      * Array of superinterfaces. Because interfaces are resolved on demand,
      * this array is initially <code>null</code>.
    **/

    private Metaclass interfaces[];

    /**
      * Name of source file containing this class, or <code>null</code>
      * if the implementation does not have access to that information.
    **/

    private String sourceFile;

    /**
      * Name of the class in internal form.
    **/

    private String internalName;

    /**
      * Initialize a new instance for the given host JDK Class.
    **/

    JDKMetaclass(Class reflection)
    throws MetaclassLoaderException {

	// The reflection field is assigned first because the lookups below, and any world lookup that
	// reaches back into this object, go through it.
	this.reflection = reflection;

	//
	// Find superclass
	//

	Class superReflection = reflection.getSuperclass();

	// Class.getSuperclass returns null for java.lang.Object and for interfaces, so both end up
	// with no superclass here.
	if (superReflection == null) {
	    superclass = null;
	} else {
	    // The superclass is resolved eagerly, so building a metaclass also builds its whole
	    // superclass chain through the system world.
	    superclass = findMetaclass(superReflection);
	}

	//
	// Create member objects for fields.
	//

	fields = new JDKField[getDeclaredFieldCount()];

	// Every declared field gets a member object, and its array index is its native slot number.
	for (int i = 0; i < fields.length; i++) {
	    fields[i] = new JDKField(this, i);
	}

	//
	// Create member objects for methods. The static initializer
	// gets no member object; only its slot is remembered.
	//

	methods = new JDKMethod[getDeclaredMethodCount()];

	// At most one slot may be a static initializer. That slot stays null, so every lookup over
	// methods must skip null entries.
	for (int i = 0; i < methods.length; i++) {
	    if (isStaticInitializer(i)) {
		methods[i] = null;
		// A second static initializer is refused rather than overwriting the remembered slot.
		if (staticInitializerIndex >= 0) {
		    throw new MetaclassLoaderException(
			reflection.getName() + ": " +
			"static initializers found at " +
			staticInitializerIndex + " and " + i);
		}
		staticInitializerIndex = i;
	    } else {
		methods[i] = new JDKMethod(this, i);
	    }
	}
    }

    public Class getReflection() {
	return reflection;
    }

    final JDKWorld getJDKWorld() {
	// Every instance belongs to the single system world.
	return JDKWorld.SYSTEM_WORLD;
    }

    public final World getWorld() {
	return (World)getJDKWorld();
    }

    /**
      * Find the JDKMetaclass for an arbitrary reflection.
      * Equivalent to <code>(JDKMetaclass)JDKWorld.SYSTEM_WORLD.findType(clazz)</code>
    **/

    private JDKMetaclass findMetaclass(Class clazz)
    throws MetaclassLoaderException {
	return (JDKMetaclass)getJDKWorld().findType(clazz);
    }

    /**
      * Find the Metaclass for an arbitrary name
    **/

    public Metaclass findClass(String name)
    throws MetaclassLoaderException {
	// The native lookup takes slash-separated names, so "java.lang.String" is passed as
	// "java/lang/String".
	Class clazz = findClassFromClass(name.replace('.', '/'));
	// This never returns null; an unknown name is reported as a loader exception.
	if (clazz == null) {
	    throw new MetaclassLoaderException(name + ": not found");
	}
	return findMetaclass(clazz);
    }

    /**
      * Get type for the superclass. Returns <code>null</code> if
      * <code>this</code> represents <code>java.lang.Object</code>
      * or an interface.
    **/

    public Metaclass getSuperclass() {
	return superclass;
    }

    public boolean isJavaLangObject() {
	// The interface check is needed because interfaces also report no superclass.
	return getSuperclass() == null && !isInterface();
    }

    public String toString() {
	return getName();
    }

    /**
      * Forward to {@link Class#getName}.
    **/
    
    public String getName() {
	return reflection.getName();
    }

    public boolean isInterface() {
	return reflection.isInterface();
    }

    /**
      * Get number of superinterfaces.
    **/

    public int getInterfaceCount() {
	return getNativeInterfaceCount();
    }

    /**
      * Get an interface. All superinterfaces are resolved on the
      * first call.
    **/

    public Metaclass getInterface(int n)
    throws MetaclassLoaderException {

	// The whole interface array is built on the first call. Later calls, for any n, only index
	// into it.
	if (interfaces == null) {
	    interfaces = new Metaclass[getInterfaceCount()];

	    for (int i = 0; i < interfaces.length; i++) {
		Class iface = getNativeInterface(i);
		CompilerObject.assert_(iface != null);
		interfaces[i] = findMetaclass(iface);
	    }
	}

	// An n outside 0 to getInterfaceCount()-1 raises ArrayIndexOutOfBoundsException.
	return interfaces[n];
    }

    int getAccessBits() {
	return reflection.getModifiers();
    }

    public boolean isFinal() {
	return Modifier.isFinal(getAccessBits());
    }

    public boolean isAbstract() {
	return Modifier.isAbstract(getAccessBits());
    }

    public boolean isPublic() {
	return Modifier.isPublic(getAccessBits());
    }

    public boolean usesInvokeSuper() {
	// In class access flags, the bit that Modifier reads as synchronized is the class-file bit for
	// superclass method invocation.
	return Modifier.isSynchronized(getAccessBits());
    }

    public boolean inSameClassLoaderAs(Metaclass other) {
	// Class loaders can only be compared between JDK metaclasses. Mixing implementations is an
	// internal error, not a false result.
	if (!(other instanceof JDKMetaclass)) {
	    throw new InternalCompilerError(
		"ClassLoader query crosses metajava implementations");
	} else {
	    // Two bootstrap classes both report a null loader, so they count as the same loader.
	    return reflection.getClassLoader() ==
		   ((JDKMetaclass)other).reflection.getClassLoader();
	}
    }

    public String getSourceFile() {
	// If the native lookup yields null, nothing is cached and the lookup repeats on every call.
	if (sourceFile == null) {
	    sourceFile = getNativeSourceFile();
	}
	return sourceFile;
    }

    public boolean isSupertype(Type type) {
	if (super.isSupertype(type)) {
	   return true;
	}

	// Between two JDK metaclasses, the runtime's own superclass relation decides.
	if (type instanceof JDKMetaclass) {
	    return isNativeSuperclass((JDKMetaclass)type);    
	} else if (isJavaLangObject()) {
	    // java.lang.Object: supertype of every reference type
	    return JavaType.isReference(type);
	} else {
	    return false;
	}
    }

    /**
      * Get the class name in internal form, computed on first use.
    **/

    public String getInternalClassName() {
	if (internalName == null) {
	    // The value is computed once, for example "java.lang.String" becomes "java/lang/String".
	    internalName = getName().replace('.', '/');
	}
	return internalName;
    }

    /**
      * Enumerate the fields.
    **/

    public Enumeration enumerateFields()
    throws MetaclassLoaderException {
	// Each call returns an independent cursor over the declared fields, in slot order.
	return new Enumeration() {
	    int n;
	    public boolean hasMoreElements() {
		return n < fields.length;
	    }
	    public Object nextElement() {
		if (n < fields.length) {
		    return fields[n++];
		} else {
		    // Past the end, this follows the Enumeration contract instead of returning null.
		    throw new NoSuchElementException();
		}
	    }
	};
    }

    /**
      * Find a field by name among the fields declared in this class.
    **/

    public Field getField(String name)
    throws MetaclassLoaderException {

	int n = getDeclaredFieldCount();

	// The scan is linear and only covers fields declared here, not inherited ones. The first name
	// match wins.
	for (int i = 0; i < n; i++) {
	    JDKField field = fields[i];
	    if (field.getName().equals(name))
		return field;
	}

	// This never returns null; a missing field is a loader exception.
	throw new MetaclassLoaderException("can't find field: " + this + "." + name);
    }

    /**
      * Find a field by name and type. Because the implementation does
      * not sort fields, this method is not any more efficient than
      * {@link #getField(String)}.
    **/

    public Field getField(String name, JavaType type)
    throws MetaclassLoaderException {
	Field field = getField(name);
	// Types are compared by identity, which relies on the world handing out one JavaType object
	// per type. Only the first field with this name is checked.
	if (field.getType() != type) {
	    throw new MetaclassLoaderException(
		this + "." + field + " has type " + field.getType() +
		", expected " + type);
	}
	return field;
    }

    /**
      * Resolve a method by its slot. Access to the static initializer's
      * slot is refused.
    **/

    public Method getMethod(int slot)
    throws MetaclassLoaderException {

	// A null slot is either the static initializer, which is a recoverable loader error, or a slot
	// that was never filled, which is an internal error.
	if (methods[slot] == null) {
	    if (isStaticInitializer(slot)) {
		throw new MetaclassLoaderException(
		    "" + this + ": access to static initializer in slot " +
		    slot + " is disabled in metajava.jdk");
	    } else {
		throw new InternalCompilerError(
		    "" + this + ": bad method slot " + slot);
	    }
	}
	// A slot outside the array raises ArrayIndexOutOfBoundsException before this point.
	return methods[slot];
    }

    /**
      * Enumerate the methods. Does not include static initializers.
    **/

    public Enumeration enumerateMethods()
    throws MetaclassLoaderException {
        return new Enumeration() {
	    int index;
	    {
		// Start top of list. If the static initializer is first,
		// skip over it.
		index = staticInitializerIndex == 0 ? 1 : 0;
	    }
            public boolean hasMoreElements() {
                return index < methods.length;
            }
            public Object nextElement() {
		try {
		    JDKMethod result = (JDKMethod)getMethod(index++);
		    // Example: with three slots and the static initializer at 1, this returns slot 0,
		    // jumps index to 2, returns slot 2, then stops at 3.
		    if (index == staticInitializerIndex) {
			// The static initializer has no method object,
			// so skip its slot.
			index++;
		    }
		    return result;
		} catch (MetaclassLoaderException e) {
		    // Unexpected.
		    throw new InternalCompilerError(e.toString());
		}
            }
        };
    }

    /**
      * Returns <code>true</code> if a defering class loader must
      * load this class completely before accessing any fields
      * or methods.
    **/
    
    public boolean requiresDeferredResolution()
    throws MetaclassLoaderException {
	// Deferred loading is needed exactly when a static initializer slot was found during
	// construction.
	return staticInitializerIndex >= 0;
    }

    /**
      * Find a method by name.
    **/

    public Method getMethod(String name)
    throws MetaclassLoaderException {
	JDKMethod result = null;

	for (int i = 0; i < methods.length; i++) {
	    JDKMethod method = methods[i];
	    // Null entries are the static initializer's slot.
	    if (method == null) {
		continue;
	    }
	    if (method.getName().equals(name)) {
		// Overloads make a bare name ambiguous. Two methods with the same name raise an exception
		// instead of picking one.
		if (result == null) {
		    result = method;
		} else {
		    throw new MetaclassLoaderException(
			"ambiguous method: " + this + "." + name + ": " +
			result.getSignature() + " and " +
			method.getSignature());
		}
	    }
	}

	if (result == null) {
	    throw new MetaclassLoaderException("can't find method: " + this + "." + name);
	} else {
	    return result;
	}
    }

    /**
      * Find a method by name and signature. Potentially more
      * efficient than searching by name and narrowing the result.
    **/

    public Method getMethod(String name, String descriptor)
    throws MetaclassLoaderException {
	// The first slot whose name and descriptor both match is returned. No ambiguity check is
	// needed, since the descriptor separates overloads.
	for (int i = 0; i < methods.length; i++) {
	    JDKMethod method = methods[i];
	    if (method == null) {
		continue;
	    }
	    if (method.getName().equals(name) &&
		method.descriptorMatches(descriptor)) {
		return method;
	    }
	}
	throw new MetaclassLoaderException(
	    "can't find method: " + name + descriptor);
    }

    public Method matchMethod(Method method2)
    throws MetaclassLoaderException {
	// This returns null for methods from another implementation or when the native match finds no
	// slot.
	if (method2 instanceof JDKMethod) {
	    int index = matchJDKMethod((JDKMethod)method2);
	    if (index >= 0) {
		// The native index is used directly as a slot in this class's methods array.
		return methods[index];
	    }
	}
	return null;
    }

    public boolean implementsInterface(Metaclass type) {
	throw new Error("unimplemented");
    }

    public boolean isTrustedSystemClass() {
	// A bootstrap class reports a null loader. Both this and the inherited check must hold.
	return reflection.getClassLoader() == null &&
	       super.isTrustedSystemClass();
    }

    /*------------------------------------------------------------------------
     * Native methods
     *----------------------------------------------------------------------*/

    private native Class findClassFromClass(String name);

    /**
      * Get number of implemented/extended interfaces.
    **/

    private final native int getNativeInterfaceCount();

    /**
      * Get i'th interface.
    **/

    private final native Class getNativeInterface(int i);

    private native int getDeclaredFieldCount();

    private native int getDeclaredMethodCount();

    private native String getNativeSourceFile();

    public native boolean isStaticInitializer(int index);

    /**
      * Get size of an instance.
    **/

    public native int getInstanceSize();

    /**
      * Get JDK member index that matches a given JDKMember.
    **/

    public native int matchJDKMethod(JDKMethod method);

    /**
      * Determine if the JDK considers this class a superclass of the
      * given one.
     **/

    public native boolean isNativeSuperclass(JDKMetaclass klass);

    /*------------------------------------------------------------------------
     * Constant Pool
     *----------------------------------------------------------------------*/

    public native int getConstantPoolSize();

    public native int getConstantTag(int index);

    /**
      * @param index number that must point to constant pool item
      * @exception MetaclassFormatException
      *		thrown if the constant pool item has a different type
    **/

    private void expectTag(int index, int expectedTag)
    throws MetaclassFormatException {
	// The tag is checked before any native value read, so a mismatched entry gives a format
	// exception instead of being read as the wrong kind.
	int tag = getConstantTag(index);
	if (tag != expectedTag) {
	    throw new MetaclassFormatException(
		this + ": expected tag " + expectedTag +
		", got " + tag +
		", at index " + index + " in the constant pool");
	}
    }

    private void expectTag(int index, int expectedTag1, int expectedTag2)
    throws MetaclassFormatException {
	int tag = getConstantTag(index);
	if (tag != expectedTag1 && tag != expectedTag2) {
	    throw new MetaclassFormatException(
		this + ": expected tag " + expectedTag1 + " or " + expectedTag2 +
		", got " + tag +
		", at index " + index + " in the constant pool");
	}
    }

    public String getConstantName(int index)
    throws MetaclassLoaderException {
	throw new Error("unimplemented");
    }

    /**
      * Returns the integer found in the given constant pool entry.
    **/

    public int getConstantInt(int index)
    throws MetaclassLoaderException {
	// Tag 3 is the only tag this getter accepts, and poolItemToString dispatches on the same
	// number.
	expectTag(index, 3);
	return getConstantIntValue(index);
    }

    private native int getConstantIntValue(int index);

    public long getConstantLong(int index)
    throws MetaclassLoaderException {
	expectTag(index, 5);
	return getConstantLongValue(index);
    }

    private native long getConstantLongValue(int index);

    public float getConstantFloat(int index)
    throws MetaclassLoaderException {
	expectTag(index, 4);
	return getConstantFloatValue(index);
    }

    private native float getConstantFloatValue(int index);

    public double getConstantDouble(int index)
    throws MetaclassLoaderException {
	expectTag(index, 6);
	return getConstantDoubleValue(index);
    }

    private native double getConstantDoubleValue(int index);

    /**
      * Loads and resolves the String and returns it.
    **/

    public String getConstantString(int index)
    throws MetaclassLoaderException {
	// Resolution runs before the tag check, so a resolution failure is reported first, as a loader
	// exception.
	resolveConstantPoolItem(index);
	expectTag(index, 8);
	return getConstantStringObject(index);
    }

    private native String getConstantStringObject(int index);

    /**
      * Loads and resolves the class and returns it.
    **/

    public ReferenceType getConstantClass(int index)
    throws MetaclassLoaderException {
	expectTag(index, 7);
	Class clazz;
	try {
	    // Any exception from the native lookup, including the one raised for a null class,
	    // surfaces only as its text in a loader exception.
	    clazz = getConstantClassObject(index);
	    if (clazz == null) {
		// A null result means the class could not be loaded.
		throw new ClassNotFoundException();
	    }
	} catch (Exception e) {
	    throw new MetaclassLoaderException(e.toString());
	}

	return (ReferenceType)getJDKWorld().findType(clazz);
    }

    private native Class getConstantClassObject(int index);

    /**
      * Loads and resolves the field and returns it.
    **/

    public Field getConstantField(int index)
    throws MetaclassLoaderException {
	expectTag(index, 9);
	Class clazz;
	String name;

	try {
	    clazz = getConstantFieldClass(index);
	    name = getConstantFieldName(index);
	    if (clazz == null || name == null) {
		// See getConstantClass comments
		throw new ClassNotFoundException();
	    }
	} catch (Exception e) {
	    throw new MetaclassLoaderException(e.toString());
	}

	// The field is looked up by name only among fields declared in the class the entry names.
	// Superclasses are not searched.
	return findMetaclass(clazz).getField(name);
    }

    private native Class getConstantFieldClass(int index);
    private native String getConstantFieldName(int index);

    /**
      * Loads and resolves the method and returns it.
    **/

    public Method getConstantMethod(int index)
    throws MetaclassLoaderException {
	// Both tags 10 and 11 are accepted as method entries.
	expectTag(index,
	    10,
	    11);

	Class clazz;
	String name;
	String signature;

	try {
	    clazz = getConstantMethodClass(index);
	    name = getConstantMethodName(index);
	    signature = getConstantMethodSignature(index);
	    if (clazz == null || name == null || signature == null) {
		// See getConstantClass comments
		throw new ClassNotFoundException();
	    }
	} catch (Exception e) {
	    throw new MetaclassLoaderException(e.toString());
	}

	return findMetaclass(clazz).getMethod(name, signature);
    }

    private native Class getConstantMethodClass(int index);
    private native String getConstantMethodName(int index);
    public native String getConstantMethodSignature(int index);

    private final void resolveConstantPoolItem(int index)
    throws MetaclassLoaderException	{

	Object exception = null;
	try {
	    // The native call reports failure by returning it, but a NoClassDefFoundError may still be
	    // thrown. Both take the same path.
	    exception = resolvePoolItem(index);
	} catch (NoClassDefFoundError e) {
	    exception = e;
	}
	if (exception != null) {
	    throw new MetaclassLoaderException(
		"constant pool resolution failure:" +
		" class = " + this +
		", index = " + index +
		": " + exception);
	}
    }

    /**
     * Resolve a pool item. Returns the failure, or <code>null</code>
     * if resolution succeeded.
    **/

    private native Object resolvePoolItem(int index);

    public String poolItemToString(int index) {
	try {
	    // This never throws MetaclassLoaderException. Tags without a case, such as field and
	    // method entries, print as unknown.
	    switch (getConstantTag(index)) {
		case 3:
		    return Integer.toString(getConstantInt(index));
		case 4:
		    return Float.toString(getConstantFloat(index));
		case 5:
		    return Long.toString(getConstantLong(index));
		case 6:
		    return Double.toString(getConstantDouble(index));
		case 8:
		    return "\"" + getConstantString(index) + "\"";
		case 7:
		    return getConstantClass(index).toString();
		default:
		    return "<unknown constant tag " + getConstantTag(index) + ">";
	    }
	} catch (MetaclassLoaderException e) {
	    return "<unresolvable constal pool entry at " + (index) + ">";
	}
    }

    public int getMethodPoolIndex(Method method) 
    throws MetaclassLoaderException {
	CompilerObject.assert_(method.getDefiningClass() == this);
	int n = getConstantPoolSize();
	// The scan starts at 1 because constant pool index 0 holds no entry. Only tag 10 entries are
	// compared, by identity.
	for (int i = 1; i < n; i++) {
	    if (getConstantTag(i) != 10) {
		continue;
	    }
	    // Each compared entry is resolved, so an unresolvable entry before the match raises a
	    // loader exception.
	    if (getConstantMethod(i) == method) {
		return i;
	    }
	}
	throw new InternalCompilerError(
	    "can't find method " + method + " in constant pool for " + this);
    }

}
