/*
 * A string literal entry that stores only the index of its Utf8 entry and reads the text through
 * the pool on demand; its runtime value is that Java String itself.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolString
extends ConstantPoolRuntimeItem
{
	ConstantPoolString(int index)
	{
		this.index = index;
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		return new ConstantPoolString(stream.readUnsignedShort());
	}
	
	
	Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException
	{
		return pool.getName(index);
	}
	
	
	//====================================================================
	// Convenience
	
	public String toString()
	{
		return "String <unresolved reference to pool index " + index + ">";
	}
	
	/**
	 * Shows the literal in quotes, for example "hi" for a Utf8 entry holding hi, and falls back to
	 * the index form if the lookup throws MetaclassLoaderException.
	 */
	public String toString(ConstantPool pool)
	{
		try {
			return "\"" + pool.getName(index) + "\"";
		} catch (MetaclassLoaderException e) {
			return this.toString();
		}
	}
	
	
	//====================================================================
	// State
	
	private int index;
	
	
	//====================================================================
	// ConstantPoolItem protocol
	
	int getTag()
	{
		return 8;	// CONSTANT_String
	}
}
