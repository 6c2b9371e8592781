package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;

/**
 *  Prints the offsets of all non-static fields of the given metaclasses,
 *  using the JDK-specific layouts.
 *
 *  <p> Usage: <code>java cysaren.tools.PrintFieldOffsets <em>CLASSNAME</em>...</code>
 *
 */

public class PrintFieldOffsets {
    public static void main (String[] args) {
	// Offsets come from the running JDK's layout via the system world.
	World world = JDKWorld.SYSTEM_WORLD;
	for (int i = 0; i < args.length; i++) {
	    try {
		printFieldOffsets(world.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		// A class that fails to load is reported on standard output, and the rest are still
		// printed.
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void
    printFieldOffsets(Metaclass c) throws MetaclassLoaderException {
	for (Enumeration e = c.enumerateFields();
	     e.hasMoreElements(); ) {
	    Field field = (Field) e.nextElement();
	    // Static fields have no instance offset, so they are skipped.
	    if (field.isStatic())
		continue;
	    System.out.println(c + "." + field + " " +
		field.getInstanceOffset());
	}
    }
}
