package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cysaren.tests.SampleProgramsTest;

/**
 * Job 1, compiling methods into code files.
 */
public class PrecompileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String precompile(String options) throws Exception {
        return SampleProgramsTest.run("cysaren.tools.Precompile",
                                      ("-s --exit-on-completion " + options).split(" "));
    }

    @Test
    public void writesOneFilePerMethodForEachTarget() throws Exception {
        String dir = folder.getRoot() + "/cache";
        String hello = "Working with class cysaren.tests.Hello\n";
        assertEquals(hello + "Compiling cysaren.tests.Hello.<init>\nCompiling cysaren.tests.Hello.main\nexit 0",
                     precompile("-m intel86 -D " + dir + " cysaren.tests.Hello"));
        // Files already there are skipped; -f compiles again, here only the method named.
        assertEquals(hello + "exit 0", precompile("-m alpha -D " + dir + " cysaren.tests.Hello"));
        assertEquals(hello + "Compiling cysaren.tests.Hello.main\nexit 0",
                     precompile("-m alpha -f --method main([Ljava/lang/String;)V -D " + dir + " cysaren.tests.Hello"));
        DataInputStream in = new DataInputStream(
            new FileInputStream(new File(dir, "cysaren.tests.Hello/main([Ljava.lang.String;)V")));
        assertEquals(0xbaddecaf, in.readInt());
        in.readInt();
        assertEquals(0x40, in.readInt() >>> 24);
        in.close();

        // A callee's class missing from the class path fails that method, and the status is 1.
        File tests = folder.newFolder("classes", "cysaren", "tests");
        InputStream sample = getClass().getResourceAsStream("/cysaren/tests/SillyFibi.class");
        FileOutputStream copy = new FileOutputStream(new File(tests, "SillyFibi.class"));
        for (int b; (b = sample.read()) >= 0; )
            copy.write(b);
        copy.close();
        String failed = precompile("-m intel86 -c " + folder.getRoot() + "/classes -D " + dir
                                   + " cysaren.tests.SillyFibi");
        assertTrue(failed, failed.contains("\ncysaren.tests.SillyFibi.recursiveBit(J)J: "
                                           + "cysaren.metajava.MetaclassFormatException: class cysaren.tests.Adder not found\n"));
        assertTrue(failed, failed.endsWith("\nexit 1"));
    }
}
