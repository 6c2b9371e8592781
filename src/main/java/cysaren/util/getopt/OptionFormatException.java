package cysaren.util.getopt;

/**
 *  An option that requires a parameter was provided with one
 *  that was not of the expected format (e.g. an integer was
 *  expected, but a non-numeric string was provided instead).
 *
 */
public class OptionFormatException
       extends OptionError {

    public OptionFormatException(OptionParser parser,
                                 String       key,
                                 String       parameter) {
        // Example message: "option --count: bad parameter value (abc)".
        super(parser, "option --" + key +
                      ": bad parameter value (" +
                      parameter + ")");
    }
}
