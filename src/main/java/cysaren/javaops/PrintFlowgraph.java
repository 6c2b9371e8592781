/*
 * Command-line tool that builds and prints a flowgraph for each named method of one class. main
 * parses the arguments into the static options field, turns them into CompilerOptions, and picks
 * either a standalone world or the JDK system world. It then loads the class and chooses the
 * target machine. For each method name, main calls compileMethod, prints the flowgraph to standard
 * output and writes its statistics to standard error. compileMethod reads the static options
 * field, so main must parse the arguments before calling it.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Optimization;
import cysaren.compiler.java.DependencyRecorder;
import cysaren.compiler.java.DependencySet;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.NullDependencyRecorder;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.IntegerOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionError;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/** The {@code PrintFlowgraph} class builds a {@link JavaFlowgraph}
 * representing a {@link Method} of a given class and prints
 * out the results.  This is an internal tool for examination of
 * flowgraph structure and statistics.
 */
public class PrintFlowgraph implements Optimization
{
    // Implementation.

    /** Runs PrintFlowgraph as an application.  The arguments are as
     * listed in the associated {@link OptionParser}, followed by a
     * class name, and one or more method names.  Each flowgraph is
     * printed along with compile-time statistics reported on the
     * standard error.  */
    public static void main(String[] argsWithOptions)
	throws CompilationException
    {
	// The integer options below default to -1, which leaves the CompilerOptions value unchanged;
	// only a nonnegative setting overrides it.
	CompilerOptions flags = new CompilerOptions();
	PrintWriter out = new PrintWriter(System.out, true);

	// This assignment fills the shared static field that compileMethod reads later.
	try {
	    options = optionParser.parse(argsWithOptions);
	} catch (OptionError e) {
	    e.printMessage(System.err);
	    System.exit(1);
	}
	flags.setOptimizationLevel
	    (options.getIntegerValue("optimization-level"));

	if (options.getBooleanValue("allocation-timer"))
	    flags.enableMemoryTiming();

	// For example, "-i 5" sets the inlining threshold to 5, while leaving the option out keeps -1
	// and skips the call.
	int inlining = options.getIntegerValue("inlining-threshold");
	if (inlining >= 0) flags.setInliningThreshold(inlining);

	int maxDepth = options.getIntegerValue("maximum-tree-depth");
	if (maxDepth >= 0) flags.setMaximumDepth(maxDepth);

	int check = options.getIntegerValue("check-threshold");
	if (check >= 0) flags.setConsistencyCheckThreshold(check);

	String[] args = options.getArguments();
	// args[0] names the class, and at least one method name must follow it; "Foo bar" gives a
	// length of 2 and passes this check.
	if (args.length < 2) {
	    optionParser.printUsage(System.err);
	    System.exit(1);
	}

	// Determine the world and the class whose methods are compiled.
	World world;
	String classpath = options.getStringValue("classpath");
	// The standalone world always uses the JDK32 layout policy and uses the given class path only
	// when one is supplied.
	if (options.getBooleanValue("standalone")) {
	    JDKLayoutPolicy layoutPolicy = JDKLayoutPolicy.JDK32;
	    if (classpath == null) world = new StandaloneWorld(layoutPolicy);
	    else world = new StandaloneWorld(classpath, layoutPolicy);
	} else {
	    // A class path is accepted only together with the standalone flag; otherwise the tool
	    // stops with an Error.
	    if (classpath != null)
		throw new Error("setting class path requires standalone world");
	    world = JDKWorld.SYSTEM_WORLD;
	}
	Metaclass metaclass = world.loadClass(args[0]);
	String machineName = options.getStringValue("machine");
	// With no machine name, the tool uses DebugJavaMachine.MACHINE; otherwise getMachine builds
	// the named class by reflection.
	JavaMachine machine = (machineName == null
			       ? (JavaMachine)DebugJavaMachine.MACHINE
			       : getMachine(machineName));
	// Static inlining is disabled for any machine that reports it loses class initializations.
	if (machine.losesClassInitializations())
	    flags.disableStaticInlining();

	int timerLevels = options.getIntegerValue("levels");
	String timerUnits = options.getStringValue("baseline");
	// Compile the given methods.
	for (int i = 1; i < args.length; i++) {
	    // The loop starts at 1 because args[0] is the class name.
	    Method method = findMethod(metaclass, args[i]);
	    if (method.isAbstract()) {
		System.err.println(method + ": skipping abstract method");
	    } else if (method.isNative()) {
		System.err.println(method + ": skipping native method");
	    } else {
		// Abstract and native methods are skipped above because they carry no bytecode body to
		// convert.
		JavaFlowgraph flowgraph = compileMethod(method, machine, flags);
		// The timer ends before printing starts, so printing falls outside the timed span.
		flowgraph.endTimer();
		flowgraph.printTo(out);
		flowgraph.printStatistics(System.err, timerLevels, timerUnits);
	    }
	}

	System.exit(0);
    }

