package cysaren.machinecode.intel86;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

/**
 *  ALUAllocationProxy is used to allocate local storage and parameter storage to proxies
 */
final class ALUAllocationProxy extends AllocationProxy {
  /**
   * Selects reference or integer slots; in every other respect the two instances behave alike.
   */
  private boolean  isReference;  // true, if reference, false, if integer

  private ALUAllocationProxy(boolean  isReference) { this.isReference = isReference; }

  /** single static instance for INTS */
  public static final ALUAllocationProxy INT_PROXY = new ALUAllocationProxy(false);
  /** single static instance for REFERENCES */
  public static final ALUAllocationProxy REF_PROXY = new ALUAllocationProxy(true);

  /**
   *  allocate a location in proxy for operator frame
   */
  public Location allocateLocal(Frame frame) {
    // The frame must be an Intel86Frame, or the cast throws.
    Intel86Frame fr = (Intel86Frame)(frame);
    return isReference ? fr.allocateRefLocal() : fr.allocateIntLocal();
  }

  /**
   *  allocate a parameter location in proxy for operator frame
   */
  public Location allocateParameter(Frame frame) {
    Intel86Frame fr = (Intel86Frame)(frame);
    return isReference ? fr.allocateRefParameter() : fr.allocateIntParameter();
  }

  /**
   *  returns the total number of registers
   */
  public int totalRegisters() { return 3; }
  /**
   *  returns the number of registers available in this proxy for the stack frame
   */
  public int  availableRegisters(Frame frame) { 
    // Reference values are also counted against the integer registers.
    return ((Intel86Frame)frame).availableIntRegisters(); 
  }
  /**
   *  returns true if proxy otherProxy can be merged with this proxy in SSA
   */
  public boolean canMerge(AllocationProxy otherProxy) { 
    // Ints and references may merge in SSA, because a reference local is allocated as an int local
    // from the same registers.
    return otherProxy instanceof ALUAllocationProxy; 
  }
  
  /**
   *  returns true if this proxy and otherProxy use the same resources
   */
  public boolean sharesResources(AllocationProxy otherProxy) { 
    return otherProxy instanceof ALUAllocationProxy; 
  }

  /**
   * Both instances report this one resource name.
   */
  public String getResourceName() {
    return "alu";
  }
}
