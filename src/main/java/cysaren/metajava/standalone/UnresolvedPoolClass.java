package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.ReferenceType;

/**
 *  An unresolved ClassRef entry in the constant pool of a classfile
 */
class UnresolvedPoolClass extends UnresolvedPoolItem
{
    /**
     * Index of the UTF8 entry with the class name in internal form.
     */
    private int index;

    /**
     *  Constructor
     *
     *  @param      index the UTF8 entry index
     */
    UnresolvedPoolClass(int index) {
    	this.index = index;
    }

    /**
     *  Read a ClassRef entry from a data stream
     *
     *  @param      stream the data stream
     *  @return the class reference
     *  @exception  IOException if the entry could not be read
     */
    static ConstantPoolItem read(DataInput stream) 
    	throws IOException 
    {
    	return new UnresolvedPoolClass(stream.readUnsignedShort());
    }

    /**
     *  Resolve this entry in a constant pool
     *
     *  @param      pool the constant pool
     *  @return the resolved entry
     *  @exception  MetaclassLoaderException if the constant pool is invalid
     */
    ConstantPoolItem resolve(ConstantPool pool) 
    	throws MetaclassLoaderException
    {
    	// The name is already dotted here.
    	String name = getClassname(pool);
    	Metaclass owner = pool.getOwner();

    	// Array class names start with '[' and are parsed, undotted, as type descriptors, for
    	// example "[Ljava/lang/String;". Other names are looked up by the owning class. An empty
    	// name throws on charAt(0).
    	return new ConstantPoolClass(
    		    name.charAt(0) == '['
    		     ? (ReferenceType) owner.getWorld().parseType(pool.getName(index), owner)
    		     : owner.findClass(name));
    }

    /**
     *  get the dotted name of the referenced class
     *
     *  @param      pool the constant pool
     *  @return the name
     *  @exception  MetaclassLoaderException if the pool is invalid
     */
    String getClassname(ConstantPool pool) 
    	throws MetaclassLoaderException 
    {
    	// Slashes become dots, so "java/lang/String" becomes "java.lang.String". The result is
    	// interned, so equal names share one String instance.
    	return pool.getName(index).replace('/', '.').intern();
    }

    /**
     *  Get the tag associated with this type of constant pool item
     *
     *  @return the ConstantPool tag value
     */
    int getTag() {
    	return 7;	// CONSTANT_Class
    }
}
