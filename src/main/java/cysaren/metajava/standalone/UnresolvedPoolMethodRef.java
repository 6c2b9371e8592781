package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 *  An unresolved MethodRef entry in a ConstantPool
 */
class UnresolvedPoolMethodRef extends UnresolvedPoolItem
{
    /**
     * Both indices point into the same constant pool and are read as u2 values, 0 to 65535.
     */
    private int classIndex;
    private int nameAndType;

    /**
     *  Constructor
     *
     *  @param      classIndex the class entry index
     *  @param      nameAndType the UTF8 name&type descriptor index
     */
    UnresolvedPoolMethodRef(int classIndex, int nameAndType) {
    	this.classIndex = classIndex;
    	this.nameAndType = nameAndType;
    }

    /**
     *  Read a method reference entry from a data stream
     *
     *  @param      stream the data stream
     *  @return the method reference
     *  @exception  IOException if the entry could not be read
     */
    static ConstantPoolItem read(DataInput stream) 
    	throws IOException 
    {
    	// Classfile order: class index first, then name-and-type index.
    	int classIndex = stream.readUnsignedShort();
    	int nameAndType = stream.readUnsignedShort();
    	return new UnresolvedPoolMethodRef(classIndex, nameAndType);
    }

    /**
     *  Resolve this entry in a constant pool
     *
     *  @param      cp the constant pool
     *  @return the resolved entry
     *  @exception  MetaclassLoaderException if the entry is invalid
     */
    ConstantPoolItem resolve(ConstantPool cp) throws MetaclassLoaderException
    {
		// The class is resolved first, then the method is looked up in it and the types
		// it inherits from by name and raw descriptor string. The methods of an array
		// type, such as long[].clone(), are those of java.lang.Object.
		ReferenceType t = cp.getMetaclass(classIndex);
		StandaloneMetaclass c = (StandaloneMetaclass)
		    (t instanceof Metaclass ? t : cp.getWorld().getObjectClass());
		ConstantPoolNameAndType nat = cp.getNameAndType(nameAndType);
		Method      method = c.lookupMethod(nat.getName(cp), nat.getTypeDescriptor(cp));
		if (method == null)
		    throw new MetaclassLoaderException("can't find method: " + c + "."
		                                       + nat.getName(cp) + " "
		                                       + nat.getTypeDescriptor(cp));
		return new ConstantPoolMethodRef(method);
    }

    /**
     *  Get the tag associated with this type of constant pool item
     *
     *  @return the ConstantPool tag value
     */
    int getTag() {
    	return 10;	// CONSTANT_Methodref
    }
}
