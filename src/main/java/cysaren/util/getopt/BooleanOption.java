package cysaren.util.getopt;

/**
 *  A boolean option setting is a simple on/off toggle switch.
 *
 */
public class BooleanOption
       extends Option {

    /**
     *  @param name          the unique name for this option
     *  @param shortcut      the unique shorthand character for this option
     *  @param description   describes the purpose of this option
     *
     */
    public BooleanOption(String name,
                         int    shortcut,
                         String description) {
        super(name, shortcut, description);
    }

    /**
     *  This variant of the constructor is used if this option
     *  will not have a shorthand character for short options.
     *
     *  @param name          the unique name for this option
     *  @param description   describes the purpose of this option
     *
     */
    public BooleanOption(String name,
                         String description) {
        super(name, description);
    }

    /**
     * Starts false. setOption only ever sets it to true, so repeating the flag changes nothing.
     */
    private boolean value = false;

    public boolean getValue() {
        return value;
    }

    public boolean hasParameter() {
        // Returning false makes the parser call setOption and reject a value given as
        // "--name=value".
        return false;
    }

    public void setOption() {
        value = true;
    }

    public String toString() {
        return super.toString() + '=' + getValue();
    }
}
