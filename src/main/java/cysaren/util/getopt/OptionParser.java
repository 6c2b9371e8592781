/*
 * Holds the declared options and the usage line, checks at construction that no two share a name
 * or shortcut character, and prints aligned help text. parse hands the arguments to a new Options
 * object, which does the actual matching and throws an OptionError subclass on bad input.
 * parseOrExit turns such an error into printed output and exit status 1.
 */
package cysaren.util.getopt;

import java.io.PrintStream;

/**
 *  A parser for command lines with options.
 *
 */
public class OptionParser {

    private final Option[] options;

    private final String usage;

    public OptionParser(String program, String usage, Option[] options) {
        // The stored usage is the program name plus the caller's usage text, as in "prog [options]
        // file".
        this.usage   = program + ' ' + usage;
        this.options = options;
        // Runs at construction, so a parser with conflicting options can never be built.
        ensureUniqueness();
    }

    Option[] getOptions() {
        return options;
    }

    public Options parse(String[] args) {
        return new Options(this, args);
    }

    /**
     * Meant for main methods; every OptionError subclass prints itself to standard error before
     * the exit.
     */
    public Options parseOrExit(String[] args) {
        try {
            return parse(args);
        } catch (OptionError e) {
            e.printMessage(System.err);
            System.exit(1);
            // System.exit does not return, but the method still needs a return on this path.
            return null;
        }
    }

    public final String getUsageMessage() {
        return usage;
    }

    public void printUsage(PrintStream out) {
        out.println("usage: " + usage);
        out.println();
        out.println("options are:");
        // Options taking a value are listed as "name VALUE"; the longest label sets the column
        // width.
        String[] optionNames = new String[options.length];
        int      maxLength   = 0;
        for (int i=0; i<options.length; i++) {
            Option option = options[i];
            String name   = option.getName();
            optionNames[i] = option.hasParameter()
                                ? (name + " VALUE") : name;
            if (optionNames[i].length() > maxLength) {
                maxLength = optionNames[i].length();
            }
        }
        for (int i=0; i<options.length; i++) {
            Option option = options[i];
            out.print("  --" + optionNames[i] + "  ");
            // Pads each label to maxLength, so with "verbose" (7) and "count VALUE" (11) four
            // spaces follow "verbose" and the descriptions line up.
            for (int j=optionNames[i].length(); j<maxLength; j++) {
                out.print(" ");
            }
            out.print(option.getDescription());
            if (option.hasCharacter()) {
                out.print(" (-" + option.getCharacter() + ")");
            }
            out.println();
        }
    }

    /**
     *  This method prevents duplications of the
     *  name of an option or of an underlying
     *  character value.
     *
     */
    private void ensureUniqueness() {
        // Compares each option with every earlier one, so each pair is checked once.
        for (int i=0; i<options.length; i++) {
            Option option1 = options[i];
            for (int j=0; j<i; j++) {
                Option option2 = options[j];
                if (option1.getName().equals(option2.getName())) {
                    throw new InternalOptionError(
                        "duplicate option name: --" + option2.getName()
                    );
                }
                else
                if (option1.hasCharacter() && option2.hasCharacter()) {
                    if (option1.getCharacter() == option2.getCharacter()) {
                        throw new InternalOptionError(
                            "duplicate option character: -" + option2.getCharacter()
                        );
                    }
                }
            }
        }
    }
}
