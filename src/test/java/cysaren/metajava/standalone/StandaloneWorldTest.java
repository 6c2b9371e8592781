/*
 * Loads classes through StandaloneWorld and checks what it makes of them. It checks the printout
 * of a sample class and of a runtime-image class, Sub's resolved constant pool and the class-file
 * versions the world accepts. Base, Iface, SubIface and Sub exist to give use references that name
 * one class but resolve to another.
 */
package cysaren.metajava.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.common.Printing;
import cysaren.tests.SampleProgramsTest;

public class StandaloneWorldTest {

    static class Base {
        int f;
        void m() { }
    }

    interface Iface {
        void n();
    }

    interface SubIface extends Iface { }

    static abstract class Sub extends Base implements SubIface {
        /**
         * m, n and i.n name Sub or SubIface in their references but are declared in Base and
         * Iface; the casts and clone put array classes in the pool, and 1234567890123L adds a
         * two-slot long.
         */
        long use(Object o, SubIface i, int k) {
            m();
            n();
            i.n();
            // 1000 does not fit iinc's signed byte, so this becomes a six-byte wide iinc at 14,
            // and the next instruction sits at 20.
            k -= 1000;
            if (k > f)
                k = ((String[]) o).length;
            return 1234567890123L + k + ((long[]) new long[0].clone()).length;
        }
    }

    /** Job 5: a sample class and a class of the runtime image (version 61, invokedynamic). */
    @Test
    public void printsClassesAsLoaded() throws Exception {
        String text = SampleProgramsTest.run("cysaren.metajava.standalone.StandaloneWorld",
                                             new String[] {"cysaren.tests.Hello", "java.lang.String"});
        assertTrue(text, text.startsWith("class cysaren.tests.Hello\n  extends java.lang.Object\n"));
        assertTrue(text, text.contains("5\t invokevirtual java.io.PrintStream.println(java.lang.String)\n"));
        assertTrue(text, text.contains("final class java.lang.String\n  extends java.lang.Object\n"
                                        + "  implements java.io.Serializable, java.lang.Comparable, "));
        assertTrue(text, text.contains(" invokedynamic <constant tag 18>\n"));
        assertTrue(text, text.endsWith("}\nexit 0"));
    }

    /** References naming a class that inherits the member, array classes, the slot after a long. */
    @Test
    public void resolvesThePoolOfAVersion52Class() throws Exception {
        Metaclass sub = new StandaloneWorld().loadClass(Sub.class.getName());
        String resolved = " ";
        // Pool index 0 is unused, so the walk starts at 1; tag 5 is a long, 7 a class, 9 a field,
        // and 10 and 11 a method or interface method.
        for (int i = 1; i < sub.getConstantPoolSize(); i++)
            switch (sub.getConstantTag(i)) {
                case 5: assertEquals(0, sub.getConstantTag(i + 1)); break;
                case 7: resolved += sub.getConstantClass(i) + " "; break;
                case 9: resolved += sub.getConstantField(i).getQualifiedName() + " "; break;
                case 10: case 11: resolved += sub.getConstantMethod(i).getQualifiedName() + " "; break;
            }
        String base = Base.class.getName(), iface = Iface.class.getName();
        for (String name : new String[] {base + ".m", base + ".f", iface + ".n", "java.lang.Object.clone",
                                         "java.lang.String[]", "long[]"})
            assertTrue(resolved, resolved.contains(" " + name + " "));
        // Sub's pool never names java.lang.Class, and getPoolIndex answers -1 for it.
        assertEquals(-1, sub.getPoolIndex(sub.getWorld().getClassClass()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Printing.printMethod(new PrintStream(bytes, true), sub.getMethod("use"), 0);
        String text = bytes.toString();
        assertTrue(text, text.contains("14\t wide iinc 3 by -1000\n  20\t iload_3\n"));
        assertTrue(text, text.contains("if_icmple "));
    }

    /** A world with no class path still finds java.lang.Object in the runtime image. */
    @Test
    public void acceptsVersions45_3To61() throws Exception {
        InputStream in = Base.class.getResourceAsStream("StandaloneWorldTest$Base.class");
        byte[] file = new byte[4096];
        // copyOf trims the buffer to the byte count that read returned.
        file = java.util.Arrays.copyOf(file, in.read(file));
        int[][] versions = {{45, 3}, {61, 0}, {45, 2}, {62, 0}};
        for (int v = 0; v < versions.length; v++) {
            // Bytes 4 and 5 of a class file hold the minor version and bytes 6 and 7 the major;
            // the first two pairs must load, and the last two must throw MetaclassFormatException.
            file[5] = (byte) versions[v][1];
            file[6] = 0;
            file[7] = (byte) versions[v][0];
            try {
                Metaclass c = new StandaloneWorld(new String[0], null)
                    .loadClass(new DataInputStream(new ByteArrayInputStream(file)));
                assertTrue(v < 2);
                assertEquals("java.lang.Object", c.getSuperclass().getName());
            } catch (MetaclassFormatException e) {
                assertTrue(e.toString(), v >= 2);
            }
        }
    }
}
