package cysaren.machinecode.alpha;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

// FPUAllocationProxy is used to allocate local storage and parameter storage to proxies
final class FPUAllocationProxy extends AllocationProxy {
  /**
   * Chooses between single and double slots; the two instances differ in nothing else.
   */
  private boolean  isSingle;  // true, if float, false, if double

  /**
   * Private, so FLOAT_PROXY and DOUBLE_PROXY are the only instances and canMerge can compare by
   * identity.
   */
  private FPUAllocationProxy(boolean  isSingle) { this.isSingle = isSingle; }

  // single static instance for FLOATS
  public static final FPUAllocationProxy FLOAT_PROXY = new FPUAllocationProxy(true);
  // single static instance for DOUBLES
  public static final FPUAllocationProxy DOUBLE_PROXY = new FPUAllocationProxy(false);

  // allocate a location in proxy for operator frame
  public Location allocateLocal(Frame frame) {
     // The frame must be an AlphaFrame; any other frame throws ClassCastException.
     AlphaFrame fr = (AlphaFrame)(frame);
     return isSingle ? fr.allocateFloatLocal() : fr.allocateDoubleLocal(); 
  }
  // allocate a parameter location in proxy for operator frame
  public Location allocateParameter(Frame frame) {
     AlphaFrame fr = (AlphaFrame)(frame);
     return isSingle ? fr.allocateFloatParameter() : fr.allocateDoubleParameter();
  }

  // returns the total number of registers
  public int  totalRegisters() { return 0; }
  // returns the number of registers available in this proxy for the stack frame
  public int  availableRegisters(Frame frame) { return ((AlphaFrame)frame).availableFloatRegisters(); }
  // returns true if proxy otherProxy can be merged with this proxy in SSA
  public boolean canMerge(AllocationProxy otherProxy) { return otherProxy == this; }
  // returns true if this proxy and otherProxy use the same resources
  public boolean sharesResources(AllocationProxy otherProxy) { return otherProxy instanceof FPUAllocationProxy; }

  /**
   * A float and a double never merge in SSA, yet both count as using this one FPU resource.
   */
  public String getResourceName() {
    return "fpu";
  }
}
