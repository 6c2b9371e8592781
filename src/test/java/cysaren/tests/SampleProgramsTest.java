package cysaren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Job 11: each sample program runs as a program of its own.
 */
public class SampleProgramsTest {

    /**
     * Runs a sample (or a class named in full) in its own VM with a small heap and this VM's
     * natives; returns its output, exit status last.
     */
    public static String run(String name, String[] args) throws Exception {
        String[] command = new String[6 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-Xmx64m";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "-Djava.library.path=" + System.getProperty("java.library.path");
        command[5] = name.indexOf('.') < 0 ? "cysaren.tests." + name : name;
        System.arraycopy(args, 0, command, 6, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString() + "exit " + process.waitFor();
    }

    @Test
    public void smallPrograms() throws Exception {
        assertEquals("hello, world\nexit 0", run("Hello", new String[0]));
        assertEquals("exit 0", run("Nothing", new String[0]));
        assertEquals("exit 0", run("AlmostNothing", new String[0]));
        assertEquals("Memory exceeded\nexit 0", run("BigArray", new String[0]));
        assertTrue(run("Memory", new String[0]).matches("Object allocation count \\d+\nexit 0"));
    }

    @Test
    public void computingPrograms() throws Exception {
        assertTrue(run("SillyFibi", new String[] {"20"}).startsWith("10946\n"));
        String math = run("MathTest", new String[0]);
        assertTrue(math.contains("(0.0 < 1.0) = true\n"));
        assertTrue(math.contains("(NaN == NaN) = false\n"));
        assertTrue(run("W", new String[0]).startsWith("tests\nHere is the result 45.0\n"));
        assertTrue(run("X", new String[0]).startsWith("result = 0\n"));
        String z = run("Z", new String[0]);
        // Z checks its own results and prints "Error:" for each that is wrong.
        assertTrue(z, z.contains("Caught NumberFormatException!") && !z.contains("Error:") && z.endsWith("exit 0"));
        assertTrue(run("UnicodeIO", new String[] {"2"}).matches("\\d+ msec\nexit 0"));
    }

    @Test
    public void puzzleSolvers() throws Exception {
        String pentos = run("Pentos", new String[] {"5"});
        // Every cell of the board is covered.
        assertTrue(pentos, pentos.matches("(?s).*Solution #5 .*(\n#[A-Z]{10}#){6}\n#{12}\nexit 0"));
        // pento stops with status 1 when it reaches its 200th solution.
        String pento = run("pento", new String[0]);
        assertTrue(pento.contains("Solution #199 ") && pento.endsWith("exit 1"));
    }
}
