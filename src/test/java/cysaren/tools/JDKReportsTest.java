/*
 * Runs the JDK-world report tools in child VMs, each given one real class and the unknown name
 * Nope. For each it checks the lines for the class and that an unknown name costs only one line:
 * the run still exits with 0.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cysaren.tests.SampleProgramsTest;

/**
 * Jobs 6 and 7: the JDK world's reports, and its comparisons with the standalone world.
 */
public class JDKReportsTest {

    /**
     * The line expected for Nope from most of the tools; PrintJDKClassInitializers reports a
     * different exception.
     */
    private static final String NOPE = "Nope: cysaren.metajava.MetaclassLoaderException: java.lang.ClassNotFoundException: Nope\n";

    /**
     * The tool's name contains dots, so run uses it exactly as written.
     */
    private static String run(String tool, String name) throws Exception {
        return SampleProgramsTest.run("cysaren.tools." + tool, new String[] {name, "Nope"});
    }

    @Test
    public void reportsOfTheJDKWorld() throws Exception {
        // Instance fields only, at this VM's offsets.
        assertTrue(run("PrintFieldOffsets", "java.lang.String").matches(
            "java.lang.String.value \\d+\njava.lang.String.coder \\d+\njava.lang.String.hash \\d+\n"
            + "java.lang.String.hashIsZero \\d+\n" + NOPE + "exit 0"));
        // Exactly two methods of Hello are listed, with the sizes 5 and 9.
        assertEquals("cysaren.tests.Hello.<init>() 5\ncysaren.tests.Hello.main(java.lang.String[]) 9\n" + NOPE + "exit 0",
                     run("PrintMethodSizes", "cysaren.tests.Hello"));
    }

    @Test
    public void worldsCompared() throws Exception {
        // Offsets differ from the JDK32 layout; the method tables agree.
        String offsets = run("CheckFieldOffsets", "java.lang.String");
        // The size line sets the host JDKWorld's size against 16 in the JDK32 standalone layout.
        // {4} then requires exactly four offset-mismatch lines before Nope's line.
        assertTrue(offsets, offsets.matches("java.lang.String\njava.lang.String: size mismatch \\(JDKWorld \\d+, StandaloneWorld\\(jdk32\\) 16\\)\n"
                                            + "(java.lang.String.\\w+: offset mismatch .*\n){4}" + NOPE + "exit 0"));
        // ArrayList gets only its name line, so no entry of its method table differs.
        assertEquals("java.util.ArrayList\n" + NOPE + "exit 0", run("CheckMethodTable", "java.util.ArrayList"));
        // For Nope this tool reports a MetaclassFormatException rather than the loader exception
        // above.
        assertEquals("cysaren.tests.X.requiresDeferredResolution() = true\nNope: cysaren.metajava.MetaclassFormatException: class Nope not found\nexit 0",
                     run("PrintJDKClassInitializers", "cysaren.tests.X"));
    }
}
