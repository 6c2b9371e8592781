package cysaren.util.getopt;

/**
 *  A numeric option.  At present it deals only in integer values.
 *
 */
public class IntegerOption
       extends Option {

    /**
     *  @param name          the unique name for this option
     *  @param shortcut      the unique shorthand character for this option
     *  @param defaultValue  value to use if the option is not explicitly invoked
     *  @param description   describes the purpose of this option
     *
     */
    public IntegerOption(String name,
                         int    shortcut,
                         int    defaultValue,
                         String description) {
        super(name, shortcut, description);
        // The default holds until a parameter is parsed. If the option is repeated, the last
        // occurrence wins.
        value = defaultValue;
    }

    /**
     *  This variant of the constructor is used if this option
     *  will not have a shorthand character for short options.
     *
     *  @param name          the unique name for this option
     *  @param defaultValue  value to use if the option is not explicitly invoked
     *  @param description   describes the purpose of this option
     *
     */
    public IntegerOption(String name,
                         int    defaultValue,
                         String description) {
        super(name, description);
        value = defaultValue;
    }

    private int value;

    public int getValue() {
        return value;
    }

    public boolean hasParameter() {
        return true;
    }

    public void parseParameter(String parameter) {
        try {
            // Integer.parseInt accepts an optional sign but rejects blanks, hex forms and values
            // outside the int range. Each failure is reported as an OptionFormatException naming
            // this option.
            value = Integer.parseInt(parameter);
        } catch (NumberFormatException e) {
            throw new OptionFormatException(getParser(),
                                            getName(), parameter);
        }
    }

    public String toString() {
        return super.toString() + '='
                                + getValue();
    }
}
