package cysaren.util.getopt;

/**
 * Holds per-parse copies of the parser's options plus an appended HelpOption, together with the
 * arguments left after parsing.
 */
public final class Options {

    //  The parser that generated these options.
    private OptionParser parser;

    //  The option values (and help option) for this command line.
    private final Option[] options;

    //  The leftover command line arguments.
    private final String[] args;

    Options(OptionParser parser, String[] args) {
        this.parser  = parser;
        Option[] used = parser.getOptions();
        // The extra slot holds the HelpOption, so --help and -? always resolve. Being last, it is
        // found only when no earlier option matches first.
        options       = new Option[used.length + 1];
        for (int i=0; i<used.length; i++) {
            // Values are set on these copies, so the parser's own option objects are left
            // unchanged between parses.
            options[i] = used[i].copy();
            options[i].setParser(parser);
        }
        options[used.length] = new HelpOption(parser);
        // Parsing must come last because findOption reads the fully built options array.
        this.args = parse(args);
    }

    /**
     *  Fetch an array of strings left over after all
     *  the processable options have been stripped out
     *  of the command line.  For example, for the
     *  following invocation:
     *
     *  <pre>
     *       java MyClass not -an opt or anything
     *  </pre>
     *
     *  where the class only understands the "-n"
     *  option, this method would return these
     *  values:
     *
     *  <pre>
     *       not, -an, opt, or, anything
     *  </pre>
     *
     *  @return             the programmer-relevant elements from the command line
     *
     */
    public String[] getArguments() {
        return args;
    }

    /**
     *  Locates an option that matches the key.
     *
     */
    public Option findOption(String key) {

        //  For comparing potential matches.
        Option matchingOption = null;
        Option ambiguousOption = null;

        //  Run through all the options.
        for (int i=0; i<options.length; i++) {

            //  Get the current option.
            Option option = options[i];

            //  See if the option name starts with the key.
            String optionName = option.getName();
            // Long keys match by prefix, so "verb" selects "verbose" when no other name starts
            // with "verb".
            if (!optionName.startsWith(key)) {
                continue;
            }

            //  If the option name is the same as the
            //  key, return immediately.
            if (optionName.length() == key.length()) {
                // An exact name returns at once, even when partial matches were seen earlier in
                // the array.
                return option;
            }

            //  Since we were only able to find a partial
            //  match, we need to remember it so that if
            //  we repeat that discovery, we will know to
            //  raise an ambiguity error.
            else
            if (matchingOption != null) {
                // A second partial match means the key does not pick out a single option.
                ambiguousOption = option;
            } else {
                matchingOption = option;
            }
        }

        //  If matchingOption is null, it means that we did
        //  not find anything for the key.  Otherwise we
        //  return the partially matching option.
        if (matchingOption == null) {
            throw new OptionNotFoundError(parser, key);
        } else if (ambiguousOption != null) {
            throw new AmbiguousOptionError(parser,
                    key, matchingOption, ambiguousOption
            );
        } else {
            return matchingOption;
        }
    }

    /**
     *  Locates an option that matches the key.
     *
     */
    public Option findOption(char key) {
        // Returns the first option whose shortcut equals key. The parser rejects duplicate
        // shortcuts among the user options.
        for (int i=0; i<options.length; i++) {
            Option option = options[i];
            if (option.matches(key)) {
                return option;
            }
        }
        throw new OptionNotFoundError(parser, key);
    }

