/*
 * Declares the callback that reads the body of one named attribute, bytecount bytes long, from a
 * class file stream for its defining class.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * Callback for processing attributes of various kinds.
 */
abstract class AttributeHandler
{
	public abstract void read(StandaloneMetaclass definer, Object thing, DataInput stream, int bytecount)
	throws IOException, MetaclassLoaderException;
}
