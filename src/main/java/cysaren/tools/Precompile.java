/*
 * Compiles the methods of named classes, or of every .class entry in named zip archives, into
 * target machine code and saves one cached CodeStream file per method. The constructor turns the
 * parsed options into CompilerOptions, picks a target and its Driver by reflection, and chooses a
 * standalone or JDK world. compileClass loads each class from that world and makes a directory for
 * it under the cache directory. It then calls compileMethod for each method that -method does not
 * exclude and that is not already cached. compileMethod builds a flowgraph, emits it through an
 * optionally wrapped emitter and saves the result; a failure there only clears the success flag.
 */
package cysaren.tools;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.DebugAction;
import cysaren.compiler.java.DebugEmitter;
import cysaren.compiler.java.Driver;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.javaops.JavaFlowgraph;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.CycleCountingEmitter;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.LayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.Vector;
import cysaren.util.getopt.ArrayOption;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.IntegerOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
 *  Translates the JavaOp method representations
 *  (cysaren.javaops.JavaFlowgraph) for a class or set of classes into
 *  their corresponding target machine code (CodeStreams).
 *
 *  <center><table width="75%" border=1 cellpadding=4 cellspacing=0><tr>
 *  							 <td>
 *  <p> The name of the default CodeStream cache directory is specified
 *  by the property <code>cysaren.jitcache.directory</code>, and
 *  defaults to <code>/tmp/jitcache</code> if none is present.
 *  </td> </tr></table></center>
 *
 *  <p> The method names accepted by the <code>-method</code> flag are
 *  consulted iteratively, and no method that does not match any of the
 *  supplied names will be compiled.
 *  </p>
 *
 */

public class Precompile {
    // Command-line argument parsing.

    private static final String DEFAULT_DIRECTORY =
	System.getProperty("cysaren.jitcache.directory",
			   File.separator + "tmp" + File.separator + "jitcache");

    /**
     * Both main and compileOneClass use this parser. The constructor reads values by long name, so
     * renaming an option means renaming it at every get*Value call. The -1 defaults of the two
     * threshold options mean that the CompilerOptions default is left as it is.
     */
    private static OptionParser optionParser =
        new OptionParser("cysaren.tools.Precompile",
			 "[OPTIONS...] CLASS...",
			 new Option[] {
                     new IntegerOption("optimization-level", 'O', 1,
                                       "set optimization level"),
                     new StringOption("machine", 'm', null,
                                      "set target machine"),
                     new StringOption("directory", 'D', DEFAULT_DIRECTORY,
                                      "set cache directory"),
                     new BooleanOption("break", 'b',
                                       "insert breakpoints for all emitters"),
                     new BooleanOption("extended-precision", 'x',
                                       "use extended precision numerics"),
                     new BooleanOption("trace", 't',
                                   "print trace messages for all emitters"),
                     new BooleanOption("verbose", 'v',
                                   "log emitter calls during compilation"),
                     new BooleanOption("count-cycles",
                                       "count cycles per operation"),
                     new BooleanOption("count-methods",
                                       "count cycles per method"),
                     new BooleanOption("standalone", 's',
                                       "use standalone metajava world"),
                     new BooleanOption("archives", 'a',
                                       "compile classes from named archives"),
                     new StringOption("classpath", 'c', null,
                                      "set class path"),
                     new BooleanOption("force-compilation", 'f',
                                       "ignore already compiled methods"),
                     new ArrayOption("method", "compile given method only"),
		     new BooleanOption("exit-on-completion",
                                       "call System.exit when done"),
		     new IntegerOption("inlining-threshold", 'i', -1,
                                       "set inlining threshold"),
		     new IntegerOption("check-threshold", -1,
                                       "set cutoff value for consistency " +
                                       "checks")
    	});

