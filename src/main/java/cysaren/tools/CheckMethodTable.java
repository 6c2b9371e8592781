package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 * A sample metaprogram that compares the method table indices of
 * the named classes' instance methods as loaded by the JDK world
 * against those computed by a StandaloneWorld using the JDK32
 * layout policy.
 */

public class CheckMethodTable {

    public static void main(String[] args) {
	World jdk = JDKWorld.SYSTEM_WORLD;
	World standalone = new StandaloneWorld(JDKLayoutPolicy.JDK32);

	for (int i = 0; i < args.length; i++) {
	    try {
		// Load failures in either world skip just this class.
		checkMethodTable(jdk.loadClass(args[i]),
				  standalone.loadClass(args[i]));
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void checkMethodTable(Metaclass c1, Metaclass c2)
        throws MetaclassLoaderException
    {
	System.out.println(c1);

	Enumeration e1 = c1.enumerateMethods();
	Enumeration e2 = c2.enumerateMethods();
	// Methods are paired by position. A name mismatch throws an Error and ends the run.
	while (e1.hasMoreElements() && e2.hasMoreElements()) {
	    Method m1 = (Method) e1.nextElement();
	    Method m2 = (Method) e2.nextElement();
	    if (!m1.getName().equals(m2.getName()))
		throw new Error("method mismatch: " + m1 + " and " + m2);
	    // Static methods are only name-checked; table indices are compared for instance methods
	    // alone.
	    if (m1.isStatic())
		continue;
	    if (getIndex(m1) != getIndex(m2)) {
		System.out.println(c1 + "." + m1 + ": method table mismatch (" +
				   c1.getWorld() + " " + getIndex(m1) + ", " +
				   c2.getWorld() + " " + getIndex(m2) + ")");
	    }
	}
	// The JDK world offers no static initializers, so only its own surplus methods count.
	if (e1.hasMoreElements()) {
	    System.out.println(c1 + ": method count mismatch (" +
			       c1.getWorld() + ", " + c2.getWorld() + ")");
	}
    }

    private static int getIndex(Method method) {
	try {
	    return method.getMethodTableIndex();
	} catch (Throwable e) {
	    return -1; // index unavailable
	}
    }
}
