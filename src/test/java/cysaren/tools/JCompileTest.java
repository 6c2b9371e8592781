/*
 * Checks that JCompile compiles a source only when it is stale, and that it throws on a missing
 * source. A second test checks that IntrospectSum writes a class file into the -d directory. It
 * also checks that javac's Main reports failure on a syntax error.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cysaren.tests.IntrospectSum;
import cysaren.tests.SampleProgramsTest;

/**
 * Job 10: only stale sources are compiled, by the javac stand-in.
 */
public class JCompileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text to a new file in the temporary folder and returns that file.
     */
    private File source(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void compilesOnlyStaleSources() throws Exception {
        File source = source("A.java", "class A { }\n");
        File object = new File(folder.getRoot(), "A.class");
        String[] args = {"-g", source.getPath()};
        // The first run prints the source's path and writes A.class next to the source.
        assertEquals(source.getPath() + "\nexit 0", SampleProgramsTest.run("cysaren.tools.JCompile", args));
        assertTrue(object.exists());
        // A fresh source is left alone: javac isn't started.
        assertEquals("exit 0", SampleProgramsTest.run("cysaren.tools.JCompile", args));
        // A source newer than its class file is stale again.
        source.setLastModified(object.lastModified() + 2000);
        // Called in this VM, so the changed modification time is checked directly, with no child
        // run.
        assertTrue(JCompile.needToCompile(source.getPath()));
    }

    /**
     * needToCompile on a source that doesn't exist throws an Error; expected accepts Error or any
     * subclass of it.
     */
    @Test(expected = Error.class)
    public void missingSourceIsAnError() {
        JCompile.needToCompile(new File(folder.getRoot(), "Missing.java").getPath());
    }

    @Test
    public void introspectSumRunsTheCompiler() throws Exception {
        File source = source("B.java", "class B { int f() { return 1; } }\n");
        // IntrospectSum is given -d and the folder, so B.class must appear there.
        IntrospectSum.main(new String[] {"-d", folder.getRoot().getPath(), source.getPath()});
        assertTrue(new File(folder.getRoot(), "B.class").exists());
        // The second statement of C is incomplete, so compile returns false, with its messages
        // going to System.err.
        assertEquals(false, new sun.tools.javac.Main(System.err, "javac")
                     .compile(new String[] {source("C.java", "class C { int x = ; }\n").getPath()}));
    }
}
