/*
 * Reports an option that needs a value but reached the end of the arguments; one form names it by
 * long name, the other by shortcut character.
 */
package cysaren.util.getopt;

/**
 *  An option that requires a parameter was invoked without one.
 *
 */
public class OptionParameterRequiredError
       extends OptionError {

    public OptionParameterRequiredError(OptionParser parser,
                                        String       key) {
        // Long names are printed with two dashes, as in "option --count requires a parameter".
        super(parser, "option --" + key +
                      " requires a parameter");
    }

    public OptionParameterRequiredError(OptionParser parser,
                                        char         key) {
        super(parser, "option -" + key +
                      " requires a parameter");
    }
}
