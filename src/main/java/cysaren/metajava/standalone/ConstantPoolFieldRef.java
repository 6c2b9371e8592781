/*
 * A field reference entry holding the resolved field, which is the form ConstantPool.getField
 * expects a slot to hold after resolution.
 */
package cysaren.metajava.standalone;

import cysaren.metajava.Field;

class ConstantPoolFieldRef
extends ConstantPoolItem
{
	ConstantPoolFieldRef(Field field)
	{
		this.field = field;
	}
	
	
	int getTag()
	{
		return 9;	// CONSTANT_Fieldref
	}
	
	Field getField()
	{
		return field;
	}
	
	
	private Field field;
}
