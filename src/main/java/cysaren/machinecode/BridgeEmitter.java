package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;

/*
 * Abstract class, with base behavior for lowering bytecodes and
 * javaops methods into machine code.
 */

public abstract class
BridgeEmitter
{
    // Returns a metaobject or null, as appropriate.
    protected Metaobject
    maybeMetaobject(Object object)
    {
	// Null and any non-Metaobject both give null.
	return (object instanceof Metaobject) ? (Metaobject) object : null;
    }

    // Returns the instance offset of the field.
    protected final int
    getFieldOffset(Field field)
	throws CodeGenerationException
    {
	try {
	    // The loader failure is rethrown as CodeGenerationException so callers handle one checked
	    // type, and the message keeps the cause.
	    return field.getInstanceOffset();
	} catch (MetaclassLoaderException error) {
	    throw new CodeGenerationException(
		"getInstanceOffset failed: " + error);
	}
    }
}
