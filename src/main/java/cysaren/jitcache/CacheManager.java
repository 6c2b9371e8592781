package cysaren.jitcache;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.Driver;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.jdk.JDKWorld;

/*
 * The host VM's way into the compiler: it requests methods to be
 * compiled, and is called back with the code (installCompiledCode)
 * or told that a method can't be compiled (disableCompilingMethod).
 * Methods are compiled with the JDK world for the host processor,
 * by one CompilerThread started on the first request.
 */

public final class
CacheManager
{
    static final JDKWorld world = JDKWorld.SYSTEM_WORLD;
    static final CompilerOptions options = new CompilerOptions();
    static final JavaMachine machine;

    static {
	// The machine is chosen as Precompile chooses it for the host.
	ProcessorInfo target = ProcessorInfo.forSelf();
	String classname =
	    "cysaren.machinecode." + target.getArchitectureName() + ".Driver";
	try {
	    Driver driver = (Driver) Class.forName(classname).newInstance();
	    machine = driver.getMachine(options, target);
	} catch (Exception e) {
	    throw new Error(classname + ": " + e);
	}
	if (machine.losesClassInitializations())
	    options.disableStaticInlining();
    }

    // Requests not yet handed to the compiler thread.
    private static final CompilerDeque requests = new CompilerDeque();
    private static CompilerThread compilerThread;

    /*
     * Asks for method number methodIndex of definer to be compiled.
     * With a synchronizing int[], the request is taken before the
     * asynchronous ones, and the array's first cell is set to 1 (and
     * the array notified) when it is done.
     */
    public static void
    requestCompilation(Class definer, int methodIndex, int[] synchronizingObject)
    {
	synchronized (CacheManager.class) {
	    requests.push(new CompilerEntry(definer, methodIndex, synchronizingObject));
	    if (compilerThread == null) {
		compilerThread = new CompilerThread();
		compilerThread.start();
	    }
	    // An interrupt wakes the thread from its wait, and one that comes
	    // before the wait is kept, so the wakeup can't be lost.
	    compilerThread.interrupt();
	}
    }

    // Hands the pending requests on to the compiler thread's deque.
    static synchronized void
    popAndPush(CompilerDeque deque)
    {
	for (CompilerEntry entry = requests.popFirst(); entry != null;
	     entry = requests.popFirst())
	    deque.push(entry);
    }

    // Calls into the host VM.
    static native void
    installCompiledCode(Class definer, int methodIndex, byte[] code,
			byte[] dependencyTags, Class[] dependencyClasses);

    static native void
    disableCompilingMethod(Class definer, int methodIndex);
}
