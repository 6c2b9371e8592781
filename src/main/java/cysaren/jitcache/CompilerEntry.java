/*
 * A queued request to compile one method, named by its defining class and method index, which runs
 * the whole pipeline on the compiler thread. compile calls runCompiler, which looks up the
 * metaclass, turns bytecodes into a javaops flowgraph while collecting dependencies, emits native
 * code into a code stream, and passes the bytes with flattened dependency lists to CacheManager.
 * For a synchronous request, the requester's int array gets its first cell set to 1 and is
 * notified once compilation ends, whether or not it succeeded. next and prev link the entry into
 * CompilerDeque and must be null when it is pushed.
 */
package cysaren.jitcache;

import java.util.Enumeration;

import cysaren.compiler.java.DependencySet;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.javaops.JavaFlowgraph;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.jdk.JDKMetaclass;
import cysaren.util.IntVector;
import cysaren.util.Vector;

final class
CompilerEntry
{
    private Class definer;
    private int methodIndex;
    private int[] synchronizingObject; // For synchronous invocation
				      // of Compiler
    CompilerEntry next;
    CompilerEntry prev;

    // If synchronizingObject is nonnull, it will be used as a
    // monitor on which the requester will be waiting; set the
    // first cell to 1 when done.
    CompilerEntry(Class definer, int methodIndex, Object synchronizingObject)
    {
	this.definer = definer;
	this.methodIndex = methodIndex;
	// A non-null argument that is not an int[] throws ClassCastException here.
	this.synchronizingObject = (int[]) synchronizingObject;
    }

    boolean isSynchronous() { return (synchronizingObject != null); }

    public String
    toString()
    {
	return definer + "#" + methodIndex +
	    (synchronizingObject == null
	       ? "" :
	       (" for 0x" +
		Integer.toHexString(8*System.identityHashCode(synchronizingObject))));
    }

    void
    compile()
    {
	// The finally block releases the waiting requester even if runCompiler throws. Setting the
	// cell under the monitor lets the waiter check it before waiting, so a notify sent early is
	// not lost.
	if (synchronizingObject == null) {
	    runCompiler();
	} else
	    try {
		runCompiler();
	    } finally {
		synchronized (synchronizingObject) {
		    synchronizingObject[0] = 1;
		    synchronizingObject.notifyAll();
		}
	    }
    }

    void
    runCompiler()
    {
	// With no definer nothing is compiled, but compile still releases a synchronous requester.
	if (definer == null)
	    return;
	// Declared outside the try so the warning can name the method if lookup got that far.
	Method method = null;
	try {
	    Metaclass metaclass = (Metaclass) CacheManager.world.findType(definer);
	    method = metaclass.getMethod(methodIndex);

	    // Setup for collecting dependencies from this compilation.
	    DependencySet dependencies = new DependencySet(metaclass);

	    /////////////////////////////
	    ////////  COMPILER  /////////
	    /////////////////////////////

	    // Compile bytecodes to javaops.
	    JavaMachine machine = CacheManager.machine;
	    JavaFlowgraph flowgraph = JavaFlowgraph.compileMethod(method,
		machine,
		CacheManager.options,
		dependencies);

	    // Emit machine-native instructions.
	    CodeStreamEmitter emitter = 
		(CodeStreamEmitter)
		    machine.
		    newEmitter(flowgraph);
	    flowgraph.emit((JavaOpEmitter) emitter);
	    emitter.finalizeCS();
	    CodeStream codeStream = emitter.getCodeStream();

	    // The code stream contains the method.
	    byte[] bytes = codeStream.getBytes();
	    installCode(definer, methodIndex, bytes, dependencies);

	} catch (Throwable r) {
	    System.err.println("warning: compilation" +
		(method == null ? "" : (" of " + method.getQualifiedName())) +
		" failed: " + r);
	    CacheManager.disableCompilingMethod(definer, methodIndex);
	}
    }

    void
    installCode(Class definer, int index, byte[] codeStreamData, DependencySet dep)
    {
	/////////////////////////////
	////////  INSTALLER  ////////
	/////////////////////////////

	// Put dependency sets in appropriate form for cache lookup.
	IntVector tags = new IntVector();
	// Each tag marks one dependency: tags 1 and 2 add one class each, and tag 3 adds two classes,
	// implementation then signature. For example, one signature and one package-access dependency
	// give tags [1, 3] and three classes.
	Vector classes = new Vector();
	for (Enumeration d = dep.enumerateSignatureDependencies(); d.hasMoreElements(); ) {
	    tags.add(1);
	    classes.add(d.nextElement());
	}
	for (Enumeration d = dep.enumerateImplementationDependencies(); d.hasMoreElements(); ) {
	    tags.add(2);
	    classes.add(d.nextElement());
	}
	for (Enumeration d = dep.enumeratePackageAccessDependencies(); d.hasMoreElements(); ) {
	    tags.add(3);
	    DependencySet.PackageAccess pair = (DependencySet.PackageAccess) d.nextElement();
	    classes.add(pair.getImplementation());
	    classes.add(pair.getSignature());
	}
	// Tags are only 1 to 3, so the narrowing to byte keeps their values.
	byte[] dependencyTags = new byte[tags.size()];
	for (int i = 0; i < dependencyTags.length; i++)
	    dependencyTags[i] = (byte) tags.get(i);
	Class[] dependencyClasses = new Class[classes.size()];
	for (int i = 0; i < dependencyClasses.length; i++)
	    dependencyClasses[i] = ((JDKMetaclass) classes.get(i)).getReflection();
	CacheManager.installCompiledCode(definer, methodIndex, codeStreamData,
	    dependencyTags,
	    dependencyClasses);
    }
}
