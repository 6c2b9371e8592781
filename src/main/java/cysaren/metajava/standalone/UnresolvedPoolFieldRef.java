package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;

/**
 *  An unresolved FieldRef entry in a ConstantPool
 */
class UnresolvedPoolFieldRef extends UnresolvedPoolItem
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
    UnresolvedPoolFieldRef(int classIndex, int nameAndType) {
    	this.classIndex = classIndex;
    	this.nameAndType = nameAndType;
    }

    /**
     *  Read a field reference entry from a data stream
     *
     *  @param      stream the data stream
     *  @return the field reference
     *  @exception  IOException if the entry could not be read
     */
    static ConstantPoolItem read(DataInput stream) 
    	throws IOException 
    {
    	// Classfile order: class index first, then name-and-type index.
    	int classIndex = stream.readUnsignedShort();
    	int nameAndType = stream.readUnsignedShort();

    	return new UnresolvedPoolFieldRef(classIndex, nameAndType);
    }

    /**
     *  Resolve this entry in a constant pool
     *
     *  @param      cp the constant pool
     *  @return the resolved entry
     *  @exception  MetaclassLoaderException if the entry is invalid
     */
    ConstantPoolItem resolve(ConstantPool cp) throws MetaclassLoaderException {
    	// The class entry is resolved first, and the field is looked up in that class and the
    	// types it inherits from. The descriptor is parsed into a type before the lookup, so
    	// fields are matched by name and resolved type.
    	StandaloneMetaclass c = (StandaloneMetaclass) cp.getMetaclass(classIndex);
    	ConstantPoolNameAndType nat = cp.getNameAndType(nameAndType);
    	String      signature = nat.getTypeDescriptor(cp);
    	JavaType    type = cp.getWorld().parseType(signature, cp.getOwner());

    	Field field = c.lookupField(nat.getName(cp), type);
    	if (field == null)
    	    throw new MetaclassLoaderException("can't find field: " + c + "." + nat.getName(cp)
    	                                       + " " + signature);
    	return new ConstantPoolFieldRef(field);
    }

    /**
     *  Get the tag associated with this type of constant pool item
     *
     *  @return the ConstantPool tag value
     */
    int getTag() {
    	return 9;	// CONSTANT_Fieldref
    }
}
