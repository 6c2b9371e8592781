package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * An 8-byte long constant that takes two pool slots.
 */
class ConstantPoolLong
extends ConstantPoolRuntimeItem
{
	private long value;
	
	ConstantPoolLong(long value)
	{
		this.value = value;
	}
	
	
	long getValue()
	{
		return value;
	}
	
	int getTag()
	{
		return 5;	// CONSTANT_Long
	}
	
	
	Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException
	{
		// Each call returns a new wrapper object.
		return new Long(value);
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		// Reads 8 big-endian bytes as a signed long.
		return new ConstantPoolLong(stream.readLong());
	}
	
	
	//====================================================================
	// Pool entries taking two slots are double-cells. Of course, a
	// constant per se occupies only one slot, but the class file format
	// pretends otherwise.
	
	public int entryCount()
	{
		// Returning 2 makes ConstantPool.read skip the following slot, which stays null.
		return 2;
	}
	
	
	//====================================================================
	// Convenience
	
	public String toString()
	{
		return "long " + value;
	}
}