    /**
     * The flag fields below are copied once in the constructor and read for each method by
     * compileMethod; debug holds the break option.
     */
    private boolean trace;
    private boolean debug;
    private boolean verbose;
    private boolean countCycles;
    private boolean countMethods;
    private boolean extendedPrecision;
    private boolean force;
    /**
     * This is null when no -method was given, which exclude treats as "compile everything".
     */
    private String[] methodNames;
    private File cachedir;
    private World world;

    // Command-line program main entry point.
    public static void main(String[] args)
	throws CompilationException, IOException
    {
	Options options = optionParser.parseOrExit(args);
    	// The constructor throws Error if the cache path is not a directory, or if a class path is
    	// given without -standalone.
    	Precompile precompiler = new Precompile(options);
	// With -archives, the arguments are zip paths that get expanded into class names; for example,
	// the entry a/b/C.class becomes a.b.C.
	String[] classes =
	    options.getBooleanValue("archives") ?
		getArchiveClasses(options.getArguments()) :
	        options.getArguments();
	// A failed method does not stop this loop, but an exception thrown out of compileClass, such
	// as from loading a class, ends main.
	for (int i = 0; i < classes.length; i++)
	    precompiler.compileClass(classes[i]);
	// The exit status is 0 only if every attempted method compiled; without this flag, main simply
	// returns.
	if (options.getBooleanValue("exit-on-completion"))
	    System.exit(precompiler.success ? 0 : 1);
    }

    // For convenience
    public static void
    compileOneClass(String classname) throws CompilationException, IOException 
    {
        // The class name is the only argument, so every option, including the cache directory,
        // takes its default.
        String[] args = new String[1];
        try {
            // The name is mangled before parsing, so java/lang/Object becomes java.lang.Object.
            classname = mangleName(classname);
            args[0] = classname;
            System.out.println("Precompile: working with " +
                               args[args.length-1]);
            Precompile precompiler = new Precompile(optionParser.parseOrExit(
                                                        args));
            try {
                precompiler.compileClass(classname);
            } catch (MetaclassLoaderException whoops) {
                System.err.println("MetaclassLoaderException with " +
                                   classname);
            }
        } catch (IOException complaint) {
        }
    }


    // Implementation.

    private CompilerOptions compilerOptions = new CompilerOptions();
    private JavaMachine machine;
    /**
     * compileMethod clears this on any failure, and nothing sets it back to true.
     */
    private boolean success = true; 

    private Precompile(Options flags)
	throws CompilationException, IOException{
	trace = flags.getBooleanValue("trace");
	debug = flags.getBooleanValue("break");
	verbose = flags.getBooleanValue("verbose");
	countCycles = flags.getBooleanValue("count-cycles");
	countMethods = flags.getBooleanValue("count-methods");
	force = flags.getBooleanValue("force-compilation");
	methodNames = flags.getArrayValue("method");
	extendedPrecision = flags.getBooleanValue("extended-precision");
	// The directory is created if it is absent. If it is still not a directory afterwards, for
	// example because a plain file has that name, construction fails.
	cachedir = new File(flags.getStringValue("directory"));
	if (! cachedir.exists())
	    cachedir.mkdirs();
	if (! cachedir.isDirectory())
	    throw new Error(cachedir + ": invalid directory");

	compilerOptions.setOptimizationLevel(
	    flags.getIntegerValue("optimization-level"));
	// Debug names are kept only when break, trace or verbose output could show them.
	if (! (trace || debug || verbose))
	    compilerOptions.disableDebugNames();
        if (countCycles)
            compilerOptions.enableCycleCounting();
        if (countMethods)
            compilerOptions.enableMethodCounting();
	// Thresholds are applied only when they are zero or more, so an unset option keeps the
	// CompilerOptions default.
	int inlining = flags.getIntegerValue("inlining-threshold");
	if (inlining >= 0)
	    compilerOptions.setInliningThreshold(inlining);
	int check = flags.getIntegerValue("check-threshold");
	if (check >= 0)
	    compilerOptions.setConsistencyCheckThreshold(check);
	if (extendedPrecision)
	    compilerOptions.enableExtendedPrecision();
	else compilerOptions.disableExtendedPrecision();

	ProcessorInfo target = getTarget(flags);
	Driver driver = getDriver(target);
	machine = driver.getMachine(compilerOptions, target);
        // This needs the chosen machine, and it must run before any method is compiled, because
        // every method shares compilerOptions.
        if (machine.losesClassInitializations())
            compilerOptions.disableStaticInlining();
	String classpath = flags.getStringValue("classpath");
	if (flags.getBooleanValue("standalone")) {
	    LayoutPolicy layoutPolicy = driver.getJDKLayoutPolicy();
	    world = classpath == null ? (World) new StandaloneWorld(layoutPolicy)
		: (World) new StandaloneWorld(classpath, layoutPolicy);
	}
	else {
	    // The JDK world takes no class path, so -classpath without -standalone is rejected.
	    if (classpath != null)
		throw new Error("setting class path requires standalone world");
	    else world = JDKWorld.SYSTEM_WORLD;
	}
    }

