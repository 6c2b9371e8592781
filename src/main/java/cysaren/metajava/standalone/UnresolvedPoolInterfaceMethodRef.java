package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;

/**
 *  An unresolved InterfaceMethodRef entry in a ConstantPool
 */
class UnresolvedPoolInterfaceMethodRef extends UnresolvedPoolItem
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
    UnresolvedPoolInterfaceMethodRef(int classIndex, int nameAndType) {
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
    	return new UnresolvedPoolInterfaceMethodRef(classIndex, nameAndType);
    }

    /**
     *  Resolve this entry in a constant pool
     *
     *  @param      cp the constant pool
     *  @return the resolved entry
     *  @exception  MetaclassLoaderException if the entry is invalid
     */
    ConstantPoolItem resolve(ConstantPool cp) throws MetaclassLoaderException {
        // The method is looked up by name and raw descriptor string, in the interface and the
        // types it inherits from; the descriptor is not parsed here. Interface and class method
        // refs both resolve to a ConstantPoolMethodRef.
        StandaloneMetaclass c = (StandaloneMetaclass) cp.getMetaclass(classIndex);
        ConstantPoolNameAndType nat = cp.getNameAndType(nameAndType);
        Method      method = c.lookupMethod(nat.getName(cp), nat.getTypeDescriptor(cp));
        if (method == null)
            throw new MetaclassLoaderException("can't find method: " + c + "." + nat.getName(cp)
                                               + " " + nat.getTypeDescriptor(cp));
        return new ConstantPoolMethodRef(method);
    }

    /**
     *  Get the tag associated with this type of constant pool item
     *
     *  @return the ConstantPool tag value
     */
    int getTag() {
    	return 11;	// CONSTANT_InterfaceMethodref
    }
}
