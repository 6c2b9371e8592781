/*
 * Parses a method's code attribute body from a class file stream in its fixed order. It keeps the
 * stack and local limits, the raw bytecode and the exception table, then passes itself to the
 * defining class's readAttributes for the trailing attributes. As an AttributeReader it supplies
 * handlers from a shared static table, whose two entries both skip their bytes.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

/**
 * Internal representation of Java method bodies, as stored in
 * class files.
 */
final class StandaloneCode
extends Code
implements AttributeReader
{
	private StandaloneMetaclass definer;
	private int maxStack;
	private int maxLocals;
	private byte[] bytecodes;
	private ExceptionHandler[] exceptionHandlers;
	
	StandaloneCode(StandaloneMetaclass definer, DataInput stream)
	throws MetaclassLoaderException, IOException
	{
		this.definer = definer;
		
		// Read in code bytes
		maxStack = stream.readUnsignedShort();
		maxLocals = stream.readUnsignedShort();
		
		// The length is read as a signed int, so it must be positive for the check to pass; a
		// length of 2^31 or more reads as negative.
		int len = stream.readInt();
		definer.check(len > 0, "bytecode vector too short");
		bytecodes = new byte[len];
		stream.readFully(bytecodes);
		
		// Read in exception handlers
		int handlerCount = stream.readUnsignedShort();
		// Methods with no handlers share one empty array instead of allocating their own.
		if (handlerCount != 0) {
			exceptionHandlers = new ExceptionHandler[handlerCount];
			for (int i = 0; i < exceptionHandlers.length; i++) {
				exceptionHandlers[i] = new StandaloneExceptionHandler(stream);
			}
		} else {
			exceptionHandlers = noExceptionHandlers;
		}
		
		// Attributes are optional annotations. The JVM standard
		// dictates that unknown attributes be silently ignored.
		
		definer.readAttributes(this, stream);
	}
	
	
	public Metaclass getDefiningClass()
	{
		return definer;
	}
	
	public int getMaxStack()
	{
		return maxStack;
	}
	
	public int getMaxLocals()
	{
		return maxLocals;
	}
	
	
	public final int getCodeLength()
	{
		return bytecodes.length;
	}
	
	/**
	 * Returns the byte sign-extended, from -128 to 127; for example the byte 0xB1 gives -79, so a
	 * caller needing 0 to 255 has to mask it.
	 */
	public final int getBytecodeI1(int offset)
	{
		return bytecodes[offset];
	}
	
	public ExceptionHandler[] getExceptionHandlers()
	{
		return exceptionHandlers;
	}
	
	
	// Shared empty array
	private static final ExceptionHandler[] noExceptionHandlers = { };
	
	
	//====================================================================
	// Attributes callbacks
	
	private static Hashtable attributeTable = new Hashtable();
	
	static {
		attributeTable.put("LineNumberTable",
			new AttributeHandler() {
				public void read(StandaloneMetaclass definer, Object object, DataInput stream, int length)
				throws IOException, MetaclassLoaderException
				{
					stream.skipBytes(length);
				}
			});
		
		attributeTable.put("LocalVariableTable",
			new AttributeHandler() {
				public void read(StandaloneMetaclass definer, Object object, DataInput stream, int length)
				throws IOException, MetaclassLoaderException
				{
					stream.skipBytes(length);
				}
			});
	}
	
	/**
	 * Returns null for any attribute name not in the table.
	 */
	public AttributeHandler attributeHandler(String name)
	{
		return (AttributeHandler)attributeTable.get(name);
	}
}