    /**
     * Caches into cachedir/<mangled class name>/<mangled method name plus signature>; for example,
     * class a/b/C uses the directory a.b.C.
     */
    private void
    compileClass(String name) throws CompilationException {
	Metaclass metaclass = world.loadClass(name);
	System.out.println("Working with class " + name);
	File classdir = new File(cachedir, mangleName(name));
	if (! classdir.exists())
	    classdir.mkdirs();
	if (! classdir.isDirectory())
	    throw new Error(classdir + ": invalid directory");
	// If the enumeration throws NoSuchElementException, the catch below ends the loop quietly and
	// the remaining methods are not compiled.
	try {
	    for (Enumeration e = metaclass.enumerateMethods();
		 e.hasMoreElements(); ) {
		Method method = (Method) e.nextElement();
		if (exclude(method))
		    continue;
		String entry =
		    method.getName() + method.getSignature();
		File cachefile = new File(classdir, mangleName(entry));
		// An existing cache file means the method is skipped unless -force-compilation is set.
		if (! force && cachefile.exists())
		    continue;

		compileMethod(method, cachefile);
	    }
	} catch (NoSuchElementException shouldNotHappen) { }
    }

    /**
     * Returns at once for abstract and native methods. Any Throwable, including an Error, is
     * caught and printed with its stack trace, so one bad method does not stop the rest of the
     * class.
     */
    private void
    compileMethod(Method method, File cachefile)
	throws CompilationException {
	if (method.isAbstract() || method.isNative())
	    return;
	try {
	    System.out.println("Compiling " + method.getDefiningClass() + "." +
			       method.getName());
	    JavaFlowgraph flowgraph =
		JavaFlowgraph.compileMethod(method, machine, compilerOptions);
	    // The base emitter is kept apart from the wrappers below, because only it is finalized and
	    // asked for the code stream.
	    CodeStreamEmitter baseEmitter =
		(CodeStreamEmitter) machine.newEmitter(flowgraph);
	    JavaOpEmitter emitter = (JavaOpEmitter) baseEmitter;
            // Wrappers nest from the inside out: cycle counting first, then break or trace, then
            // verbose outermost. Break wins when both break and trace are set.
            if (countCycles)
		emitter = new CycleCountingEmitter(emitter);
	    if (debug)
		emitter = new DebugEmitter(
                    emitter, 
		    new DebugAction() {
			public void emit (String text) {
			    getEmitter().breakpoint(text);
			}
		    }
                );
	    else if (trace)
		emitter = new DebugEmitter(
                    emitter, 
		    new DebugAction() {
			public void emit (String text) {
			    getEmitter().printMessage(text);
			}
		    }
                );
	    if (verbose)
		emitter = new DebugEmitter(
                    emitter, 
		    new DebugAction() {
			public void emit (String text) {
			    System.err.println(text);
			}
		    }
                );
	    // The flowgraph is emitted through the outermost wrapper. The base emitter must then be
	    // finalized before its CodeStream is read and saved.
	    flowgraph.emit(emitter);
	    baseEmitter.finalizeCS();
	    CodeStream codeStream = baseEmitter.getCodeStream();
	    codeStream.saveCodeStream(cachefile.getPath());
	} catch (Throwable e) {
	    System.err.println(method.getQualifiedName() +
			       method.getSignature() + ": " + e);
	    e.printStackTrace();
	    success = false;
	}
    }

