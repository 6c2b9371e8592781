/*
 * A class pool entry holding an already resolved type, also used for the owner stored in slot 0.
 */
package cysaren.metajava.standalone;

import cysaren.metajava.ReferenceType;

class ConstantPoolClass
extends ConstantPoolItem
{
	ConstantPoolClass(ReferenceType c)
	{
		this.c = c;
	}
	
	
	int getTag()
	{
		return 7;	// CONSTANT_Class
	}
	
	ReferenceType getMetaclass()
	{
		return c;
	}
	
	
	private ReferenceType c;
}
