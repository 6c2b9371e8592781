package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Constant;
import cysaren.metajava.MetaclassLoaderException;

/**
 * Representation of Java class file runtime constant pool entries.
 */
abstract class ConstantPoolItem
implements Constant
{
	/**
	 * The values returned follow the class file CONSTANT_* tag codes.
	 */
	abstract int getTag();
	
	
	/**
	 * By default, each runtime constant pool entry occupies one entry
	 * in the Java constant_pool array.
	 */
	int entryCount()
	{
		return 1;
	}
	
	
	//====================================================================
	// Readers
	
	/**
	 * Parse a constant pool entry.
	 */
	static ConstantPoolItem read(DataInput stream)
	throws MetaclassLoaderException, IOException
	{
		// The tag byte comes first, and each reader then consumes only its own body.
		int tag = stream.readUnsignedByte();
		switch (tag) {
			// Class and member references come back as unresolved items, which ConstantPool
			// resolves on first use.
			case 7:		// CONSTANT_Class
				return UnresolvedPoolClass.read(stream);
			
			case 11:	// CONSTANT_InterfaceMethodref
				return UnresolvedPoolInterfaceMethodRef.read(stream);
			
			case 10:	// CONSTANT_Methodref
				return UnresolvedPoolMethodRef.read(stream);
			
			case 9:		// CONSTANT_Fieldref
				return UnresolvedPoolFieldRef.read(stream);
			
			case 8:		// CONSTANT_String
				return ConstantPoolString.read(stream);
			
			case 1:		// CONSTANT_Utf8
				return ConstantPoolUtf8.read(stream);
			
			case 3:		// CONSTANT_Integer
				return ConstantPoolInteger.read(stream);
			
			case 4:		// CONSTANT_Float
				return ConstantPoolFloat.read(stream);
			
			case 5:		// CONSTANT_Long
				return ConstantPoolLong.read(stream);
			
			case 6:		// CONSTANT_Double
				return ConstantPoolDouble.read(stream);
			
			case 12:	// CONSTANT_NameAndType
				return ConstantPoolNameAndType.read(stream);
			
			// Entries of later class file versions are kept by their sizes, with no meaning.
			case 15:	// CONSTANT_MethodHandle
			case 16:	// CONSTANT_MethodType
			case 17:	// CONSTANT_Dynamic
			case 18:	// CONSTANT_InvokeDynamic
			case 19:	// CONSTANT_Module
			case 20:	// CONSTANT_Package
				stream.readFully(new byte[tag == 15 ? 3 : tag == 17 || tag == 18 ? 4 : 2]);
				return new ConstantPoolItem() {
					int getTag()
					{
						return tag;
					}
					
					public String toString()
					{
						return "<constant tag " + tag + ">";
					}
				};
			
			// An unknown tag means an unknown entry length, so the entries after it could not be
			// parsed.
			default:
				throw new MetaclassLoaderException("unknown constant pool tag: " + tag);
		}
	}
	
	
	/**
	 * By default the pool is ignored. Subclasses that refer to other entries override this.
	 */
	public String toString(ConstantPool pool)
	{
		return toString();
	}
}
