package cysaren.metajava.standalone;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Reads class files out of the running JDK's runtime image (the jrt: file system), which holds
 * the class library that classes.zip held under JDK 1.1.
 */
class RuntimeImageClassSource
extends ClassSource
{
	private Path packages;
	
	private RuntimeImageClassSource(Path packages)
	{
		this.packages = packages;
	}
	
	public DataInput findClass(String classname)
	{
		try {
			// /packages/a.b holds one link per module with classes in package a.b, and each link
			// leads to that module's root. A class in the unnamed package throws and yields null.
			int dot = classname.lastIndexOf('.');
			DirectoryStream modules = Files.newDirectoryStream(packages.resolve(classname.substring(0, dot)));
			try {
				for (Iterator i = modules.iterator(); i.hasNext(); ) {
					Path file = ((Path) i.next()).resolve(classname.replace('.', '/') + ".class");
					if (Files.exists(file)) {
						return new DataInputStream(
							new BufferedInputStream(
								Files.newInputStream(file)));
					}
				}
			} finally {
				modules.close();
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns null when the running JDK has no runtime image.
	 */
	public static ClassSource forRuntimeImage()
	{
		try {
			return new RuntimeImageClassSource(
				FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/packages"));
		} catch (Exception e) {
			return null;
		}
	}
	
	public String toString()
	{
		return "{RuntimeImageClassSource}";
	}
}
