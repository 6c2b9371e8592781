/*
 * Runs the sun.tools javac compiler on the command-line arguments.
 */
package cysaren.tests;

import sun.tools.javac.Main;

public class IntrospectSum {

    public static void main(String[] args)
    throws ClassNotFoundException {
        javac(args);
    }

    private static final String[] classes = {
        "java.lang.String",
        "sun.tools.javac.Main",
        "sun.tools.java.Scanner",
        "sun.tools.java.Parser",
        "sun.tools.tree.TryStatement",
        "sun.tools.tree.IfStatement",
        "sun.tools.tree.Statement",
        "java.io.InputStreamReader"
    };

    static void javac(String[] args) {
        // getBoolean is true only when the system property javac.pipe.output equals "true",
        // ignoring case; then messages go to standard output, otherwise to standard error.
        boolean ispipe = Boolean.getBoolean("javac.pipe.output");
        Main compiler = new Main(ispipe ? System.out : System.err, "javac");
        compiler.compile(args);
    }
}