    /** Compiles and returns the given {@code method} for the given
     * {@code machine}, setting the flowgraph's print flags from the
     * current option settings.  If dependencies are requested, they
     * are printed on the standard output.  */
    public static JavaFlowgraph compileMethod(Method method,
					      JavaMachine machine,
					      CompilerOptions flags)
	throws CompilationException
    {
	// A real DependencySet is built only when dependencies are requested; otherwise the shared
	// no-op recorder is used.
	DependencyRecorder dependencies;
	if (options.getBooleanValue("dependencies"))
	    dependencies = new DependencySet(method.getDefiningClass());
	else dependencies = NullDependencyRecorder.RECORDER; 

	JavaFlowgraph flowgraph =
	    new JavaFlowgraph(method, flags, dependencies);

	// The timers are paused while the print flags are copied from the options, so that setup stays
	// out of the statistics.
	flowgraph.pauseTimers();

	flowgraph.printLocations = options.getBooleanValue("locations");
	flowgraph.printWeights = options.getBooleanValue("weights");
	flowgraph.printPredecessors =
	    options.getBooleanValue("predecessors");
	flowgraph.printDominators = options.getBooleanValue("dominators");
	flowgraph.printChildren = options.getBooleanValue("children");
	flowgraph.printTypes = options.getBooleanValue("types");
	flowgraph.printOnErrors = options.getBooleanValue("errors");

	flowgraph.restartTimers();

	// The dependency set is printed before compile runs, so the output reflects its state at
	// construction time.
	if (dependencies instanceof DependencySet)
	    ((DependencySet)dependencies).print(System.out);

	flowgraph.compile(machine);

	return flowgraph;
    }

    // static members

    private static OptionParser optionParser =
	new OptionParser("cysaren.javaops.PrintFlowgraph",
			 "[OPTIONS...] CLASS METHOD...",
	new Option[] {
	    new StringOption("machine", 'm', null,
			     "set target machine class"),
	    new IntegerOption("optimization-level", 'O', 2,
			      "set optimization level"),
	    new IntegerOption("inlining-threshold", 'i', -1,
			      "set inlining threshold"),
	    new IntegerOption("maximum-tree-depth", 'M', -1,
			      "set control-flow graph limit"),
	    new BooleanOption("standalone", 's',"use standalone metajava world"),
	    new BooleanOption("extended-precision", 'x', "use extended precision numerics"),
	    new StringOption("classpath", null, "set class path"),
	    new BooleanOption("errors", 'e',
			      "print the flowgraph if an error occurs"),
	    new BooleanOption("locations", 'l',
			      "print locations of values"),
	    new BooleanOption("weights", 'w',"print node weights"),
	    new BooleanOption("predecessors", 'p',
			      "print control-flow predecessors"),
	    new BooleanOption("dominators", 'd',
			      "print immediate dominators"),
	    new BooleanOption("children", 'c',
			      "print dominator-tree children"),
	    new BooleanOption("types", 't',"print types of variables"),
	    new BooleanOption("dependencies", 'D',
			      "print dependencies"),
	    new BooleanOption("allocation-timer", 'a',
			      "report allocation statistics"),
	    new IntegerOption("levels", 'L', 0,
			      "set depth of timers to print"),
	    new StringOption("baseline", 'b', "byte",
			     "set baseline unit for statistics"),
	    new IntegerOption("check-threshold", -1,
			      "set cutoff value for consistency checks"),
	});

    /**
     * This field stays null until main parses the arguments; calling compileMethod earlier would
     * dereference null.
     */
    private static Options options;

    /**
     * A name containing '(' is split into a name and a descriptor; for example, "foo(I)V" looks up
     * "foo" with "(I)V", and a plain "foo" looks up by name alone.
     */
    private static Method findMethod(Metaclass c, String name)
	throws MetaclassLoaderException
    {
	int paren = name.indexOf('(');
	return (paren < 0
		? c.getMethod(name)
		: c.getMethod(name.substring(0, paren),
			      name.substring(paren)));
    }

    /**
     * The named class is created through its no-argument constructor, and any failure, including a
     * failed cast, is rethrown as an Error.
     */
    private static JavaMachine getMachine(String name) {
        try {
	    return (JavaMachine)Class.forName(name).newInstance();
	} catch (Throwable e) {
	    throw new Error("can't create JavaMachine instance for " +
			    name + ": " + e);
	}
    }
}
