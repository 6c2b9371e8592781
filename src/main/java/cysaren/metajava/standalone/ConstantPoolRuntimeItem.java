package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 * Constant pool entries that have a runtime counterpart (i.e.,
 * constants that can be loaded with the <tt>ldc</tt> instruction).
 */
abstract class ConstantPoolRuntimeItem
extends ConstantPoolItem
{
	/**
	 * Return as a wrapper object the runtime equivalent of this constant.
	 */
	abstract Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException;
}
