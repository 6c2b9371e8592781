/*
 * Reads class files out of a zip-format archive: it turns a dotted class name into the entry path
 * and returns a buffered data stream over that entry, or null when it cannot.
 */
package cysaren.metajava.standalone;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.util.zip.ZipFile;

class ArchiveClassSource
extends ClassSource
{
	private ZipFile archive;
	
	private ArchiveClassSource(ZipFile file)
	{
		archive = file;
	}
	
	public DataInput findClass(String classname)
	{
		try {
			// Any exception while looking up or opening the entry yields null rather than
			// propagating.
			return new DataInputStream(
				new BufferedInputStream(
					archive.getInputStream(archive.getEntry(entryname(classname)))));
			
		} catch (Exception e) {
			return null;
		}
	}
	
	private static String entryname(String classname)
	{
		// Example: "java.lang.Object" becomes "java/lang/Object.class", and a name with no dots,
		// such as "Foo", becomes "Foo.class".
		StringBuffer buffer = new StringBuffer();
		
		for (int pos = 0; ; ) {
			// Archive entries always use '/' between path components
			if (pos > 0) buffer.append("/");
			
			int nextpos = classname.indexOf('.', pos);
			if (nextpos == -1) {
				buffer.append(classname.substring(pos));
				break;
			}
			
			buffer.append(classname.substring(pos, nextpos));
			pos = nextpos + 1;
		}
		buffer.append(".class");
		
		return buffer.toString();
	}
	
	public static ClassSource forFile(File file)
	{
		try {
			// A file that cannot be opened as a zip archive gives null rather than an exception.
			return new ArchiveClassSource(new ZipFile(file));
		} catch (Exception e) {
			return null;
		}
	}
	
	public String toString()
	{
		return "{ArchiveClassSource " + archive + "}";
	}
}
