/*
 * Loads each named class from a standalone world that uses the JDK32 layout policy. For each
 * method that has code and a non-empty exception-handler table, it prints the class, the method
 * and the number of handlers.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 *  Prints the number of cysaren.metajava.ExceptionHandler's in the
 *  cysaren.metajava.Code attribute's of all the cysaren.metajava.Method's
 *  of the given cysaren.metajava.Metaclass's.
 *
 *  <p> Usage: <code>java cysaren.tools.PrintExceptionTableSize&nbsp;<em>CLASSNAME</em>...</code>
 *
 */

public class PrintExceptionTableSize {
    public static void main (String[] args) {
	World world = new StandaloneWorld(JDKLayoutPolicy.JDK32);
	for (int i = 0; i < args.length; i++)
	    try {
		// A class that fails to load is reported on standard output, and the loop continues with
		// the next name.
		printExceptionTableSize(world.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
    }

    private static void
    printExceptionTableSize(Metaclass c) throws MetaclassLoaderException {
	for (Enumeration e = c.enumerateMethods();
	     e.hasMoreElements(); ) {
	    Method method = (Method) e.nextElement();
	    Code code = method.getCode();
	    // Methods without a Code attribute print nothing, and so do methods whose handler table is
	    // null or empty.
	    if (code == null)
		continue;
	    ExceptionHandler[] handlers = code.getExceptionHandlers();
	    if (handlers != null && handlers.length > 0)
		System.out.println(c + "." + method + " " + handlers.length);
	}
    }
}
