package cysaren.util.getopt;

/**
 *  This error signifies that there is no option object
 *  corresponding to a particular key.  This does not
 *  include ambiguity errors per se, merely unknown key
 *  values, such as if the user invoked
 *
 *  <pre>
 *       java MyProgram --foo
 *  </pre>
 *
 *  when you really do not know what "foo" means.
 *
 */
public class OptionNotFoundError
       extends OptionError {

    /**
     * The long form prints the key after "--" and the char form after "-", matching how the user
     * typed it.
     */
    public OptionNotFoundError(OptionParser parser,
                               String       key) {
        super(parser, "option --" + key + " not found");
    }

    public OptionNotFoundError(OptionParser parser,
                               char         key) {
        super(parser, "option -" + key + " not found");
    }
}
