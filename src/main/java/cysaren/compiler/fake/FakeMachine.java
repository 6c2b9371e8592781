/*
 * The fake target as one shared instance: it builds FakeFrames, builds emitters that print to
 * standard output, and supplies the fake allocation proxy. Only int constants get an immediate
 * location; long, float and double requests return null.
 */
package cysaren.compiler.fake;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;
import cysaren.ssakit.Flowgraph;

/**
 * A very, very, very simple machine for experiments.  Always allocates
 * stuff on the stack, never actually generates code.
 */

public final class FakeMachine
   extends TargetMachine
{    
    /**
     * Private so TARGET is the only instance; FakeFrame's constructor passes TARGET as its target.
     */
    private FakeMachine() {}
	
    public static final FakeMachine TARGET = new FakeMachine();
	
    public String getName() {
    	return "fake";
    }
    
    public Frame newFrame() {
    	return new FakeFrame();
    }
    
    public Emitter newEmitter (Flowgraph flowgraph) {
    	// Output always goes to System.out, whatever flowgraph is given.
    	return new FakeEmitter (System.out, flowgraph.getFrame());
    }
    
    //---------------------------------------------------------------
    // Load and store instructions
    //---------------------------------------------------------------
    
    public Location immediateValue(int value) {
		return new FakeImmediate(value);
    }
    
    public Location immediateValue(long value) {
		return null;
    }
    
    public Location immediateValue(float value) {
		return null;
    }
    
    public Location immediateValue(double value) {
		return null;
    }
    
    //---------------------------------------------------------------
    // Allocation proxies
    //---------------------------------------------------------------
    
    public AllocationProxy getFakeAllocationProxy() {
    	// The same PROXY is returned on every call.
    	return FakeAllocationProxy.PROXY;
    }
}
