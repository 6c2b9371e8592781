/*
 * Keeps the two Utf8 indices of a name-and-type entry rather than the strings, and looks both up
 * in the pool only when getName or getTypeDescriptor is called.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * Representation of a constant pool name and type reference.
 */
class ConstantPoolNameAndType
extends ConstantPoolItem
{
	/**
	 * Read in a NameAndType reference.
	 */
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		// The name index comes first and the descriptor index second, each as an unsigned 16-bit
		// value.
		int nameIndex = stream.readUnsignedShort();
		int descriptorIndex = stream.readUnsignedShort();
		
		return new ConstantPoolNameAndType(nameIndex, descriptorIndex);
	}
	
	
	ConstantPoolNameAndType(int nameIndex, int descriptorIndex)
	{
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
	}
	
	
	/**
	 * The pool passed in has to be the one this entry was read from, because the indices only mean
	 * something there.
	 */
	public String getName(ConstantPool pool)
	throws MetaclassLoaderException
	{
		return pool.getName(nameIndex);
	}
	
	
	public String getTypeDescriptor(ConstantPool pool)
	throws MetaclassLoaderException
	{
		return pool.getName(descriptorIndex);
	}
	
	
	int getTag()
	{
		return 12;	// CONSTANT_NameAndType
	}
	
	
	private int nameIndex;
	private int descriptorIndex;
}
