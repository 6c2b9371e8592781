package cysaren.util.getopt;

/**
 *  A flag or command-line option.  This class should be
 *  extended to define your own option types, such as
 *  a flag that toggles a feature on/off, or an option
 *  that defines the user's name, etc.
 *
 */
public abstract class Option
       implements Cloneable {

    //  The parser managing this option.
    private OptionParser parser;

    //  Name of the option.
    private final String name;

    //  Shortcut character for the option.
    private final int character;

    //  Indicates that an option does not have a shortcut character.
    private static final int NO_CHARACTER = -1;

    //  Describes the purpose of the option.
    private final String description;

    /**
     *  Base class constructor.
     *
     *  @param name          the unique name for this option
     *  @param shortcut      the unique shorthand character for this option
     *
     */
    protected Option(String name,
                     int    shortcut,
                     String description) {
        // The shortcut must fit in a char (0..0xFFFF). The value -1 marks "no shortcut" and is set
        // only by the two-argument constructor.
        if (shortcut < 0 || shortcut > 0xFFFF) {
            throw new InternalOptionError(
                "illegal character value: " + shortcut
            );
        }
        this.name        = name;
        this.character   = shortcut;
        this.description = description;
    }

    /**
     *  This constructor is used if this option will
     *  not have a shorthand short option character.
     *
     *  @param name          the unique name for this option
     *  @param description   describes the purpose of this option
     *
     */
    protected Option(String name,
                     String description) {
        this.name        = name;
        this.character   = NO_CHARACTER;
        this.description = description;
    }

    /**
     *  This method is invoked to create a copy of this
     *  option that will be managed by a particular parser.
     *
     */
    public Option copy() {
        try {
            // Object.clone is shallow, so reference fields in subclasses are shared between the
            // copy and this option.
            return (Option) clone();
        } catch (CloneNotSupportedException e) {
            // Option implements Cloneable, so this branch is not reached.
            throw new InternalOptionError("can't happen");
        }
    }

    public OptionParser getParser() {
        return parser;
    }

    public void setParser(OptionParser parser) {
        this.parser = parser;
    }

   /**
    *  Get the name of this option.
    *
    *  @return             the name of this option
    *
    */
    public final String getName() {
        return name;
    }

    /**
     *  Does this option have a shortcut character?
     *
     *  @return             true if this option has a shortcut character;
     *                      false if it doesn't
     *
     */
    public final boolean hasCharacter() {
        return character != NO_CHARACTER;
    }

    /**
     *  Get the shortcut character of this option.
     *
     *  @return             the shortcut character used to
     *                      invoke this option
     *
     */
    public final char getCharacter() {
        if (!hasCharacter()) {
            throw new InternalOptionError(
                this + ": no shorthand character available"
            );
        }
        // Narrowing to char keeps the value, because the constructor limited it to 0..0xFFFF.
        return (char) character;
    }

    /**
     *  Get the description of this option.
     *
     *  @return             a description of this option
     *
     */
    public final String getDescription() {
        return description;
    }

    /**
     *  By default, only the option's own name can be used to
     *  select it for processing.  However, this behavior can
     *  be altered in a derived class.
     *
     */
    public boolean matches(String key) {
        return getName().equals(key);
    }

    /**
     *  An option can only be matched by a shorthand
     *  character if it has one.
     *
     */
    public boolean matches(char key) {
        // hasCharacter is tested first because getCharacter throws for options without a shortcut.
        return (hasCharacter()
                  && getCharacter() == key);
    }

    public abstract boolean hasParameter();

    /**
     * A subclass whose hasParameter returns true must override this method. The two messages tell
     * a missing override apart from a value passed to a flag.
     */
    public void parseParameter(String parameter) {
        if (hasParameter()) {
            throw new InternalOptionError(
                this + ": does not define parseParameter method"
            );
        } else {
            throw new InternalOptionError(
                this + ": does not accept parameters"
            );
        }
    }

    /**
     * This is the counterpart for parameterless options, which must override setOption.
     */
    public void setOption() {
        if (hasParameter()) {
            throw new InternalOptionError(
                this + ": requires a parameter"
            );
        } else {
            throw new InternalOptionError(
                this + ": does not define setOption method"
            );
        }
    }

    /**
     * The package prefix is dropped, giving e.g. "BooleanOption(--verbose,-v)".
     */
    public String toString() {
        String className = getClass().getName();
        int    lastDot   = className.lastIndexOf('.');
        StringBuffer sb
            = new StringBuffer(lastDot >= 0
                    ? className.substring(lastDot + 1)
                    : className);
        sb.append("(--").append(getName());
        if (hasCharacter()) {
            sb.append(",-").append(getCharacter());
        }
        sb.append(")");
        return sb.toString();
    }
}
