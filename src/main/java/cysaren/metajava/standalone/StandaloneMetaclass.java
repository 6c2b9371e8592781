/*
 * Models a class or interface parsed from a class file and answers queries about its fields,
 * methods, interfaces, constant pool entries and layout. readClassfile checks the magic number and
 * version, reads the constant pool, and picks the class or interface subclass from the access
 * flags. readClassfileTail then fills in the name, superclass, interfaces, fields, methods and
 * attributes, laying out the method table once the methods are known. Instance size and field
 * offsets are computed lazily by the world's layout policy. Attributes are dispatched by name
 * through per-type handler tables, and unrecognised ones are skipped.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.Flag;
import cysaren.metajava.JavaType;
import cysaren.metajava.Magic;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;
import cysaren.metajava.World;
import cysaren.util.ArrayEnumeration;

public abstract class StandaloneMetaclass
extends		Metaclass
implements	AttributeReader,
			Flag,
			Magic {

    protected StandaloneWorld world;

	/**
	 * Null only for java.lang.Object; readClassfileTail rejects a missing superclass for any other
	 * name.
	 */
	StandaloneMetaclass superclass;

	private 	String name;
	private 	int flags;
	private		ConstantPool pool;
	private 	StandaloneInterface[] interfaces;

	private		StandaloneField[] fields;

	private static final int NO_SIZE = -1;

	StandaloneMetaclass (	StandaloneWorld metajava,
										ConstantPool pool,
										int flags) {
        this.world = metajava;
		this.pool = pool;
		this.flags = flags;
		// The pool is told its owner before any entries are looked up through it.
		pool.setOwner(this);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Basic properties
	//

	public final World getWorld ()				{	return world; }
	public Metaclass getSuperclass ()				{	return superclass; }

	public String toString  ()					{ 	return name; }
	public String getName ()						{ 	return name; }

	public boolean isFinal ()						{	return (flags & 0x10)            != 0; }
	public boolean isAbstract ()					{	return (flags & 0x400)           != 0; }
	public boolean isPublic ()						{	return (flags & 0x1)           	 != 0; }
	public boolean usesInvokeSuper ()				{	return (flags & 0x20)            != 0; }

	/**
	 * Every StandaloneMetaclass is treated as sharing one loader; mixing in another Metaclass
	 * implementation is an internal error.
	 */
	public boolean inSameClassLoaderAs (Metaclass c) {
		if (! (c instanceof StandaloneMetaclass))
			throw new InternalCompilerError("ClassLoader query crosses "
												+ "metajava "
												+ "implementations");
		else
			return true;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Field layout
	//

	public void layoutFields ()
	throws MetaclassLoaderException {
		// A world without a layout policy cannot size classes, so that case is an internal error
		// rather than a format error.
		LayoutPolicy layoutPolicy = world.getLayoutPolicy();
		if (layoutPolicy == null)
			throw new InternalCompilerError("no layout policy for "
												+ world);
		layoutPolicy.layoutClass(this);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Layout

	private 	int	instanceSize 	= NO_SIZE;

	private		LayoutPolicy.LayoutData layoutData;

	public void setInstanceSize (int size) {
		// Like field offsets, the size may be set once: repeating the same value is ignored, and a
		// conflicting or negative value is rejected.
		if (size < 0)
			throw new InternalCompilerError("bad instance size: " + size);
		else if (instanceSize != NO_SIZE)
			if (size == instanceSize)
				return;
			else
				throw new InternalCompilerError("instance size already set");
		else
			instanceSize = size;
	}

	public int getInstanceSize ()
	throws MetaclassLoaderException {
		if (instanceSize == NO_SIZE) {
			// Starts the layout policy, which must call setInstanceSize on this class before it
			// returns.
			layoutFields();
			if (instanceSize == NO_SIZE)
				throw new InternalCompilerError("instance size not set by "
													+ "layout policy");
		}
		return instanceSize;
	}

	private LayoutPolicy.LayoutData getLayoutData() {
		return layoutData;
	}

	private void setLayoutData (LayoutPolicy.LayoutData layoutData) {
		this.layoutData = layoutData;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Linkage
	//


	private		StandaloneMethod[] methods;

	////////////////////////////////////////////////////////////////////////////
	//
	//	Attributes
	//

	private String	sourceFile;

	public String getSourceFile ()							{ return sourceFile; }

	public boolean implementsInterface (Metaclass type) {
		// Checks each interface named by this class and by every superclass; each interface
		// answers for itself and, through this same loop, for its own superinterfaces.
		for (StandaloneMetaclass c = this; c != null; c = c.superclass)
			for (int i = 0; i < c.interfaces.length; i++)
				if (c.interfaces[i].implementsInterface(type))
					return true;
		return false;
	}

	public int getInterfaceCount() {
		return interfaces.length;
	}

	public Metaclass getInterface (int n) {
		return interfaces[n];
	}


	////////////////////////////////////////////////////////////////////////////
	//
	//	Class file IO
	//

	private String internalName;

	public String getInternalClassName () {
		// Computed once from the dotted name; for example, java.lang.String becomes
		// java/lang/String.
		if (internalName == null)
			internalName = name.replace('.', '/');
		return internalName;
	}

	static StandaloneMetaclass readClassfile (StandaloneWorld world,
												DataInput stream)
		throws MetaclassLoaderException, IOException {

		// The first four bytes must be the class-file magic number, read as one big-endian int.
		int number = stream.readInt();
		// Class file versions 45.3 (JDK 1.1) up to 61 (JDK 17) are accepted.
		if (number != 0xCAFEBABE)
			throw new MetaclassFormatException("bad magic number: 0x"
													+ Integer.toHexString(number));

		int minor = stream.readUnsignedShort();
		int major = stream.readUnsignedShort();
		// The minor version matters only for major 45; for example, 45.2 fails while 50.0 passes.
		if (major < 45 || major > 61 || (major == 45 && minor < 3))
			throw new MetaclassFormatException("bad version: "
													+ major + "." + minor);

		// The constant pool comes before the access flags, so it exists before the metaclass that
		// owns it is created.
		ConstantPool pool = ConstantPool.read(stream);

		int flags = stream.readUnsignedShort();
		StandaloneMetaclass c;
		// Bit 0x200 is the interface access flag, and it alone selects which subclass is built.
		if ((flags & 0x200) == 0)
			c = new StandaloneSimpleClass(world, pool, flags);
		else
			c = new StandaloneInterface(world, pool, flags);

		c.readClassfileTail(stream);

		// The whole input must be consumed; any trailing byte rejects the file.
		if (! isAtEnd(stream))
			throw new MetaclassFormatException("");

		return c;
	}

	protected void readClassfileTail (DataInput stream)
		throws MetaclassLoaderException, IOException {

		// Class names come from the pool in dotted form, which the comparison with
		// java.lang.Object below relies on.
		int classIndex = stream.readUnsignedShort();
		name = pool.getClassname(classIndex);

		int superIndex = stream.readUnsignedShort();
		if (superIndex == 0) {
			if (! name.equals("java.lang.Object"))
				throw new MetaclassFormatException(name
														+ " has no superclass");
		} else {
			// The superclass is resolved here, before the method table is laid out, because
			// layoutMethodTable reads its table size.
			Metaclass c = findClass(pool.getClassname(superIndex));
			superclass = (StandaloneMetaclass) c;
		}

		interfaces = new StandaloneInterface[stream.readUnsignedShort()];
		for (int i = 0; i < interfaces.length; i++) {
			int index = stream.readUnsignedShort();
			// Each index must name an interface; a plain class entry makes this cast throw
			// ClassCastException.
			interfaces[i]
				= (StandaloneInterface) pool.getMetaclass(index);
		}

		fields = new StandaloneField[stream.readUnsignedShort()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new StandaloneField(this, stream);

		methods = new StandaloneMethod[stream.readUnsignedShort()];
		for (int i = 0; i < methods.length; i++) {
			StandaloneMethod method = new StandaloneMethod(this, stream);
			methods[i] = method;
			// Remembered for requiresDeferredResolution.
			if (method.isStaticInitializer())
				hasStaticInitializer = true;
		}

		// Needs every method already read and the superclass's table already sized; attributes
		// follow, in class-file order.
		layoutMethodTable();

		readAttributes(this, stream);
	}

	private void layoutMethodTable ()					throws MetaclassLoaderException {
		// Interfaces number their own methods from 0, a class with no superclass starts at 1, and
		// other classes continue after their superclass's last slot.
		int index = isInterface()? 0
										: superclass == null? 1
												: superclass.getMethodTableSize();
		l1: for (int i = 0; i < methods.length; i++) {
			StandaloneMethod method = methods[i];
			// Methods for which inMethodTable is false get no slot and do not advance the counter.
			if (method.inMethodTable())
				if (isInterface())
					method.setMethodTableIndex(index++);
				else {
					// Overriding methods reuse the slot of the method they override; a private
					// method is not overridden.
					for (Metaclass sup = superclass; sup != null; sup = sup.getSuperclass()) {
						// The nearest superclass with a compatible non-private method supplies the
						// slot, and a private match keeps the search going further up. For
						// example, with a superclass table size of 5, an override of its slot-3
						// method plus two new methods get slots 3, 5 and 6, and a table size of 7.
						Method match = sup.matchMethod(method);
						if (match != null && !match.isPrivate()) {
							method.setMethodTableIndex(match.getMethodTableIndex());
							continue l1;
						}
					}
					method.setMethodTableIndex(index++);
				}
		}
		methodTableSize = index;
	}

	private int methodTableSize;

	public int getMethodTableSize ()				{
		return methodTableSize;
	}

	void readAttributes (AttributeReader object, DataInput stream)
							throws IOException, MetaclassLoaderException {
		// Serves class, field and method attribute lists alike, because the reader object decides
		// which names it handles.
		int count = stream.readUnsignedShort();
		for (int i = 0; i < count; i++)
			readAttribute(object, stream);
	}

	void readAttribute (AttributeReader object, DataInput stream)
			throws IOException, MetaclassLoaderException {
		String attr = getConstantName(stream.readUnsignedShort());
		// The handler is looked up before the length is read; a null handler means the attribute
		// is skipped by its declared length, which keeps the stream on the next attribute.
		AttributeHandler handler = object.attributeHandler(attr);
		// The length is an unsigned 32-bit value read as a signed int, so values of 2^31 and above
		// arrive negative; for example, 0x80000000 reads as -2147483648 and is reported as
		// 2147483648.
		int length = stream.readInt();
		if (length < 0)
			throw new MetaclassFormatException(attr
												+ " length ("
												+ (length & 0xffffffffL)
												+ ") too long");
		else if (handler == null)
			stream.skipBytes(length);
		else
			handler.read(this, object, stream, length);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//	Attributes
	//

	private static Hashtable attributeTable = new Hashtable();

	public AttributeHandler attributeHandler (String name) {
		return (AttributeHandler)attributeTable.get(name);
	}

	void readSourceFile (DataInput stream, int length)
									throws IOException, MetaclassLoaderException {
		// The two bytes are a constant pool index naming the source file.
		check(length == 2, "SourceFile length must be 2");
		sourceFile = getConstantName(stream.readUnsignedShort());
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//  Error checking
	//

	void check (boolean assertion) throws MetaclassFormatException {
		if (! assertion)
			throw new MetaclassFormatException();
	}

	void check (boolean assertion, String message)
		throws MetaclassFormatException {
		if (! assertion)
			throw new MetaclassFormatException(message);
	}


	////////////////////////////////////////////////////////////////////////////
	//
	//	Utilities
	//

	private static boolean isAtEnd (DataInput stream)
									throws IOException {
		// Probes by reading one byte, which is consumed when present, so it is called only after
		// the last expected item.
		try {
			stream.readByte();
			return false;
		}
		catch (EOFException e) {
			return true;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Lookup
	//


	public Enumeration enumerateFields ()				{ return new ArrayEnumeration(fields); }

	/**
	 * Types are compared by identity, so a field matches only when getType returns the very
	 * instance passed in; a miss throws rather than returning null.
	 */
	public Field getField (String name, JavaType type)
	throws MetaclassLoaderException {
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (   field.getName().equals(name)
					&& field.getType() == type)
				return field;
		}
		throw new MetaclassLoaderException("can't find field: "
												+ type
												+ " "
												+ name);
	}

	public Enumeration enumerateMethods ()				{ return new ArrayEnumeration(methods); }

	/**
	 * Matches by name alone, and overloads share a name, so two methods with the same name raise
	 * an ambiguity error instead of one being picked.
	 */
	public Method getMethod (String name)
						throws MetaclassLoaderException {
		Method result = null;
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().equals(name))
				if (result != null)					throw new MetaclassLoaderException("ambiguous method: "
																+ this
																+ "."
																+ name);
				else								result = method;
		}
		if (result == null)						throw new MetaclassLoaderException("can't find method: "
																+ this
																+ "."
																+ name);
		else						return result;
	}

	public Method getMethod (int index) {
		return methods[index];
	}

	/**
	 * Returns the first method whose name and descriptor both match, searching only this class.
	 */
	public Method getMethod (String name, String descriptor)
						throws MetaclassLoaderException {
		for (int i = 0; i < methods.length; i++) {
			StandaloneMethod method = methods[i];
			if (   method.getName().equals(name)
					&& method.descriptorMatches(descriptor))
				return method;
		}
		throw new MetaclassLoaderException("can't find method: "
												+ name
												+ " "
												+ descriptor);
	}

	/**
	 * Method reference resolution (JVMS 5.4.3.3, 5.4.3.4): this class and its superclasses first,
	 * then their superinterfaces. Null when none declares the method.
	 */
	StandaloneMethod lookupMethod (String name, String descriptor) {
		for (StandaloneMetaclass c = this; c != null; c = c.superclass)
			for (int i = 0; i < c.methods.length; i++)
				if (   c.methods[i].getName().equals(name)
						&& c.methods[i].descriptorMatches(descriptor))
					return c.methods[i];
		// Superinterfaces are tried only after the whole superclass chain has failed, walking the
		// interfaces of each class in the chain in declaration order.
		for (StandaloneMetaclass c = this; c != null; c = c.superclass)
			for (int i = 0; i < c.interfaces.length; i++) {
				StandaloneMethod method = c.interfaces[i].lookupMethod(name, descriptor);
				if (method != null)
					return method;
			}
		return null;
	}

	/**
	 * Field reference resolution (JVMS 5.4.3.2): this class, then its superinterfaces, then its
	 * superclass. Null when none declares the field.
	 */
	Field lookupField (String name, JavaType type)
	throws MetaclassLoaderException {
		// Checks own fields first, then each direct interface recursively, then the superclass
		// chain; the first match wins, so a field in an interface hides one of the same name in
		// the superclass.
		for (int i = 0; i < fields.length; i++)
			if (   fields[i].getName().equals(name)
					&& fields[i].getType() == type)
				return fields[i];
		for (int i = 0; i < interfaces.length; i++) {
			Field field = interfaces[i].lookupField(name, type);
			if (field != null)
				return field;
		}
		return superclass == null? null : superclass.lookupField(name, type);
	}

	/**
	 * Returns the first method of this class alone that compatible accepts; layoutMethodTable
	 * walks the superclasses itself.
	 */
	public Method matchMethod (Method method) {
		for (int i = 0; i < methods.length; i++)
			if (methods[i].compatible(method))
				return methods[i];
		return null;
	}

	public int getConstantPoolSize () {
		return pool.getSize();
	}

	public int getConstantTag (int index) {
		return pool.getTag(index);
	}

	public int getConstantInt (int index)
	throws MetaclassLoaderException {
		return pool.getInteger(index);
	}

	public long getConstantLong (int index)
	throws MetaclassLoaderException {
		return pool.getLong(index);
	}

	public float getConstantFloat (int index)
	throws MetaclassLoaderException {
		return pool.getFloat(index);
	}

	public double getConstantDouble (int index)
	throws MetaclassLoaderException {
		return pool.getDouble(index);
	}

	public String getConstantString (int index)
	throws MetaclassLoaderException  {
		// Assumes the pooled value is a String; any other constant kind fails the cast.
		return (String)pool.getConstantValue(index);
	}

	public String getConstantName (int index)
	throws MetaclassLoaderException  {
		return pool.getName(index);
	}

	public ReferenceType getConstantClass (int index)
	throws MetaclassLoaderException  {
		return pool.getMetaclass(index);
	}

	public Field getConstantField (int index)
	throws MetaclassLoaderException {
		return pool.getField(index);
	}

	public Method getConstantMethod (int index)
	throws MetaclassLoaderException {
		return pool.getMethod(index);
	}

	public Object getConstantValue (int index)
	throws MetaclassLoaderException {
		return pool.getConstantValue(index);
	}

	public String poolItemToString (int index) {
		return pool.toString(index);
	}

	private boolean hasStaticInitializer;

	////////////////////////////////////////////////////////////////////////////
	//
	//	Attribute handlers
	//

	static {
		// Registers the class-level SourceFile reader; attributeHandler returns null for other
		// names, so those attributes are skipped.
		attributeTable.put("SourceFile",
							new AttributeHandler () {
			public void read (StandaloneMetaclass definer, Object object,
									DataInput stream, int length)
					throws IOException, MetaclassLoaderException {
				((StandaloneMetaclass) object).readSourceFile(stream, length);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Deferred resolution
	//

	public boolean requiresDeferredResolution()
	throws MetaclassLoaderException {
		// Only classes whose method list contained a static initializer need deferred resolution.
		return hasStaticInitializer;
	}
}
