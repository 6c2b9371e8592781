/*
 * Carries a command-line error message together with the parser, so printMessage can show the
 * message followed by that parser's usage text.
 */
package cysaren.util.getopt;

import java.io.PrintStream;

/**
 *  Base class for exceptions thrown for invalid command lines.
 *
 */
public class OptionError
       extends Error {

    private OptionParser parser;

    public OptionError(OptionParser parser, String message) {
        super(message);
        this.parser = parser;
    }

    public OptionParser getParser() {
        return parser;
    }

    public void printMessage(PrintStream out) {
        out.println(super.getMessage());
        // parser must be non-null here, since usage is printed through it.
        parser.printUsage(out);
    }
}
