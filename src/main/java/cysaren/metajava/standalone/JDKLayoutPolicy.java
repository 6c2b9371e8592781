/*
 * Lays out instance fields one after another in enumeration order, starting right after the
 * superclass's instance size. Each non-static field gets its offset and a size equal to its VM
 * word count times the policy's word size, with no padding. The final offset becomes the class's
 * instance size.
 */
package cysaren.metajava.standalone;

import java.util.Enumeration;

import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

/**
 * The JDK data layout policy.
 */
public final class JDKLayoutPolicy
extends LayoutPolicy
{
	//====================================================================
	// Singleton layout policies
	
	public static final JDKLayoutPolicy JDK32 = new JDKLayoutPolicy(4);
	
	public static final JDKLayoutPolicy JDK64 = new JDKLayoutPolicy(8);
	
	//====================================================================
	// Layout policy protocol
	
	/**
	 * Compute the layout for the type's fields.
	 */
	public void layoutClass(StandaloneMetaclass c)
	throws MetaclassLoaderException
	{
		Metaclass superclass = c.getSuperclass();
		// Example with JDK32 and a superclass of size 8: a one-word field gets offset 8, a
		// following two-word field gets offset 12, and the instance size is 20.
		int offset = (superclass == null ? 0 : superclass.getInstanceSize());
		
		Enumeration e = c.enumerateFields();
		while (e.hasMoreElements()) {
			StandaloneField field = (StandaloneField)e.nextElement();
			if (! field.isStatic()) {
				field.setInstanceOffset(offset);
                offset += (words(field.getType()) * wordSize);
			}
		}
		
		c.setInstanceSize(offset);
	}
	
	
	private int words(JavaType type)
	{
		return type.vmWords();
	}
	
	
	//====================================================================
	// State
	
	private int wordSize;
	
	JDKLayoutPolicy(int wordSize)
	{
		this.wordSize = wordSize;
	}
	
	
	//====================================================================
	// Convenience
	
	/**
	 * @see Object#toString
	 */
	public String toString()
	{
		// Gives "jdk32" for a word size of 4 and "jdk64" for a word size of 8.
		return "jdk" + (8*wordSize);
	}
}
