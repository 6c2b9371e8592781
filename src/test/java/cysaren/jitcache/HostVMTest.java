/*
 * Runs HostVM.main in-process, with -D naming a fresh temporary directory and one class, and
 * captures System.out to check its report. A compiled method is written to a file named by its
 * class and method signature, and a method the compiler refuses is reported as disabled. The last
 * test exercises CompilerDeque by itself, with no host.
 */
package cysaren.jitcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 9: the host's requests are compiled in the background and the code installed, or the
 * method disabled.
 */
public class HostVMTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** invokedynamic, which the compiler refuses. */
    static class Refused {
        /**
         * The lambda compiles to an invokedynamic call site, and that is what makes the compiler
         * fail on make.
         */
        static Runnable make() {
            return () -> { };
        }
    }

    private String host(String classname) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            // System.out is restored in finally, so a failing run neither loses its output nor
            // leaves later tests printing into the buffer.
            HostVM.main(new String[] {"-D", folder.getRoot().getPath(), classname});
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    public void installsCompiledCode() throws Exception {
        String out = host("cysaren.tests.SillyFibi");
        File method = new File(folder.getRoot(), "cysaren.tests.SillyFibi/recursiveBit(J)J");
        assertTrue(out, out.contains("installed " + method + " ("));
        assertTrue(method.length() > 0);
    }

    @Test
    public void failureDisablesTheMethod() throws Exception {
        String out = host(Refused.class.getName());
        assertTrue(out, out.contains("disabled cysaren.jitcache.HostVMTest$Refused.make()Ljava/lang/Runnable;"));
    }

    @Test
    public void synchronousRequestsComeFirst() {
        CompilerDeque deque = new CompilerDeque();
        CompilerEntry async1 = new CompilerEntry(null, 1, null);
        CompilerEntry async2 = new CompilerEntry(null, 2, null);
        // A non-null int array as the third argument marks this entry as synchronous; it is pushed
        // last yet popped first, the other two come back in push order, and an empty deque gives
        // null.
        CompilerEntry sync = new CompilerEntry(null, 3, new int[1]);
        deque.push(async1);
        deque.push(async2);
        deque.push(sync);
        assertEquals(sync, deque.popFirst());
        assertEquals(async1, deque.popFirst());
        assertEquals(async2, deque.popFirst());
        assertEquals(null, deque.popFirst());
    }
}
