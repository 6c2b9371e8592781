/*
 * Reads class files from a directory tree. It maps a dotted class name to a relative path built
 * with the platform's file separator and opens that file as a buffered data stream.
 */
package cysaren.metajava.standalone;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

class DirectoryClassSource
extends ClassSource
{
	private File directory;
	
	private DirectoryClassSource(File directory)
	{
		this.directory = directory;
	}
	
	
	public DataInput findClass(String classname)
	{
		try {
			String name = filename(classname);
			
			// A missing file makes FileInputStream throw FileNotFoundException, which is caught
			// here and turned into null.
			return new DataInputStream(
				new BufferedInputStream(
					new FileInputStream(
						new File(directory, name))));
			
		} catch (Exception e) {
			// Tolerate other kinds of I/O errors as well...
			return null;
		}
	}
	
	
	private static final String pathsep = System.getProperty("file.separator");
	
	/**
	 * Example on a system whose separator is "/": "a.b.C" becomes "a/b/C.class", opened relative
	 * to the directory.
	 */
	private static String filename(String classname)
	{
		StringBuffer buffer = new StringBuffer();
		
		for (int pos = 0; ; ) {
			// If necessary append File.separator
			if (pos > 0) buffer.append(pathsep);
			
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
	
	
	/**
	 * Makes no checks itself; ClassSource.forFile only comes here after finding a readable
	 * directory.
	 */
	public static ClassSource forFile(File file)
	{
		return new DirectoryClassSource(file);
	}
	
	
	public String toString()
	{
		return "{DirectoryClassSource " + directory + "}";
	}
}
