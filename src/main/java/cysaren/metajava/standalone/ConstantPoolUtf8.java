package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

/**
 * Representation of a string, as encoded in the Java constant pool.
 *
 * These are simple strings in UTF8 format, used for class names,
 * field names, etc.
 */
class ConstantPoolUtf8
extends ConstantPoolItem
{
	/**
	 * Already decoded from the file's modified UTF-8 form.
	 */
	private String value;
	
	ConstantPoolUtf8(String value)
	{
		this.value = value;
	}
	
	String getValue()
	{
		return value;
	}
	
	int getTag()
	{
		return 1;	// CONSTANT_Utf8
	}
	
	
	static ConstantPoolItem read(DataInput stream)
	throws IOException
	{
		// readUTF reads a u2 byte length, then modified UTF-8 bytes.
		return new ConstantPoolUtf8(stream.readUTF());
	}
}
