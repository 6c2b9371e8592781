package cysaren.metajava.jdk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

import sun.misc.Unsafe;

import cysaren.metajava.MetaclassLoaderException;


/**
 * Stand-in for the JDK 1.1 VM's class blocks, which the natives of library metajava_jdk read.
 * That VM can't be had: the library's natives (stubs/c/metajava_jdk.c) pass the class they are
 * asked about, and a member's slot, to the static methods here. These answer for the running VM
 * from the class's own class file (its member order, constant pool, bytecode and handlers), from
 * reflection (classes, resolution, supertypes), and from sun.misc.Unsafe (instance offsets). The
 * method table is numbered as the JDK 1.1 VM did, which Bridge86Emit's calls read.
 */
final class JDKNatives
{
	//====================================================================
	// Class blocks
	
	/**
	 * A member as its class file declares it, with its code, if any, and method table index.
	 */
	private static final class Member
	{
		int access;
		String name, signature;
		int maxStack, maxLocals;
		byte[] code;
		int[] handlers;		// start, end, handler pc and catch type index, per handler
		int[] exceptions = new int[0];
		int tableIndex = -1;
	}
	
	/**
	 * What the VM keeps of one loaded class: the parsed class file.
	 */
	private static final class Block
	{
		final Class reflection;
		// Per pool entry: the tag, the indices an entry refers to (a class's or string's name; a
		// reference's class and name-and-type; a name-and-type's name and type), and the value of
		// a Utf8, Integer, Float, Long or Double.
		int[] tags, first, second;
		Object[] values;
		Member[] fields, methods;
		String sourceFile;
		int tableSize = -1;
		
		Block(Class reflection, DataInputStream in)
		throws IOException
		{
			this.reflection = reflection;
			// The magic number and the version
			in.readInt();
			in.readInt();
			int n = in.readUnsignedShort();
			tags = new int[n];
			first = new int[n];
			second = new int[n];
			values = new Object[n];
			// Longs and doubles take two entries; the second keeps tag 0, as index 0 does.
			for (int i = 1; i < n; i++) {
				switch (tags[i] = in.readUnsignedByte()) {
					case 1: values[i] = in.readUTF(); break;
					case 3: values[i] = new Integer(in.readInt()); break;
					case 4: values[i] = new Float(in.readFloat()); break;
					case 5: values[i++] = new Long(in.readLong()); break;
					case 6: values[i++] = new Double(in.readDouble()); break;
					case 7: case 8: case 16: case 19: case 20: first[i] = in.readUnsignedShort(); break;
					case 15: first[i] = in.readUnsignedByte(); second[i] = in.readUnsignedShort(); break;
					default: first[i] = in.readUnsignedShort(); second[i] = in.readUnsignedShort(); break;
				}
			}
			// The access flags, this class, the superclass and the interfaces: reflection has them.
			in.readUnsignedShort();
			in.readInt();
			in.readFully(new byte[2 * in.readUnsignedShort()]);
			fields = readMembers(in);
			methods = readMembers(in);
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				String name = utf8(in.readUnsignedShort());
				int length = in.readInt();
				if (name.equals("SourceFile")) sourceFile = utf8(in.readUnsignedShort());
				else in.readFully(new byte[length]);
			}
		}
		
		private Member[] readMembers(DataInputStream in)
		throws IOException
		{
			Member[] members = new Member[in.readUnsignedShort()];
			for (int i = 0; i < members.length; i++) {
				Member m = members[i] = new Member();
				m.access = in.readUnsignedShort();
				m.name = utf8(in.readUnsignedShort());
				m.signature = utf8(in.readUnsignedShort());
				for (int count = in.readUnsignedShort(); count > 0; count--) {
					String name = utf8(in.readUnsignedShort());
					int length = in.readInt();
					if (name.equals("Code")) {
						m.maxStack = in.readUnsignedShort();
						m.maxLocals = in.readUnsignedShort();
						in.readFully(m.code = new byte[in.readInt()]);
						m.handlers = new int[4 * in.readUnsignedShort()];
						for (int h = 0; h < m.handlers.length; h++) {
							m.handlers[h] = in.readUnsignedShort();
						}
						for (int attributes = in.readUnsignedShort(); attributes > 0; attributes--) {
							in.readUnsignedShort();
							in.readFully(new byte[in.readInt()]);
						}
					} else if (name.equals("Exceptions")) {
						m.exceptions = new int[in.readUnsignedShort()];
						for (int e = 0; e < m.exceptions.length; e++) {
							m.exceptions[e] = in.readUnsignedShort();
						}
					} else {
						in.readFully(new byte[length]);
					}
				}
			}
			return members;
		}
		
