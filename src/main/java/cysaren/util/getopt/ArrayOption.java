package cysaren.util.getopt;

import cysaren.util.Vector;

/**
 *  An ordered collection of string option settings.
 *
 */
public class ArrayOption
       extends Option {

    /**
     *  @param name          the unique name for this option
     *  @param shortcut      the unique shorthand character for this option
     *  @param description   describes the purpose of this option
     *
     */
    public ArrayOption(String name,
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
    public ArrayOption(String name,
                       String description) {
        super(name, description);
    }

    /**
     * Stays null until the first parameter arrives, so getValue returns null rather than an empty
     * array when the option never appears.
     */
    private Vector values;

    public String[] getValue() {
        if (values == null) {
            return null;
        }
        // Builds a new String array on each call, keeping the order in which parameters were
        // given.
        String[] array = new String[values.size()];
        for (int i=0; i<array.length; i++) {
            array[i] = (String) values.get(i);
        }
        return array;
    }

    public boolean hasParameter() {
        return true;
    }

    public void parseParameter(String parameter) {
        if (values == null) {
            values = new Vector();
        }
        // Every occurrence appends, so "-I a -I b" yields {"a", "b"}.
        values.add(parameter);
    }

    public String toString() {
        return super.toString() + '='
                                + java.util.Arrays.toString(getValue());
    }
}
