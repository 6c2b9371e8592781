/*
 * Loads each named class from a standalone world that uses the JDK32 layout policy and prints the
 * method table index of each non-static method. A load failure is printed to standard output, and
 * the next name is tried.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 *  Prints the method table indices of all non-static methods of the given
 *  metaclasses.
 *
 *  <p> Usage: <code>java cysaren.tools.PrintMethodTable <em>CLASSNAME</em>...</code>
 *
 */

public class PrintMethodTable {
    public static void
    main (String[] args) {
	World world = new StandaloneWorld(JDKLayoutPolicy.JDK32);
	for (int i = 0; i < args.length; i++)
	    try {
		printMethodTable(world.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
    }

    private static void
    printMethodTable (Metaclass c) throws MetaclassLoaderException {
	for (Enumeration e = c.enumerateMethods(); e.hasMoreElements(); ) {
	    Method method = (Method) e.nextElement();
	    if (method.isStatic())
		continue;
	    String index;
	    // Any Throwable while fetching the index prints <unassigned> in its place, so one method
	    // does not stop the listing.
	    try {
		index = Integer.toString(method.getMethodTableIndex());
	    } catch (Throwable e1) {
		index = "<unassigned>";
	    }
	    System.out.println(c + "." + method + " " + index);
	}
    }
}
