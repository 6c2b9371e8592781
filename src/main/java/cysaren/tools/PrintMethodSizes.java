/*
 * Loads each named class from the JDK system world. For each method that is neither native nor
 * abstract, it prints the class, the method and the length of its code; load failures go to
 * standard error.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;

/**
 *  Prints the bytecode sizes of all bytecoded methods in the given
 *  cysaren.metajava.Metaclass's.
 *
 *  <p> Usage: <code>java cysaren.tools.PrintMethodSizes <em>CLASSNAME</em>...</code>
 *
 */

public class PrintMethodSizes {
    public static void main (String[] args) {
	World world = JDKWorld.SYSTEM_WORLD;
	for (int i = 0; i < args.length; i++) {
	    try {
		printMethodSizes(world.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.err.println(args[i] + ": " + e);
	    }
	}
	// The program exits with status 0 once all names are handled, even after load failures.
	System.exit(0);
    }

    private static void
    printMethodSizes(Metaclass c) throws MetaclassLoaderException {
	for (Enumeration e = c.enumerateMethods();
	     e.hasMoreElements(); ) {
	    Method method = (Method) e.nextElement();
	    if (method.isNative() || method.isAbstract())
		continue;
	    String index;
	    // Any Throwable while reading the length, for example from getCode returning null, prints
	    // ?? instead.
	    try {
		index = Integer.toString(method.getCode().getCodeLength());
	    } catch (Throwable errno) {
		index = "??";
	    }
	    System.out.println(c + "." + method + " " + index);
	}
    }
}
