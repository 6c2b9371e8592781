package cysaren.machinecode.intel86;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

public final class Intel86Machine extends JavaMachine {
  //-- Target processor for target code.
  private final ProcessorInfo target;

  /**
   *  Must have some default constructor/initializer.
   */
  public Intel86Machine() {
    // This uses a fixed ProcessorInfo and does not call super(options).
    target = new ProcessorInfo (86, 0, 0);
  }
 
  /**
   *  Create a machine for the given options and target processor.
   */
  public Intel86Machine(CompilerOptions options, ProcessorInfo target) {
    super(options);

    this.target = target;
  }

  public String getName(){ return "IntelIAPx x86 PPro"; }
  public boolean usesHandles (){ return true; }
  public boolean retainHandles (){ return true; }
  public boolean losesClassInitializations() {return false; }

  public Frame newFrame (MethodProperties properties) {
    // Extended precision decides whether float and double locals may use FP registers.
    return new Intel86Frame(this, properties, options.useExtendedPrecision());
  }
  
  public Emitter newEmitter(Flowgraph ssa) {
    // The cycle- and method-counting options are passed through to the emitter.
    return new Bridge86Emit(ssa.getFrame(),
                            target,
                            ssa.getLiveNodeCount(),
                            ssa.countOps(),
                            options.useCycleCounting(), 
                            options.useMethodCounting());
  }

  // Return a location whose value is a integer constant
  public Location immediateValue(int value) {
    return new Immediate(value);
  }
  
  /**
   *  Return a location whose value is a 64-bit constant.
   */
  public Location immediateValue(long value) {
    return new ImmediateLong(value);
  }

  /**
   *  Return a location whose value is a single-precision floating-point constant. 
   */
  public Location immediateValue(float value) {
    // There is no floating-point immediate on this target, so callers get null.
    return null;
  }
  
  /**
   *  Return a location whose value is an double-precision floating-point constant.
   */
  public Location immediateValue(double value) {
    // Callers get null here as well.
    return null;
  }

  /**
   *  Get allocatableResources for REFS. 
   */
  public AllocationProxy getRefAllocationProxy() {
    // Refs and ints share the ALU proxy family, so they may merge in SSA.
    return ALUAllocationProxy.REF_PROXY;
  }
  /**
   *  Get allocatableResources for INTS.
   */
  public AllocationProxy getIntAllocationProxy() {
    return ALUAllocationProxy.INT_PROXY;
  }
  /**
   *  Get allocatableResources for LONGS.
   */
  public AllocationProxy getLongAllocationProxy() {
    // Longs always go to stack slots and merge only with other longs.
    return LongAllocationProxy.PROXY;
  }
  /**
   *  Get allocatableResources for FLOATS.
   */
  public AllocationProxy getFloatAllocationProxy() {
    return FPUAllocationProxy.FLOAT_PROXY;
  }
  /**
   *  Get allocatableResources for DOUBLES.
   */
  public AllocationProxy getDoubleAllocationProxy() {
    return FPUAllocationProxy.DOUBLE_PROXY;
  }
}
