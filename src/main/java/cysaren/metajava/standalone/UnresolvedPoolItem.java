package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 *  An unresolved entry in the ConstantPool
 */
abstract class UnresolvedPoolItem extends ConstantPoolItem
{
    /**
     *  Resolve this entry in a constant pool
     *
     *  @param      cp the constant pool
     *  @return the resolved entry
     *  @exception  MetaclassLoaderException if the entry is invalid
     */
    abstract ConstantPoolItem   resolve(ConstantPool cp) 
    	throws MetaclassLoaderException;
}
