/*
 * Signals that help was asked for; printing shows only the parser's usage text.
 */
package cysaren.util.getopt;

import java.io.PrintStream;

public class OptionHelpError
       extends OptionError {

    public OptionHelpError(OptionParser parser) {
        super(parser, parser.getUsageMessage());
    }

    public void printMessage(PrintStream out) {
        getParser().printUsage(out);
    }
}
