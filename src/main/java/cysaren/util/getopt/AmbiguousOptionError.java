package cysaren.util.getopt;

/**
 *  This error occurs when you invoke parse with an
 *  ambiguous long option.
 *
 */
public class AmbiguousOptionError
       extends OptionError {

    /**
     * Example message: "option --ver is ambiguous (--verbose, --version)".
     */
    public AmbiguousOptionError(OptionParser parser,
                                String        key,
                                Option        option1,
                                Option        option2) {
        super(parser, "option --" + key +
                      " is ambiguous (--" +
                      option1.getName() + ", --" +
                      option2.getName() + ")");
    }
}
