package cysaren.machinecode.intel86;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

/**
 *  LongAllocationProxy is used to allocate local storage and parameter storage to proxies.
 */
final class LongAllocationProxy extends AllocationProxy {
  // private constructor
  private LongAllocationProxy() { }

  /**
   *  single static instance
   */
  public static final LongAllocationProxy PROXY = new LongAllocationProxy();

 /**
  *  allocate a location in proxy for operator frame.
  */
  public Location allocateLocal(Frame frame) { 
    // Longs never get a register; every local takes a long-sized stack slot.
    return ((Intel86Frame)(frame)).allocateLongLocal(); 
  }
  
  /**
   *  allocate a parameter location in proxy for operator frame.
   */
  public Location allocateParameter(Frame frame) {
    // A long parameter takes two argument words.
    return ((Intel86Frame)(frame)).allocateLongParameter();
  }

  /**
   *  returns the total number of registers.
   */
  public int  totalRegisters() { return 0; }
  
  /**
   *  returns the number of registers available in this proxy for the stack frame.
   */
  public int  availableRegisters(Frame frame) { return ((Intel86Frame)(frame)).availableIntRegisters(); }

  /**
   *  returns true if proxy otherProxy can be merged with this proxy in SSA.
   */
  public boolean canMerge(AllocationProxy otherProxy){ return this == otherProxy; }

  /**
   *  returns true if this proxy and otherProxy use the same resources.
   */
  public boolean sharesResources(AllocationProxy otherProxy) { return this == otherProxy; }

  /**
   * The single PROXY merges and shares resources only with itself.
   */
  public String getResourceName() {
    return "long";
  }
}
