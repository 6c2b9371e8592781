/*
 * Builds one parser with six options of four kinds and checks how parse reads its input. The cases
 * are bundled short flags, attached and separate parameters, long names with = or :, prefixes,
 * repeated array options and the end of the options. It then checks the exact error class and
 * message for each misuse, and that a repeated short character is refused at construction.
 */
package cysaren.util.getopt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the command-line forms the tools accept, and their errors.
 */
public class OptionParserTest {

    /**
     * verify has no short character, so --ver is ambiguous only between the two long names.
     * machine defaults to null and optimization-level to 2.
     */
    private final OptionParser parser = new OptionParser("Tool", "[OPTIONS] CLASS", new Option[] {
        new StringOption("machine", 'm', null, "target machine"),
        new IntegerOption("optimization-level", 'O', 2, "optimization level"),
        new BooleanOption("standalone", 's', "standalone world"),
        new BooleanOption("verbose", 'v', "verbose"),
        new BooleanOption("verify", "verify"),
        new ArrayOption("archive", 'a', "archive"),
    });

    @Test
    public void shortAndLongForms() {
        // In -svO1, s and v are flags and O takes the remaining 1 as its parameter. -a takes the
        // next argument, and --archive= and --machine: attach theirs with = or :.
        Options options = parser.parse(new String[] {
            "-svO1", "-a", "x.jar", "--archive=y.jar", "--machine:alpha", "Foo", "-v"});
        assertTrue(options.getBooleanValue("standalone"));
        assertTrue(options.getBooleanValue("verbose"));
        assertEquals(1, options.getIntegerValue("optimization-level"));
        assertEquals("alpha", options.getStringValue("machine"));
        // Each occurrence of the array option is kept, in order.
        assertArrayEquals(new String[] {"x.jar", "y.jar"}, options.getArrayValue("archive"));
        // The first argument without a dash ends the options.
        assertArrayEquals(new String[] {"Foo", "-v"}, options.getArguments());

        // --opt is a unique prefix of optimization-level and takes the next argument, 0. Then --
        // ends the options, so -s is an argument.
        options = parser.parse(new String[] {"--opt", "0", "--", "-s"});
        assertEquals(0, options.getIntegerValue("optimization-level"));
        assertEquals(false, options.getBooleanValue("standalone"));
        // An array option never given reads as null, not as an empty array.
        assertNull(options.getArrayValue("archive"));
        assertArrayEquals(new String[] {"-s"}, options.getArguments());
        // A lone dash is an argument.
        assertArrayEquals(new String[] {"-", "Foo"}, parser.parse(new String[] {"-s", "-", "Foo"}).getArguments());
    }

    /**
     * Passes only if parse throws an OptionError of exactly the expected class, compared with
     * getClass so a subclass fails, with exactly this message.
     */
    private void fails(Class expected, String message, String[] args) {
        try {
            parser.parse(args);
        } catch (OptionError e) {
            assertEquals(expected, e.getClass());
            assertEquals(message, e.getMessage());
            return;
        }
        // A parse that returns normally fails the test.
        throw new AssertionError("no error for " + args[0]);
    }

    @Test
    public void errors() {
        fails(AmbiguousOptionError.class, "option --ver is ambiguous (--verbose, --verify)", new String[] {"--ver"});
        fails(OptionNotFoundError.class, "option -q not found", new String[] {"-q"});
        fails(OptionNotFoundError.class, "option --quiet not found", new String[] {"--quiet"});
        // -O is the last argument, so it has no parameter to take.
        fails(OptionParameterRequiredError.class, "option -O requires a parameter", new String[] {"-O"});
        fails(OptionParameterProhibitedError.class, "option --verbose does not accept parameters",
               new String[] {"--verbose=yes"});
        // The message names the long form even though -O was given.
        fails(OptionFormatException.class, "option --optimization-level: bad parameter value (high)",
               new String[] {"-Ohigh"});
        // The help error's message is the tool name and usage line given to the constructor.
        fails(OptionHelpError.class, "Tool [OPTIONS] CLASS", new String[] {"-?"});
    }

    @Test(expected = InternalOptionError.class)
    public void duplicateCharactersAreRefused() {
        // Two options with the same short character 'x' make the constructor throw.
        new OptionParser("Tool", "", new Option[] {
            new BooleanOption("one", 'x', ""), new BooleanOption("two", 'x', "")});
    }
}
