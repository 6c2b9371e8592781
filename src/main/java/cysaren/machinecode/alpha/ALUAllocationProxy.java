/*
 * Routes allocation requests for long and reference values to an AlphaFrame, using a flag fixed at
 * construction to choose between the frame's reference and long allocators. There are two shared
 * instances, and each merges and shares resources with any other instance of this class under the
 * resource name "alu".
 */
package cysaren.machinecode.alpha;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

final class ALUAllocationProxy
extends AllocationProxy
{
  private boolean isReference;

  // ALUAllocationProxy is used for long and reference
  private ALUAllocationProxy(boolean isReference) {
    this.isReference = isReference;
  }

  public static final ALUAllocationProxy LONG_PROXY = new ALUAllocationProxy(false);
  public static final ALUAllocationProxy REF_PROXY = new ALUAllocationProxy(true);

  // All methods in an allocation proxy will be called with a AlphaFrame
  // as data type for frame.
  public Location allocateLocal(Frame frame) {
    AlphaFrame fr = (AlphaFrame) frame;
    // The cast requires an AlphaFrame, so any other Frame throws ClassCastException here and in
    // the other frame methods.
    return isReference ? fr.allocateRefLocal() : fr.allocateLongLocal();
  }
  
  public Location allocateParameter(Frame frame) {
    AlphaFrame fr = (AlphaFrame) frame;
    return isReference ? fr.allocateRefParameter() : fr.allocateLongParameter();
  }
  
  public int totalRegisters() {
    return 3;
  }

  public int availableRegisters(Frame frame) {
    return ((AlphaFrame) frame).availableLongRegisters();
  }
  
  public boolean canMerge(AllocationProxy proxy) {
    // This is a type check, not an identity check, so LONG_PROXY and REF_PROXY can merge with each
    // other.
    return proxy instanceof ALUAllocationProxy;
  }

  public boolean sharesResources(AllocationProxy proxy) {
    return proxy instanceof ALUAllocationProxy;
  }

  public String getResourceName() {
    return "alu";
  }
}
