package cysaren.util.getopt;

/**
 *  An option that does not require a parameter value was
 *  invoked with one.
 *
 */
public class OptionParameterProhibitedError
       extends OptionError {

    /**
     * Raised when a value is attached with '=' or ':' to a long option that takes no parameter.
     */
    public OptionParameterProhibitedError(OptionParser parser,
                                          String       key) {
        super(parser, "option --" + key +
                      " does not accept parameters");
    }

    public OptionParameterProhibitedError(OptionParser parser,
                                          char         key) {
        super(parser, "option -" + key +
                      " does not accept parameters");
    }
}
