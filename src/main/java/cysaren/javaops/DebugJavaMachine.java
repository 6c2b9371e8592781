/*
 * Provides a Java target machine for checking allocation rather than producing code. Each frame
 * hands out named locations at running offsets, one proxy per value kind sets the size, and
 * immediates are locations that print their literal.
 */
package cysaren.javaops;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.ssakit.Flowgraph;

//
// ensure that resource allocation etc. is kosher.
// 
class DebugJavaMachine extends JavaMachine {
    public DebugJavaMachine () {}

    /**
     * This shared instance is used because the machine keeps no per-use state; all state lives in
     * the frames it creates.
     */
    public static final JavaMachine MACHINE = new DebugJavaMachine();

    public String getName () {
	return "DebugJavaMachine";
    }
    
    /**
     * Each call returns a fresh DebugFrame whose offsets start at zero. The properties argument is
     * ignored.
     */
    public Frame newFrame (MethodProperties properties) {
	return new DebugFrame(this);
    }

    public boolean usesHandles ()		    { return true; }
    public boolean retainHandles ()		    { return true; }
    public boolean losesClassInitializations ()	    { return false; }

    /**
     * Keeps two independent counters: sp for locals and argp for parameters. The counters only
     * grow, and nothing is released.
     */
    private static class DebugFrame extends Frame {
	DebugFrame (DebugJavaMachine target) {
	    super(target);
	}
	
	/**
	 * Returns a location at the current offset, then advances by size. For example, an int local
	 * followed by a long local gives int@0 and long@4, and the next local goes at 12.
	 */
	Location allocateLocal (String name, int size) {
	    Location location = new DebugLocation(name, sp);
	    sp += size;
	    return location;
	}

	/**
	 * Parameters get a "_param" suffix and their own offset sequence, so local and parameter
	 * offsets may repeat each other.
	 */
	Location allocateParameter (String name, int size) {
	    Location location = new DebugLocation(name + "_param", argp);
	    argp += size;
	    return location;
	}

	private int sp;
	private int argp;
    }

    private static class DebugLocation extends Location {
	public DebugLocation (String name, int offset) {
	    this.name = name;
	    this.offset = offset;
	}
	
	public String toString () {
	    return name + "@" + offset;
	}

	private String name;
	private int offset;
    }

    /**
     * Ties a resource name to a slot size, and the frame does the allocation. The frame passed in
     * must be a DebugFrame from this machine, or the cast fails.
     */
    private static class DebugAllocationProxy extends AllocationProxy {
	DebugAllocationProxy (String name, int size) {
	    this.name = name;
	    this.size = size;
	}

	public String getResourceName ()	{ return name; }

	public Location allocateLocal (Frame frame) {
	    return ((DebugFrame) frame).allocateLocal(name, size);
	}

	public Location allocateParameter (Frame frame) {
	    return ((DebugFrame) frame).allocateParameter(name, size);
	}


	/**
	 * With zero registers, every value has to be placed in the frame.
	 */
	public int totalRegisters ()		    { return 0; }
    	public int availableRegisters (Frame f)	    { return 0; }
	/**
	 * Proxies share or merge only with themselves, so different value kinds are never combined.
	 */
	public boolean sharesResources (AllocationProxy p)
	{ return this == p; }
	public boolean canMerge (AllocationProxy proxy)
	{ return this == proxy; }    
    
	private String name;
	private int size;
    }

    /**
     * Refs, ints and floats take 4 units, while longs and doubles take 8.
     */
    private static final AllocationProxy REF_PROXY = new DebugAllocationProxy("ref", 4);

    public AllocationProxy getRefAllocationProxy ()
    { return REF_PROXY; }

    private static final AllocationProxy INT_PROXY = new DebugAllocationProxy("int", 4);

    public AllocationProxy getIntAllocationProxy ()
    { return INT_PROXY; }

    private static final AllocationProxy LONG_PROXY = new DebugAllocationProxy("long", 8);

    public AllocationProxy getLongAllocationProxy ()
    { return LONG_PROXY; }

    private static final AllocationProxy FLOAT_PROXY = new DebugAllocationProxy("float", 4);

    public AllocationProxy getFloatAllocationProxy ()
    { return FLOAT_PROXY; }

    private static final AllocationProxy DOUBLE_PROXY = new DebugAllocationProxy("double", 8);

    public AllocationProxy getDoubleAllocationProxy ()
    { return DOUBLE_PROXY; }

//
// bogus, keep going.
// 
    public Emitter newEmitter (Flowgraph flowgraph)
    { return null; }

    /**
     * The location's name is the literal prefixed with "#", and isImmediate reports true.
     */
    private static class DebugImmediateValue extends Location {
	DebugImmediateValue (String name) {
	    this.name = "#" + name;
	}

	public String toString ()
	{ return name; }

	public boolean isImmediate ()
	{ return true; }
	
	private String name;
    }
    
    /**
     * The suffix marks the kind. For example, 3L prints as "#3L", 2.5f prints as "#2.5f", and null
     * prints as "#null".
     */
    public Location	immediateValue (int i)		{ return new DebugImmediateValue(String.valueOf(i)); }
    public Location	immediateValue (long l)		{ return new DebugImmediateValue(String.valueOf(l) + "L"); }
    public Location	immediateValue (float f)	{ return new DebugImmediateValue(String.valueOf(f) + "f"); }
    public Location	immediateValue (double d)	{ return new DebugImmediateValue(String.valueOf(d) + "d"); }
    public Location	immediateNullValue ()		{ return new DebugImmediateValue("null"); }

}
