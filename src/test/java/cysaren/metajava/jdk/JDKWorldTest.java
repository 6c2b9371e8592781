/*
 * Loads small nested classes through JDKWorld.SYSTEM_WORLD and checks their method table indices,
 * constant pool entries, bytecode and handlers, field offsets and instance sizes. It also runs
 * JDKWorld's main on a sample class and on a name that fails to load, and compares the whole
 * printout.
 */
package cysaren.metajava.jdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.tests.SampleProgramsTest;

/**
 * Job 5 in the JDK world, and the rules its answers follow: the JDK 1.1 method table, the
 * constant pool, code and handlers, and this VM's layout.
 */
public class JDKWorldTest {

    /**
     * big puts a long constant in Base's pool and its store in the constructor; add is static and
     * p private, so of Base's methods only a and toString get method table slots.
     */
    static class Base {
        long big = 1234567890123L;
        int x;
        static int add(int a, int b) { return a + b; }
        void a() { }
        private void p() { }
        public String toString() { return "base"; }
    }

    static class Sub extends Base implements Runnable {
        byte y;
        static int counter;
        void a() { }
        public void run() { }
        /**
         * The try, catch and finally give read a typed handler followed by catch-all handlers for
         * the finally block.
         */
        int read(Sub other) throws IOException {
            try { return other.x; }
            catch (IllegalStateException e) { return 1; }
            finally { counter++; }
        }
        String name() { return toString(); }
    }

    private static JDKMetaclass load(String name) throws Exception {
        return (JDKMetaclass)JDKWorld.SYSTEM_WORLD.loadClass(name);
    }

    private static int index(Metaclass c, String method) throws Exception {
        return c.getMethod(method).getMethodTableIndex();
    }

    @Test
    public void printsLoadedClasses() throws Exception {
        // A class that fails to load is reported on its own line, and the run still ends with exit
        // 0.
        assertEquals("class cysaren.tests.Hello\n  extends java.lang.Object\n{\n"
                     + "  public cysaren.tests.Hello() {\n    // max_stack = 1\n    // max_locals = 1\n"
                     + "    0\t aload_0\n    1\t invokespecial java.lang.Object.<init>()\n    4\t return\n  }\n"
                     + "  public static void main(java.lang.String[]) {\n    // max_stack = 2\n    // max_locals = 1\n"
                     + "    0\t getstatic java.io.PrintStream java.lang.System.out\n    3\t ldc \"hello, world\"\n"
                     + "    5\t invokevirtual java.io.PrintStream.println(java.lang.String)\n    8\t return\n  }\n}\n"
                     + "Nope: cysaren.metajava.MetaclassLoaderException: java.lang.ClassNotFoundException: Nope\nexit 0",
                     SampleProgramsTest.run("cysaren.metajava.jdk.JDKWorld", new String[] {"cysaren.tests.Hello", "Nope"}));
    }

    @Test
    public void methodTableIsNumberedTheJDK11Way() throws Exception {
        Metaclass object = load("java.lang.Object"), base = load(Base.class.getName()), sub = load(Sub.class.getName());
        // Object's first method after its constructor takes index 1.
        assertEquals(1, index(object, "getClass"));
        assertEquals(index(object, "toString"), index(base, "toString"));
        assertEquals(index(base, "a"), index(sub, "a"));
        // run, the first method Sub has that Base lacks, takes the slot after a, and a keeps
        // Base's slot because Sub overrides it.
        assertEquals(index(base, "a") + 1, index(sub, "run"));
        assertEquals(0, index(load("java.lang.Runnable"), "run"));
        // Private methods, static methods and constructors get no slot, and asking for one throws
        // InternalCompilerError.
        String[] none = {"p", "add", "<init>"};
        for (int i = 0; i < none.length; i++) {
            try {
                index(base, none[i]);
                fail(none[i]);
            } catch (InternalCompilerError e) {
            }
        }
    }

    @Test
    public void constantPoolAndCode() throws Exception {
        Metaclass base = load(Base.class.getName()), sub = load(Sub.class.getName());
        Code init = base.getMethod("<init>").getCode();
        // The constructor has aload_0 at 0, invokespecial Object.<init> from 1 to 3 and aload_0 at
        // 4, so the ldc2_w (0x14) that loads big sits at 5, with its pool index at 6.
        assertEquals(0x14, init.getBytecodeU1(5));
        int big = init.getBytecodeU2(6);
        assertEquals(1234567890123L, base.getConstantLong(big));
        // A long takes two entries; the second has no tag.
        assertEquals(0, base.getConstantTag(big + 1));

        Code add = base.getMethod("add").getCode();
        // iload_0, iload_1, iadd and ireturn take four bytes, two stack slots and two locals.
        assertEquals(2, add.getMaxStack());
        assertEquals(2, add.getMaxLocals());
        assertEquals(4, add.getCodeLength());

        Code read = sub.getMethod("read").getCode();
        // aload_1 at 0 and getfield at 1 put the field index at 2; name's invokevirtual likewise
        // sits at 1, with its index at 2.
        int x = read.getBytecodeU2(2);
        // Sub.x resolves to the field Base declares; Sub.toString to Base's method.
        assertEquals(base, sub.getConstantField(x).getDefiningClass());
        assertEquals(base.getMethod("toString"), sub.getConstantMethod(sub.getMethod("name").getCode().getBytecodeU2(2)));
        ExceptionHandler[] handlers = read.getExceptionHandlers();
        assertEquals("java.lang.IllegalStateException", handlers[0].getException(sub).getName());
        // The last handler is the catch-all that javac adds for finally, with class index 0.
        assertEquals(0, handlers[handlers.length - 1].getExceptionIndex());
        assertTrue(handlers[handlers.length - 1].catchesAllExceptions());
    }

    @Test
    public void layoutAndSupertypesAreThisVMs() throws Exception {
        JDKMetaclass base = load(Base.class.getName()), sub = load(Sub.class.getName());
        // All eight bytes of the long must lie inside the instance.
        assertTrue(base.getField("big").getInstanceOffset() + 8 <= base.getInstanceSize());
        assertTrue(sub.getField("y").getInstanceOffset() < sub.getInstanceSize());
        assertTrue(base.getInstanceSize() <= sub.getInstanceSize());
        // Object is a supertype of an array; an interface that arrays don't implement is not.
        assertTrue(load("java.lang.Object").isSupertype(base.getArrayType()));
        assertTrue(!load("java.lang.Runnable").isSupertype(base.getArrayType()));
        try {
            // A static field has no instance offset, so asking for one throws
            // InternalCompilerError.
            sub.getField("counter").getInstanceOffset();
            fail();
        } catch (InternalCompilerError e) {
        }
        // Reflection hides ClassLoader's fields; the VM still lays them out.
        assertTrue(load("java.lang.ClassLoader").getField("parent").getInstanceOffset() > 0);
    }
}
