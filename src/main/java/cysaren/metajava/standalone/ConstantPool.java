/*
 * Holds a class file's constant pool as an array of items indexed as in the file, with slot 0
 * reused for the owning class. Class, field and method references are read in unresolved form and
 * resolved on first access. Each resolved item replaces the unresolved one in its slot, so later
 * lookups reuse it. setOwner has to be called before anything that reaches getOwner or getWorld.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * Representation of the runtime constant pool entries for a type's
 * method bodies.
 */
final class ConstantPool
{
	static ConstantPool read(DataInput stream)
	throws MetaclassLoaderException, IOException
	{
		// The count read is one more than the number of entries, as in the class file format, and
		// slot 0 is never read from the stream; a count of 1 gives a pool with no entries.
		ConstantPoolItem[] pool = new ConstantPoolItem[stream.readUnsignedShort()];
		
		// The step comes from the item just read: a long or double at index 3 moves the next read
		// to index 5 and leaves slot 4 null.
		for (int i = 1; i < pool.length; i += pool[i].entryCount()) {
			pool[i] = ConstantPoolItem.read(stream);
		}
		
		return new ConstantPool(pool);
	}
	
	
	/**
	 * Stores the owner in the otherwise unused slot 0; a second call throws an Error.
	 */
	void setOwner(StandaloneMetaclass c)
	{
		if (pool[0] != null) {
			throw new Error("ConstantPool definingClass already set");
		}
		
		pool[0] = new ConstantPoolClass(c);
	}
	
	/**
	 * Throws NullPointerException if setOwner has not been called, since slot 0 is still null.
	 */
	StandaloneMetaclass getOwner()
	{
		ConstantPoolClass item = (ConstantPoolClass)pool[0];
		return (StandaloneMetaclass)item.getMetaclass();
	}
	
	StandaloneWorld getWorld()
	{
		return getOwner().world;
	}
	
	
	int getSize()
	{
		return pool.length;
	}
	
	
	int getTag(int index)
	{
		// The empty slot after a long or double has tag 0.
		return pool[index] == null ? 0 : pool[index].getTag();
	}
	
	
	/**
	 * Casts without checking, so an index that is not a Utf8 entry throws ClassCastException;
	 * NameAndType and string entries read their text through here.
	 */
	String getName(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolUtf8)pool[index]).getValue();
	}
	
	
	int getInteger(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolInteger)pool[index]).getValue();
	}
	
	
	long getLong(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolLong)pool[index]).getValue();
	}
	
	
	float getFloat(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolFloat)pool[index]).getValue();
	}
	
	
	double getDouble(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolDouble)pool[index]).getValue();
	}
	
	
	/**
	 * Resolution happens once per slot, and the resolved item is written back so the next call
	 * returns it directly.
	 */
	ReferenceType getMetaclass(int index)
	throws MetaclassLoaderException
	{
		ConstantPoolItem p = pool[index];
		if (p instanceof UnresolvedPoolItem) {
			pool[index] = ((UnresolvedPoolItem)p).resolve(this);
		}
		
		return ((ConstantPoolClass)pool[index]).getMetaclass();
	}
	
	
	/**
	 * Reads the name from an unresolved entry without resolving it and without changing the slot;
	 * only a resolved entry goes through its metaclass.
	 */
	String getClassname(int index)
	throws MetaclassLoaderException
	{
		ConstantPoolItem p = pool[index];
		if (p instanceof UnresolvedPoolClass) {
			return ((UnresolvedPoolClass)p).getClassname(this);
		} else {
			return ((Metaclass)((ConstantPoolClass)pool[index]).getMetaclass()).getName();
		}
	}
	
	
	/**
	 * Works for runtime items such as the numeric and string entries; any other kind fails the
	 * cast.
	 */
	Object getConstantValue(int index)
	throws MetaclassLoaderException
	{
		return ((ConstantPoolRuntimeItem)pool[index]).getConstantValue(this);
	}
	
	
	Field getField(int index)
	throws MetaclassLoaderException
	{
		ConstantPoolItem p = pool[index];
		if (p instanceof UnresolvedPoolItem) {
			pool[index] = ((UnresolvedPoolItem)p).resolve(this);
		}
		
		return ((ConstantPoolFieldRef)pool[index]).getField();
	}
	
	
	Method getMethod(int index)
	throws MetaclassLoaderException
	{
		ConstantPoolItem p = pool[index];
		if (p instanceof UnresolvedPoolItem) {
			pool[index] = ((UnresolvedPoolItem)p).resolve(this);
		}
		
		return ((ConstantPoolMethodRef)pool[index]).getMethod();
	}
	
	
	/**
	 * Not resolved: a NameAndType entry keeps its two Utf8 indices and reads them through this
	 * pool when asked.
	 */
	ConstantPoolNameAndType getNameAndType(int index)
	throws MetaclassLoaderException
	{
		return (ConstantPoolNameAndType)pool[index];
	}
	
	
	public String toString(int index)
	{
		return pool[index].toString(this);
	}
	
	
	//====================================================================
	// State
	
	private ConstantPoolItem[] pool;
	
	private ConstantPool(ConstantPoolItem[] pool)
	{
		this.pool = pool;
	}
}
