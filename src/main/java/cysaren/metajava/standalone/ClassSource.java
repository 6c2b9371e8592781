/*
 * Chooses how to read class files from a classpath element: directories go to
 * DirectoryClassSource, other readable files are tried as archives, and unreadable paths give
 * null. Both readers return null from findClass on failure.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.File;

/**
 * Reader for class file data.
 */
abstract class ClassSource
{
	public abstract DataInput findClass(String classname);
	
	
	public static ClassSource forFile(String filename)
	{
		return forFile(new File(filename));
	}
	
	public static ClassSource forFile(File file)
	{
		if (! file.canRead()) return null;
		
		if (file.isDirectory()) {
			return DirectoryClassSource.forFile(file);
		} else {
			// It may be an archive...
			return ArchiveClassSource.forFile(file);
		}
	}
}
