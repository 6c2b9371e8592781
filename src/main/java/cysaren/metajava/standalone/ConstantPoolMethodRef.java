/*
 * A method reference entry holding the resolved method, which ConstantPool.getMethod returns once
 * the slot has been resolved.
 */
package cysaren.metajava.standalone;

import cysaren.metajava.Method;

class ConstantPoolMethodRef
extends ConstantPoolItem
{
	ConstantPoolMethodRef(Method method)
	{
		this.method = method;
	}
	
	
	int getTag()
	{
		return 10;	// CONSTANT_Methodref
	}
	
	Method getMethod()
	{
		return method;
	}
	
	
	private Method method;
}
