package cysaren.util.getopt;

/**
 *  A string option's value must be in character form.
 *
 */
public class StringOption
       extends Option {

    /**
     *  @param name          the unique name for this option
     *  @param shortcut      the unique shorthand character for this option
     *  @param defaultValue  value to use if the option is not explicitly invoked
     *  @param description   describes the purpose of this option
     *
     */
    public StringOption(String name,
                        int    shortcut,
                        String defaultValue,
                        String description) {
        super(name, shortcut, description);
        // The default may be null, and getValue returns it until a parameter is given.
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
    public StringOption(String name,
                        String defaultValue,
                        String description) {
        super(name, description);
        value = defaultValue;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public boolean hasParameter() {
        return true;
    }

    public void parseParameter(String parameter) {
        // The text is stored without checks, and the last occurrence wins. "--name=" stores the
        // empty string.
        value = parameter;
    }

    public String toString() {
        return super.toString() + '=' + getValue();
    }
}
