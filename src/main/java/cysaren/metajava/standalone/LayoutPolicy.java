package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 * A policy for controlling the layout of object instances.
 */
public abstract class LayoutPolicy
{
	/**
	 * An inner class, so each instance belongs to an enclosing LayoutPolicy. It declares no
	 * members.
	 */
	public abstract class LayoutData
	{
		
	}
	
	/**
	 * Controls the layout of instances of the class.
	 */
	public abstract void layoutClass(StandaloneMetaclass c)
	throws MetaclassLoaderException;
}
