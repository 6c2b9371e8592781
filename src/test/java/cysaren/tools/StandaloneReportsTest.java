/*
 * Runs three standalone-world report tools in child VMs, each over a sample class and library
 * classes, and checks chosen lines of their output.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cysaren.tests.SampleProgramsTest;

/**
 * Job 6, the standalone reports.
 */
public class StandaloneReportsTest {

    @Test
    public void reportsOnSampleAndLibraryClasses() throws Exception {
        // JDK 17's java.lang.Object fills slots 1 to 11; a superclass's private method isn't overridden.
        String table = SampleProgramsTest.run("cysaren.tools.PrintMethodTable",
                                              new String[] {"cysaren.tests.Pentos", "sun.nio.ch.SelectorImpl"});
        // Pentos's print method is given slot 12, the first after those of Object.
        assertTrue(table, table.startsWith("cysaren.tests.Pentos.method print 12\n"));
        // ensureOpen is shown with no slot, <unassigned>.
        assertTrue(table, table.contains("sun.nio.ch.SelectorImpl.method ensureOpen <unassigned>\n"));
        assertTrue(table, table.endsWith("\nexit 0"));
        // The whole output must match: exactly these four methods, in this order, with their
        // numbers.
        assertEquals("cysaren.tests.Z.method main 2\njava.util.Vector.method clone 1\n"
                     + "java.util.Vector.method addAll 2\njava.util.Vector.method writeObject 2\nexit 0",
                     SampleProgramsTest.run("cysaren.tools.PrintExceptionTableSize",
                                            new String[] {"cysaren.tests.Z", "java.util.Vector"}));
        // Stack produces no line. MetaclassFormatException is reported against its non-abstract
        // superclass. An unknown name gives one error line, and the exit status stays 0.
        assertEquals("cysaren.metajava.MetaclassFormatException subclasses non-abstract class "
                     + "cysaren.metajava.MetaclassLoaderException\n"
                     + "no.such.Klass: cysaren.metajava.MetaclassFormatException: class no.such.Klass not found\nexit 0",
                     SampleProgramsTest.run("cysaren.tools.CheckSubclassing",
                                            new String[] {"java.util.Stack", "cysaren.metajava.MetaclassFormatException",
                                                          "no.such.Klass"}));
    }
}
