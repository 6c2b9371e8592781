package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Stand-in for the JDK 1.1 compiler entry point sun.tools.javac.Main, which today's JDK lacks.
 * It hands the command line on to the running JDK's own compiler (javax.tools).
 */
public class Main {
    private OutputStream out;
    private String program;

    public Main(OutputStream out, String program) {
        this.out = out;
        this.program = program;
    }

    /**
     * Compiles as javac would with these arguments; true when there were no errors.
     */
    public boolean compile(String[] argv) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            PrintWriter writer = new PrintWriter(out, true);
            writer.println(program + ": no Java compiler in this runtime");
            return false;
        }
        return compiler.run(null, out, out, argv) == 0;
    }

    public static void main(String[] argv) {
        System.exit(new Main(System.err, "javac").compile(argv) ? 0 : 1);
    }
}
