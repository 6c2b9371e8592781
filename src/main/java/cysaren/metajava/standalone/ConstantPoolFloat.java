/*
 * A float pool entry that reads its 4-byte IEEE 754 value with DataInput.readFloat and hands it
 * out either raw through getValue or boxed as a Float through getConstantValue. It takes one pool
 * slot, unlike long and double.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolFloat
extends ConstantPoolRuntimeItem
{
	private float value;
	
	ConstantPoolFloat(float value)
	{
		this.value = value;
	}
	
	float getValue()
	{
		return value;
	}
	
	int getTag()
	{
		return 4;	// CONSTANT_Float
	}
	
	
	Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException
	{
		return new Float(value);
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		return new ConstantPoolFloat(stream.readFloat());
	}
	
	
	//====================================================================
	// Convenience
	
	public String toString()
	{
		return "float " + value;
	}
}
