package cysaren.tools;

import java.io.File;
import java.util.Vector;

import sun.tools.javac.Main;

/**
 *  Javac wrapper that only compiles files that don't have corresponding
 *  class files, or whose class files are older than their corresponding
 *  source files.
 *
 *  <p> Usage: <code>java cysaren.tools.JCompile <em>OPTIONS&nbsp;FILES</em></code>
 *
 *  <p> Files ending in <code>.java</code> are considered to be source,
 *  and those ending in <code>.class</code> are considered to be
 *  object.  Object files are ignored, and all other arguments are passed
 *  on to javac.  The result of compiling a file foo/bar/baz.java, for
 *  example, is foo/bar/baz.class.
 *
 */

public class JCompile {
    static final int PRINT_FILES_MAX = 10;
    static final String sourceSuffix = ".java";
    static final String objectSuffix = ".class";

    public static void
    main(String[] args) {
        Vector newArgs = new Vector();
        Vector sources = new Vector();

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.endsWith(sourceSuffix)) {
                // Only sources whose class file is missing or older are passed to javac;
                // up-to-date sources are dropped from the argument list entirely. A missing source
                // aborts the whole run with an Error.
                if (needToCompile(arg)) {
                    newArgs.addElement(arg);
                    sources.addElement(arg);
                }
            }
            else if (arg.endsWith(objectSuffix)) {
                System.err.println(arg + ": ignoring object file");
            }
            else newArgs.addElement(arg);
        }

        // If no source is stale, javac is never invoked, even when other options were given.
        if (sources.size() > 0) {
            if (sources.size() <= PRINT_FILES_MAX) {
                for (int i = 0; i < sources.size(); i++) {
                    System.out.println(sources.elementAt(i));
                }
            } else {
                System.out.println("(compiling " + sources.size() + " files" +
                                   ")");
            }
            String[] javacArgs = new String[newArgs.size()];
            newArgs.copyInto(javacArgs);
            Main.main(javacArgs);
        }
    }

    static boolean
    needToCompile(String source) {
        // For "foo/bar/baz.java" the base is "foo/bar/baz", so the class file checked is
        // "foo/bar/baz.class", next to the source.
        String base = source.substring(0,source.lastIndexOf(sourceSuffix));
        File sourceFile = new File(source);
        if (! sourceFile.exists())
            throw new Error(sourceFile + ": file not found");
        File objectFile = new File(base + objectSuffix);
        if (! objectFile.exists()) {
            return true;
        }
        else {
            // Equal timestamps count as up to date.
            return objectFile.lastModified() < sourceFile.lastModified();
        }
    }
}
