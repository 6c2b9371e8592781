package cysaren.jitcache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.tools.Precompile;

/**
 * Stand-in for the host VM of the JIT cache, a JDK 1.1-style VM with a JIT-cache interface, which
 * can't be had. It asks CacheManager for each method with bytecode of the classes it is given, and
 * waits on each as a synchronous request does. The natives of CacheManager (stubs/c/jitcache_host.c)
 * bring the host calls here: installed code is kept where Precompile puts its code files,
 * DIR/CLASS/METHOD, and each method's dependencies and each method the host is told it can't
 * compile are reported on standard output.
 *
 * <p> Usage: <code>java cysaren.jitcache.HostVM [-D DIR] CLASS...</code>, DIR by default as for
 * Precompile.
 */
public class HostVM {
    private static File cachedir = new File(System.getProperty("cysaren.jitcache.directory",
        File.separator + "tmp" + File.separator + "jitcache"));

    public static void main(String[] args) throws Exception {
        System.loadLibrary("jitcache_host");
        int first = 0;
        if (args.length > 1 && args[0].equals("-D")) {
            cachedir = new File(args[1]);
            first = 2;
        }
        for (int i = first; i < args.length; i++) {
            Class definer = Class.forName(args[i]);
            Metaclass metaclass = (Metaclass) JDKWorld.SYSTEM_WORLD.findType(definer);
            for (Enumeration e = metaclass.enumerateMethods(); e.hasMoreElements(); ) {
                Method method = (Method) e.nextElement();
                if (method.isAbstract() || method.isNative())
                    continue;
                int[] done = new int[1];
                CacheManager.requestCompilation(definer, method.getMethodEntryIndex(), done);
                synchronized (done) {
                    while (done[0] == 0)
                        done.wait();
                }
            }
        }
    }

    private static String name(Class definer, int index) throws Exception {
        Method method = ((Metaclass) JDKWorld.SYSTEM_WORLD.findType(definer)).getMethod(index);
        return method.getName() + method.getSignature();
    }

    static void installCompiledCode(Class definer, int index, byte[] code,
                                    byte[] tags, Class[] classes) throws Exception {
        File dir = new File(cachedir, Precompile.mangleName(definer.getName()));
        dir.mkdirs();
        File file = new File(dir, Precompile.mangleName(name(definer, index)));
        FileOutputStream out = new FileOutputStream(file);
        out.write(code);
        out.close();
        StringBuffer line = new StringBuffer("installed " + file + " (" + code.length + " bytes)");
        String[] kinds = {null, "signature", "implementation", "package access"};
        for (int i = 0, c = 0; i < tags.length; i++) {
            line.append(i == 0 ? "; depends on " : ", ").append(kinds[tags[i]]).append(' ');
            line.append(classes[c++].getName());
            if (tags[i] == 3)
                line.append(" from ").append(classes[c++].getName());
        }
        System.out.println(line);
    }

    static void disableCompilingMethod(Class definer, int index) throws Exception {
        System.out.println("disabled " + definer.getName() + "." + name(definer, index));
    }
}
