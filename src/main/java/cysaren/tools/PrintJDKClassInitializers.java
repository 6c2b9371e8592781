package cysaren.tools;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 *  Prints, for each given class, whether it requires deferred resolution,
 *  comparing the answers of the standalone world and the JDK world and
 *  reporting both when they differ.
 *
 *  @see cysaren.metajava.Metaclass#requiresDeferredResolution()
 *
 */

public class PrintJDKClassInitializers {
    public static void main(String[] args) {
	World jdk = JDKWorld.SYSTEM_WORLD;
	World standalone = new StandaloneWorld();
	for (int i = 0; i < args.length; i++) {
	    try {
		// The class is loaded in both worlds. If either load fails, the class is reported and
		// skipped. If the standalone load fails, the JDK world is never asked.
		Metaclass sc = standalone.loadClass(args[i]);
		Metaclass jc = jdk.loadClass(args[i]);
		boolean sr = sc.requiresDeferredResolution();
		boolean jr = jc.requiresDeferredResolution();
		System.out.print(
		    args[i] + ".requiresDeferredResolution() = ");
		// When the worlds agree, the shared answer is printed. When they differ, UNCERTAIN is
		// printed with both values.
		if (sr == jr)
		    System.out.println(sr);
		else System.out.println("UNCERTAIN (standalone: " + sr +
					", jdk: " + jr + ")");
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void
    maybePrintClassInitializer(Metaclass c) throws MetaclassLoaderException {
	if (c.requiresDeferredResolution())
	    System.out.println(c);
    }
}
