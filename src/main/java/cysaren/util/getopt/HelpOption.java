package cysaren.util.getopt;

/**
 *  An option that when invoked will cause the program
 *  usage message to be displayed.  This option can
 *  be invoked with either --help or -?.
 *
 */
public class HelpOption
       extends Option {

    public HelpOption(OptionParser parser) {
        super("help", '?', "print help message");
        setParser(parser);
    }

    public boolean hasParameter() {
        return false;
    }

    public void setOption() {
        // Throwing from setOption aborts parsing. parseOrExit then prints the usage and exits.
        throw new OptionHelpError(getParser());
    }

    public String toString() {
        return super.toString();
    }
}
