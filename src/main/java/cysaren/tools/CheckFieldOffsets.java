/*
 * Loads each class named on the command line into the JDK world and into a standalone world using
 * the JDK32 layout policy, then prints any difference between the two in instance size or instance
 * field offsets.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 * A sample metaprogram that compares instance sizes and field offsets
 * of the named classes as loaded by the JDK world against those
 * computed by a StandaloneWorld using the JDK32 layout policy.
 */

public class CheckFieldOffsets {

    public static void main(String[] args) {
	World jdk = JDKWorld.SYSTEM_WORLD;
	World standalone = new StandaloneWorld(JDKLayoutPolicy.JDK32);
	
	for (int i = 0; i < args.length; i++) {
	    // A load failure in either world is printed, and the loop moves on to the next name.
	    try {
		checkFieldOffsets(jdk.loadClass(args[i]),
				    standalone.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void checkFieldOffsets(Metaclass c1, Metaclass c2)
            throws MetaclassLoaderException
    {
	System.out.println(c1);

	if (c1.getInstanceSize() != c2.getInstanceSize()) {
	    System.out.println(c1 + ": size mismatch (" +
			       c1.getWorld() + " " + c1.getInstanceSize() + ", " +
			       c2.getWorld() + " " + c2.getInstanceSize() + ")");
	}

	Enumeration e1 = c1.enumerateFields();
	Enumeration e2 = c2.enumerateFields();
	// Fields are paired by position, so both worlds must list them in the same order; a name
	// mismatch throws an Error, which the catch in main does not handle, so the whole run ends.
	while (e1.hasMoreElements()) {
	    Field f1 = (Field) e1.nextElement();
	    Field f2 = (Field) e2.nextElement();
	    if (!f1.getName().equals(f2.getName()))
		throw new Error("field mismatch: " + f1 + " and " + f2);
	    // Static fields are skipped because only instance fields have an offset to compare.
	    if (f1.isStatic())
		continue;
	    if (f1.getInstanceOffset() != f2.getInstanceOffset()) {
		System.out.println(c1 + "." + f1 + ": offset mismatch (" +
				   c1.getWorld() + " " + f1.getInstanceOffset() + ", " +
				   c2.getWorld() + " " + f2.getInstanceOffset() + ")");
	    }
	}
    }
}