		String utf8(int index)
		{
			return (String)values[index];
		}
		
		/**
		 * The slot of the member with this name and signature, or -1.
		 */
		int find(Member[] members, String name, String signature)
		{
			for (int i = 0; i < members.length; i++) {
				if (members[i].name.equals(name) && members[i].signature.equals(signature)) return i;
			}
			return -1;
		}
		
		/**
		 * Numbers the method table the JDK 1.1 way: interfaces from 0, java.lang.Object from 1,
		 * other classes after their superclass's table. A method that overrides one of a
		 * superclass (same name and signature) takes its index; static and private methods and
		 * constructors have none.
		 */
		synchronized int getTableSize()
		throws MetaclassLoaderException
		{
			if (tableSize < 0) {
				Class superclass = reflection.getSuperclass();
				int index = reflection.isInterface() ? 0 : superclass == null ? 1 : block(superclass).getTableSize();
				for (int i = 0; i < methods.length; i++) {
					Member m = methods[i];
					if ((m.access & (0x8 | 0x2)) != 0 || m.name.equals("<init>")) continue;
					for (Class c = reflection.isInterface() ? null : superclass; c != null && m.tableIndex < 0; c = c.getSuperclass()) {
						Block b = block(c);
						int slot = b.find(b.methods, m.name, m.signature);
						if (slot >= 0) m.tableIndex = b.methods[slot].tableIndex;
					}
					if (m.tableIndex < 0) m.tableIndex = index++;
				}
				tableSize = index;
			}
			return tableSize;
		}
	}
	
	private static final Hashtable blocks = new Hashtable();
	
	/**
	 * The block of a loaded class, read from its class file on first use.
	 */
	private static Block block(Class c)
	throws MetaclassLoaderException
	{
		Block b = (Block)blocks.get(c);
		if (b == null) {
			InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			try {
				if (in == null) throw new IOException("no class file");
				DataInputStream data = new DataInputStream(new BufferedInputStream(in));
				try {
					b = new Block(c, data);
				} finally {
					data.close();
				}
			} catch (IOException e) {
				throw new MetaclassLoaderException(c.getName() + ": " + e);
			}
			blocks.put(c, b);
		}
		return b;
	}
	
	
	//====================================================================
	// Classes
	
	static Class findClass(String name)
	throws ClassNotFoundException
	{
		return Class.forName(name.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
	}
	
	/**
	 * A class as the loader of c finds it, or null.
	 */
	static Class findClassFrom(Class c, String name)
	{
		try {
			return Class.forName(name.replace('/', '.'), false, c.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	static int interfaceCount(Class c)
	{
		return c.getInterfaces().length;
	}
	
	static Class interfaceAt(Class c, int i)
	{
		return c.getInterfaces()[i];
	}
	
	static int fieldCount(Class c)
	throws MetaclassLoaderException
	{
		return block(c).fields.length;
	}
	
	static int methodCount(Class c)
	throws MetaclassLoaderException
	{
		return block(c).methods.length;
	}
	
	static String sourceFile(Class c)
	throws MetaclassLoaderException
	{
		return block(c).sourceFile;
	}
	
	static boolean isStaticInitializer(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].name.equals("<clinit>");
	}
	
	static boolean isSuperclass(Class c, Class sub)
	{
		return c.isAssignableFrom(sub);
	}
	
	/**
	 * The slot of c's method with the name and signature of another class's method, or -1.
	 */
	static int matchMethod(Class c, Class other, int slot)
	throws MetaclassLoaderException
	{
		Member m = block(other).methods[slot];
		Block b = block(c);
		return b.find(b.methods, m.name, m.signature);
	}
	
	
	//====================================================================
	// Instance layout
	
	private static final Unsafe unsafe;
	
	/**
	 * A class with one byte field, which the VM places right after the object header.
	 */
	private static final class Header
	{
		byte first;
	}
	
	private static final int headerSize;
	
	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe)field.get(null);
			headerSize = (int)unsafe.objectFieldOffset(Header.class.getDeclaredField("first"));
		} catch (Exception e) {
			throw new Error(e.toString());
		}
	}
	
	/**
	 * The reflection of a declared instance field, which the VM gives even where reflection hides
	 * the field.
	 */
	private static native Field reflectField(Class c, String name, String signature);
	
	static int fieldOffset(Class c, int slot)
	throws MetaclassLoaderException
	{
		Member f = block(c).fields[slot];
		return (int)unsafe.objectFieldOffset(reflectField(c, f.name, f.signature));
	}
	
	/**
	 * The end of the last instance field of c or of its superclasses: the object header's size
	 * where there is none.
	 */
	static int instanceSize(Class c)
	throws MetaclassLoaderException
	{
		int size = headerSize;
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Member[] fields = block(k).fields;
			for (int i = 0; i < fields.length; i++) {
				if ((fields[i].access & 0x8) == 0) {
					size = Math.max(size, fieldOffset(k, i) + bytes(fields[i].signature.charAt(0)));
				}
			}
		}
		return size;
	}
	
	private static int bytes(char type)
	{
		switch (type) {
			case 'B': case 'Z': return 1;
			case 'C': case 'S': return 2;
			case 'I': case 'F': return 4;
			case 'J': case 'D': return 8;
			default: return unsafe.arrayIndexScale(Object[].class);
		}
	}
	
	
	//====================================================================
	// Constant pool
	
	static int poolSize(Class c)
	throws MetaclassLoaderException
	{
		return block(c).tags.length;
	}
	
	static int tag(Class c, int index)
	throws MetaclassLoaderException
	{
		return block(c).tags[index];
	}
	
	static int intValue(Class c, int index)
	throws MetaclassLoaderException
	{
		return ((Integer)block(c).values[index]).intValue();
	}
	
	static long longValue(Class c, int index)
	throws MetaclassLoaderException
	{
		return ((Long)block(c).values[index]).longValue();
	}
	
	static float floatValue(Class c, int index)
	throws MetaclassLoaderException
	{
		return ((Float)block(c).values[index]).floatValue();
	}
	
	static double doubleValue(Class c, int index)
	throws MetaclassLoaderException
	{
		return ((Double)block(c).values[index]).doubleValue();
	}
	
	/**
	 * The VM's own String for a string constant.
	 */
	static String stringObject(Class c, int index)
	throws MetaclassLoaderException
	{
		Block b = block(c);
		return b.utf8(b.first[index]).intern();
	}
	
	static Class classObject(Class c, int index)
	throws MetaclassLoaderException, ClassNotFoundException
	{
		Block b = block(c);
		return Class.forName(b.utf8(b.first[index]).replace('/', '.'), false, c.getClassLoader());
	}
	
	/**
	 * The name of a field or method reference.
	 */
	static String memberName(Class c, int index)
	throws MetaclassLoaderException
	{
		Block b = block(c);
		return b.utf8(b.first[b.second[index]]);
	}
	
	static String memberSignature(Class c, int index)
	throws MetaclassLoaderException
	{
		Block b = block(c);
		return b.utf8(b.second[b.second[index]]);
	}
	
	/**
	 * The class that declares the field a reference names, as the VM resolves it.
	 */
	static Class fieldClass(Class c, int index)
	throws MetaclassLoaderException, ClassNotFoundException, NoSuchFieldException
	{
		Class named = classObject(c, block(c).first[index]);
		Class owner = owner(named, memberName(c, index), memberSignature(c, index), true);
		if (owner == null) throw new NoSuchFieldException(named.getName() + "." + memberName(c, index));
		return owner;
	}
	
	/**
	 * The class that declares the method a reference names, as the VM resolves it. Interfaces
	 * take the methods of java.lang.Object as well.
	 */
	static Class methodClass(Class c, int index)
	throws MetaclassLoaderException, ClassNotFoundException, NoSuchMethodException
	{
		Class named = classObject(c, block(c).first[index]);
		// An array class, such as the owner javac names for int[].clone(), has Object's methods.
		if (named.isArray()) named = Object.class;
		String name = memberName(c, index), signature = memberSignature(c, index);
		Class owner = owner(named, name, signature, false);
		if (owner == null && named.isInterface()) owner = owner(Object.class, name, signature, false);
		if (owner == null) throw new NoSuchMethodException(named.getName() + "." + name + signature);
		return owner;
	}
	
	/**
	 * Searches c and its superclasses, then their interfaces, for the member's declaration.
	 */
	private static Class owner(Class c, String name, String signature, boolean field)
	throws MetaclassLoaderException
	{
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Block b = block(k);
			if (b.find(field ? b.fields : b.methods, name, signature) >= 0) return k;
		}
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Class[] interfaces = k.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				Class owner = owner(interfaces[i], name, signature, field);
				if (owner != null) return owner;
			}
		}
		return null;
	}
	
	/**
	 * Resolves a class, field or method reference: returns the failure, or null.
	 */
	static Object resolve(Class c, int index)
	{
		try {
			switch (tag(c, index)) {
				case 7: classObject(c, index); break;
				case 9: fieldClass(c, index); break;
				case 10: case 11: methodClass(c, index); break;
			}
			return null;
		} catch (Throwable e) {
			return e;
		}
	}
	
	
	//====================================================================
	// Fields and methods, by slot
	
	static String fieldName(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).fields[slot].name;
	}
	
	static String fieldSignature(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).fields[slot].signature;
	}
	
	static int fieldAccess(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).fields[slot].access;
	}
	
	static String methodName(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].name;
	}
	
	static String methodSignature(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].signature;
	}
	
	static int methodAccess(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].access;
	}
	
	static boolean descriptorMatches(Class c, int slot, String descriptor)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].signature.equals(descriptor);
	}
	
	static int exceptionCount(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].exceptions.length;
	}
	
	/**
	 * A declared exception class, or null where it can't be loaded.
	 */
	static Class exceptionAt(Class c, int slot, int i)
	throws MetaclassLoaderException
	{
		try {
			return classObject(c, block(c).methods[slot].exceptions[i]);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	static int methodTableIndex(Class c, int slot)
	throws MetaclassLoaderException
	{
		Block b = block(c);
		b.getTableSize();
		return b.methods[slot].tableIndex;
	}
	
	/**
	 * The slot of a reflected method or constructor, or -1.
	 */
	static int slotOf(Class c, java.lang.reflect.Member member)
	throws MetaclassLoaderException
	{
		boolean constructor = member instanceof Constructor;
		Class[] parameters = constructor ? ((Constructor)member).getParameterTypes()
		                                 : ((java.lang.reflect.Method)member).getParameterTypes();
		StringBuffer signature = new StringBuffer("(");
		for (int i = 0; i < parameters.length; i++) {
			signature.append(descriptor(parameters[i]));
		}
		signature.append(')').append(constructor ? "V" : descriptor(((java.lang.reflect.Method)member).getReturnType()));
		Block b = block(c);
		return b.find(b.methods, constructor ? "<init>" : member.getName(), signature.toString());
	}
	
	private static String descriptor(Class type)
	{
		if (type.isArray()) return type.getName().replace('.', '/');
		if (! type.isPrimitive()) return "L" + type.getName().replace('.', '/') + ";";
		if (type == Boolean.TYPE) return "Z";
		if (type == Long.TYPE) return "J";
		// The other primitives are named by the first letter of their name: "I", "V", "B"...
		return type.getName().substring(0, 1).toUpperCase();
	}
	
	
	//====================================================================
	// Code, by method slot
	
	static int maxStack(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].maxStack;
	}
	
	static int maxLocals(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].maxLocals;
	}
	
	static int codeLength(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].code.length;
	}
	
	static int bytecode(Class c, int slot, int pc)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].code[pc];
	}
	
	static int handlerCount(Class c, int slot)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].handlers.length / 4;
	}
	
	/**
	 * Item 0 (start pc), 1 (end pc), 2 (handler pc) or 3 (catch type index) of a handler.
	 */
	static int handlerItem(Class c, int slot, int handler, int item)
	throws MetaclassLoaderException
	{
		return block(c).methods[slot].handlers[4 * handler + item];
	}
}