    private ProcessorInfo
    getTarget(Options optionSettings) {
	String name = optionSettings.getStringValue("machine");
	if (name == null)
	    return ProcessorInfo.forSelf();
	else return ProcessorInfo.forName(name);
    }

    /**
     * Because the cast is inside the try, both a missing class and a class that is not a Driver
     * end up as an Error that names the class.
     */
    private Driver
    getDriver(ProcessorInfo target) {
	String arch = target.getArchitectureName();
	// The driver class is chosen by architecture name, e.g. cysaren.machinecode.<arch>.Driver.
	// Any reflection failure becomes an Error.
	String classname =
	    "cysaren.machinecode." + arch + ".Driver";
        try {
	    Class driverClass = Class.forName(classname);
	    return (Driver) driverClass.newInstance();
	} catch (Exception e) {
	    throw new Error(classname + ": " + e);
	}
    }

    // Replaces each non-ASCII character by uXXXX and '/' by '.'
    public static String
    mangleName(String name) {
	// Mangle unicode names
	int countUnis = 0;
	// This first pass counts non-ASCII characters, so a name that has none skips the rebuild.
	for (int i = name.length()-1; i > -1; i--) {
	    if (name.charAt(i) > 0x7f)
		countUnis++;
	}
	if (countUnis > 0) {
	    String newName = "";
	    for (int i=0; i < name.length(); i++) {
		char ch = name.charAt(i);
		if (ch > 0x7f) {
		    // The hex digits are padded to four. For example, 0xe9 gives 000e9, which is cut to
		    // 00e9 and written as u00e9. A char never needs more than four hex digits.
		    String trans = "000" + Integer.toHexString(ch);
		    trans = trans.substring(trans.length()-4);
		    newName += ("u" + trans);
		}
		else {
		    newName += ch;
		}
	    }
	    name = newName;
	}

	return name.replace('/', '.');
    }

    /**
     * Returns false (meaning compile) when no -method was given, or when the method's bare name or
     * its name plus signature equals any given value. Overloads share a bare name, so the longer
     * form is what selects just one of them.
     */
    private boolean
    exclude(Method method)
	throws MetaclassLoaderException {
	if (methodNames == null)
	    // No -method's specified
	    return false;
	String name = method.getName();
	String unique = name + method.getSignature();
	for (int i = 0; i < methodNames.length; i++)
	    if (name.equals( methodNames[i] ) ||
		unique.equals( methodNames[i]))
		return false;
	return true;
    }

    /**
     * Entries that do not end in .class are dropped. A class found in two archives is listed
     * twice, and on its second pass every method already cached is skipped unless
     * -force-compilation is set.
     */
    private static String[]
    getArchiveClasses (String[] archives) 
	throws IOException {
	String suffix = ".class";
	Vector all = new Vector();
	for (int i = 0; i < archives.length; i++) {
	    ZipFile archive = new ZipFile(archives[i]);
	    try {
	    for (Enumeration e = archive.entries();
		 e.hasMoreElements(); ) {
		String name = ((ZipEntry) e.nextElement()).getName();
		if (name.endsWith(suffix))
		    all.add(name.substring(0, name.length() - suffix.length()).
			    replace('/', '.'));
	    }
	    } finally {
		// The archive is closed even if reading its entries throws.
		archive.close();
	    }
	}
	String[] classes = new String[all.size()];
	all.copyInto(classes);
	return classes;
    }
}
