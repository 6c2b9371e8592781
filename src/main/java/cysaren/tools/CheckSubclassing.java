/*
 * Loads each named class into a standalone world using the JDK32 layout policy and prints it when
 * its superclass is concrete and outside java.*; a class that fails to load is reported and
 * skipped.
 */
package cysaren.tools;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 * A sample metaprogram that reports classes whose superclass is
 * neither abstract nor part of the java.* packages.
 */

public class CheckSubclassing {

    public static void main(String[] args) {
	World world = new StandaloneWorld(JDKLayoutPolicy.JDK32);

	for (int i = 0; i < args.length; i++) {
	    try {
		checkSubclassing(world.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void checkSubclassing(Metaclass c)
        throws MetaclassLoaderException
    {
	Metaclass s = c.getSuperclass();

	// A class with no superclass is never reported.
	if (s == null) return;
	if (s.isAbstract()) return;
	if (inJavaLibrary(s)) return;

	System.out.println("" + c + " subclasses non-abstract class " + s);
    }

    private static boolean inJavaLibrary(Metaclass c) {
	String name = c.getName();
	// The check is a plain prefix match, so classes in any java.* subpackage count, but javax.*
	// classes do not.
	return name.startsWith("java.");
    }
}
