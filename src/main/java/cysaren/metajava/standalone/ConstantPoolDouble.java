package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * An 8-byte double constant that takes two pool slots.
 */
class ConstantPoolDouble
extends ConstantPoolRuntimeItem
{
	private double value;
	
	ConstantPoolDouble(double value)
	{
		this.value = value;
	}
	
	double getValue()
	{
		return value;
	}
	
	int getTag()
	{
		return 6;	// CONSTANT_Double
	}
	
	
	Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException
	{
		// Each call returns a new wrapper object.
		return new Double(value);
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		// Reads 8 big-endian bytes as an IEEE 754 double.
		return new ConstantPoolDouble(stream.readDouble());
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
		return "double " + value;
	}
}