    /**
     *  Do the parsing -- mostly straightforward stuff, the
     *  only tricky part being lengthy (nested) if-statements
     *  with increment and decrement operators scattered here
     *  and there.
     *
     *  @param  args        the command line strings to parse for options
     *  @return             what is left after processing all the recognizable options
     *
     */
    private String[] parse(String[] args) {

        //  Process all arguments looking for options.
        for (int i=0; i<args.length; i++) {

            //  Get the next argument from the command line.
            String arg = args[i];

            //  We consider only dash-type arguments.
            if (arg.length() < 2 || arg.charAt(0) != '-') {
                // The first argument without a leading dash ends option processing. It and
                // everything after it are returned untouched.
                return subarray(args, i);
            }

            //  Short options (-abc).
            if (arg.charAt(1) != '-') {

                //  Go through the characters of this argument looking for
                //  the zero-parameter options (one requiring a parameter
                //  ends the scan of this element).
                for (int k=1; k<arg.length(); k++) {
                    // Short options may be bundled: "-vq" sets both v and q, scanning left to
                    // right.
                    char c = arg.charAt(k);

                    Option option = findOption(c);

                    //  If the option requires a parameter, it is taken
                    //  from the rest of this element or from the next
                    //  argument.
                    if (option.hasParameter()) {
                        // The parameter starts right after the option character: "-n7" gives "7",
                        // while "-n 7" takes the next argument.
                        k++;
                        //  If the character is the last on the element,
                        //  the parameter must be provided in the next
                        //  argument.
                        if (k == arg.length()) {
                            // The next argument is consumed here, and the outer loop's i++ then
                            // moves past it.
                            i++;
                            if (i >= args.length) {
                                throw new OptionParameterRequiredError(parser, c);
                            }
                            option.parseParameter(args[i]);
                        }
                        //  Otherwise the parameter is derived from
                        //  the rest of the current element (e.g. "-vn7").
                        else {
                            String parameter = arg.substring(k);
                            option.parseParameter(parameter);
                        }
                        // The rest of the element was the parameter, so it must not be rescanned
                        // as further flags.
                        break;
                    }

                    //  Enable this option.
                    option.setOption();
                }
            }

            //  Termination character.
            else
            if (arg.length() == 2) {
                // A bare "--" is dropped, and every argument after it is returned as is, even ones
                // starting with a dash.
                return subarray(args, i + 1);
            }

            //  This is the easier case: --longOptionName and any of its
            //  various possible variations (e.g. --longOptionName=VALUE,
            //  --longOptionName:VALUE, --longOptionName VALUE).
            else {
                // For "--name=a:b" the separator is the '=', so the key is "name" and the
                // parameter is "a:b".
                int sep = indexOfSeparator(arg);

                //  Extract the option name and then verify that it is listed.
                String key = (sep < 0 ? arg.substring(2) : arg.substring(2, sep));

                Option option = findOption(key);

                //  What we do beyond this point will vary depending on
                //  whether this option requires an additional parameter.
                if (option.hasParameter()) {

                    //  If no separator was found, the parameter
                    //  will be given in the next command line
                    //  argument.
                    if (sep < 0) {
                        i++;
                        if (i >= args.length) {
                            throw new OptionParameterRequiredError(parser, key);
                        }
                        option.parseParameter(args[i]);
                    }
                    //  Otherwise the parameter immediately follows
                    //  the separator.
                    else {
                        // The parameter may be empty: "--name=" passes "".
                        option.parseParameter(arg.substring(sep + 1));
                    }
                }
                //  If a separator was specified even though the
                //  LongOption argument requires no additional parameter,
                //  this is an error and we will not allow it to pass
                //  unnoticed.
                else {
                    if (sep >= 0) {
                        // For example, "--verbose=yes" on a flag is rejected instead of being
                        // silently ignored.
                        throw new OptionParameterProhibitedError(parser, key);
                    }
                    option.setOption();
                }
            }
        }
        // When every argument was an option, the result is an empty array, never null.
        return new String[0];
    }

    /**
     *  Determines where in arg the separator occurs (i.e. '=' or ':').
     *  Returns -1 if no separator is present (i.e. --longOptionName).
     *  In particular, we may have utterances like "--name=value" or
     *  "--color:blue".
     *
     */
    private int indexOfSeparator(String arg) {
        int index1 = arg.indexOf(':');
        int index2 = arg.indexOf('=');
        if (index1 >= 0) {
            if (index2 >= 0) {
                return Math.min(index1, index2);
            } else {
                return index1;
            }
        }
        else
        if (index2 >= 0) {
            return index2;
        } else {
            return -1;
        }
    }

    /**
     *  Extracts a sub-set of an array of strings.
     *
     *  @param   args       an array of string elements
     *  @param   start      the starting index for the elements
     *  @return             an array of strings starting at the
     *                      given index value and continuing
     *                      until the end of the list
     *
     */
    private String[] subarray(String[] args, int start) {
        // When start equals args.length, as when "--" is the last argument, the result is an empty
        // array.
        String[] subarray = new String[args.length - start];
        for (int i=0, j=start; i<subarray.length; i++, j++) {
            subarray[i] = args[j];
        }
        return subarray;
    }

    /**
     * These getters inherit findOption's prefix matching and errors. Naming an option of a
     * different type throws ClassCastException.
     */
    public boolean getBooleanValue(String name) {
        return ((BooleanOption) findOption(name)).getValue();
    }

    public String getStringValue(String name) {
        return ((StringOption) findOption(name)).getValue();
    }

    public int getIntegerValue(String name) {
        return ((IntegerOption) findOption(name)).getValue();
    }

    public String[] getArrayValue(String name) {
        return ((ArrayOption) findOption(name)).getValue();
    }
}
