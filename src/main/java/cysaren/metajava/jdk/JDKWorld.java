/*
 * Maps classes of the running JVM to metaclasses and caches each one in two tables, one keyed by
 * dotted class name and one keyed by reflection Class object, so that loadClass and findType hand
 * out a single metaclass per class. Primitive types go into the reflection table when the only
 * instance, SYSTEM_WORLD, is built in the static initializer. That happens right after the native
 * library that backs findClass is loaded.
 */
package cysaren.metajava.jdk;

import java.util.Hashtable;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.CommonWorld;


/**
 * Representation of the Java system's class loader and of classes
 * loaded into JVM.
 */
public class JDKWorld
extends CommonWorld
{
	/**
	 * Load a class.
	 */
	public Metaclass loadClass(String name)
	throws MetaclassLoaderException
	{
		// A hit here covers classes registered by either loadClass or findType, since both fill
		// this table.
		Object cached = classnameTable.get(name);
		if (cached != null) return (JDKMetaclass)cached;
		
		try {
			// The native lookup takes slashes, so "java.lang.String" is passed as
			// "java/lang/String"; a null result is reported as a failure, just like a thrown
			// ClassNotFoundException.
			Class reflection = findClass(name.replace('.', '/'));
			if (reflection == null) throw new MetaclassLoaderException("class not found: " + name);
			
			Metaclass metaclass = new JDKMetaclass(reflection);
			// Registering in both tables keeps findType from building a second metaclass for the
			// same Class.
			classnameTable.put(name, metaclass);
			reflectionTable.put(reflection, metaclass);
			return metaclass;
			
		} catch (ClassNotFoundException e) {
			throw new MetaclassLoaderException(e.toString());
		}
	}
	
	/**
	 * Load a class, given its name in internal form.
	 */
	private native Class findClass(String name)
	throws ClassNotFoundException;
	
	/**
	 * Look up the metaclass of a Java reflection Class.
	 */
	public JavaType findType(Class type)
	throws MetaclassLoaderException
	{
		assert_(type != null);
		
		Object known = reflectionTable.get(type);
		if (known != null) return (JavaType)known;
		
		// Every primitive, void included, is entered at construction, so a primitive that misses
		// the table is an internal error rather than a load failure.
		if (type.isPrimitive())
			throw new InternalCompilerError("unfound primitive type: " + type);
		
		// Array types are not cached here but rebuilt from their component: int[][] recurses to
		// int[] and then to int, which hits the table, and getArrayType is applied twice on the
		// way back.
		if (type.isArray())
			return findType(type.getComponentType()).getArrayType();
		
		Metaclass metaclass = new JDKMetaclass(type);
		reflectionTable.put(type, metaclass);
		classnameTable.put(type.getName(), metaclass);
		return metaclass;
	}
	
	
	/**
	 * The default world, which corresponds to the system's loaded classes.
	 */
	public static final JDKWorld SYSTEM_WORLD;
	
	
	private JDKWorld()
	{
		initializePrimitiveTypes();
	}
	
	static {
		// The library has to be loaded before the world is built, because loadClass relies on the
		// native findClass.
		System.loadLibrary("metajava_jdk");
		SYSTEM_WORLD = new JDKWorld();
	}
	
	/**
	 * Keyed by dotted class name, as passed to loadClass or returned by Class.getName.
	 */
	private final Hashtable classnameTable = new Hashtable();
	
	/**
	 * Keyed by reflection Class; it holds the primitive types and every metaclass made by either
	 * lookup method.
	 */
	private final Hashtable reflectionTable = new Hashtable();
	
	private void initializePrimitiveTypes()
	{
		reflectionTable.put(Boolean.TYPE, JavaType.BOOLEAN);
		reflectionTable.put(Character.TYPE, JavaType.CHAR);
		reflectionTable.put(Byte.TYPE, JavaType.BYTE);
		reflectionTable.put(Short.TYPE, JavaType.SHORT);
		reflectionTable.put(Long.TYPE, JavaType.LONG);
		reflectionTable.put(Integer.TYPE, JavaType.INT);
		reflectionTable.put(Float.TYPE, JavaType.FLOAT);
		reflectionTable.put(Double.TYPE, JavaType.DOUBLE);
		reflectionTable.put(Void.TYPE, JavaType.VOID);
	}
	
	
	/**
	 * JDKWorld main command.
	 */
	public static void main(String[] args)
	throws MetaclassLoaderException
	{
		SYSTEM_WORLD.runMain(args);
	}
	
	
	/**
	 * @see Object#toString
	 */
	public String toString()
	{
		return ("JDKWorld");
	}
	
	public static void assert_(boolean condition)
	{
		if (! condition) {
			throw new AssertionFailure();
		}
	}
}
