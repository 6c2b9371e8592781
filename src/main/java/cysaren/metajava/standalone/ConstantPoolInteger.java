/*
 * An int pool entry read as 4 big-endian bytes by DataInput.readInt, so it keeps its sign.
 * getValue gives the raw int and getConstantValue boxes it as an Integer. Like float, it takes one
 * pool slot.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolInteger
extends ConstantPoolRuntimeItem
{
	private int value;
	
	ConstantPoolInteger(int value)
	{
		this.value = value;
	}
	
	int getValue()
	{
		return value;
	}
	
	
	int getTag()
	{
		return 3;	// CONSTANT_Integer
	}
	
	
	Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException
	{
		return new Integer(value);
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		return new ConstantPoolInteger(stream.readInt());
	}
	
	
	//====================================================================
	// Convenience
	
	public String toString()
	{
		return "int " + value;
	}
}
