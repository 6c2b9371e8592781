package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cysaren.jitcache.HostVM;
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

    // Ordinary methods of today's javac that the compiler once stopped on.

    /** A caught exception handed to a method that takes the caught class. */
    static class Ex {
        static int fails;
        static void note(IOException e) { fails++; }
        static void work(InputStream in) throws IOException { in.read(); }
        static void run(InputStream in) throws IOException {
            try { work(in); } catch (IOException ex) { note(ex); throw ex; }
        }
    }

    /** A handler range that covers the handler's own code. */
    static class Rl {
        private final Object lock = new Object();
        int nextChar, nChars;
        String simple() { synchronized (lock) { for (;;) { if (nextChar >= nChars) return null; nextChar++; } } }
    }

    /** aconst_null; checkcast, whose null test is decided before it is visited. */
    static class Nc {
        static int f(String s) { return s == null ? 0 : s.length(); }
        static int f(Integer i) { return i == null ? -1 : i.intValue(); }
        static int g() { return f((String) null) + f((Integer) null); }
    }

    /** Null arrays, inlined: the loads and stores stay at -O 0. */
    static class Na {
        static int nested(int[] a, int i) {
            try { try { return a[i]; } catch (ArrayIndexOutOfBoundsException e) { return -1; } }
            catch (NullPointerException e) { return -2; }
        }
        static void put(String[] a) { a[0] = "x"; }
        static int main() { put(null); return nested(new int[2], 5) + nested(null, 0); }
    }

    /** A long constant on the left of a comparison or subtraction; with seven inlined, two constants. */
    static class Lc {
        static long cap(long n) { if (2048L > n) return n; return 2048L; }
        static long low(long n) { return Math.min(2048L, n); }
        static int upTo(long n) { int s = 0; while (5L >= n) { s++; n += 2; } return s; }
        static long seven() { return 7L; }
        static boolean lt() { return 5L < seven(); }
        static int whileLe() { int s = 0; while (5L <= seven()) { if (++s > 9) break; } return s; }
        static int whileGe() { int s = 0; while (5L >= seven()) { if (++s > 9) break; } return s; }
        static long sub() { return 5L - seven(); }
    }

    /** An array class as the owner of clone; an int array and a String array joined and passed on. */
    static class Cl {
        static int[] copy(int[] a) { return a.clone(); }
        static String[] names(String[] n) { return n.clone(); }
        static int either(boolean c) { return System.identityHashCode(c ? (Object) new int[1] : new String[1]); }
    }

    private static final Class[] SHAPES = { Ex.class, Rl.class, Nc.class, Na.class, Lc.class, Cl.class };

    /**
     * Compiles the classes into dir, checks that each method has its file, and lists them all.
     */
    private static void compileAndList(String options, File dir, Class[] classes) throws Exception {
        String[] args = (options + " -D " + dir).split(" ");
        String[] all = new String[args.length + classes.length];
        System.arraycopy(args, 0, all, 0, args.length);
        for (int i = 0; i < classes.length; i++)
            all[args.length + i] = classes[i].getName();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            Precompile.main(all);
            for (int i = 0; i < classes.length; i++) {
                File[] files = new File(dir, classes[i].getName()).listFiles();
                int methods = classes[i].getDeclaredMethods().length + classes[i].getDeclaredConstructors().length;
                assertEquals(options + " " + classes[i] + "\n" + bytes, methods, files.length);
                for (int j = 0; j < files.length; j++)
                    CodeStreamDumper.main(new String[] { files[j].getPath() });
            }
        } finally {
            System.setOut(saved);
        }
        assertTrue(bytes.toString(), bytes.toString().indexOf("???") < 0);
    }

    @Test
    public void compilesOrdinaryMethodShapes() throws Exception {
        String[] machines = { "intel86", "alpha" };
        for (int m = 0; m < machines.length; m++)
            for (int level = 0; level <= 2; level++) {
                compileAndList("-s -m " + machines[m] + " -O " + level, folder.newFolder(), SHAPES);
                compileAndList("-s -m " + machines[m] + " -O " + level + " -i 0", folder.newFolder(), SHAPES);
            }
        // The JDK world, and the JIT cache with it.
        compileAndList("-m intel86", folder.newFolder(), new Class[] { Cl.class });
        compileAndList("-m alpha", folder.newFolder(), new Class[] { Cl.class });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            HostVM.main(new String[] { "-D", folder.getRoot().getPath(), Cl.class.getName() });
        } finally {
            System.setOut(saved);
        }
        assertTrue(bytes.toString(), bytes.toString().indexOf("disabled") < 0);
    }
}
