package cysaren.machinecode.alpha;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

// IntAllocationProxy is used to allocate local storage and parameter storage to proxies
final class IntAllocationProxy extends AllocationProxy {
  // private constructor
  private IntAllocationProxy() { }

  // single static instance
  public static final IntAllocationProxy PROXY = new IntAllocationProxy();

  // allocate a location in proxy for operator frame
  public Location allocateLocal(Frame frame) { return ((AlphaFrame)frame).allocateIntLocal(); }
  // allocate a parameter location in proxy for operator frame
  public Location allocateParameter(Frame frame){ return ((AlphaFrame)frame).allocateIntParameter(); }

  // returns the total number of registers
  public int  totalRegisters() { return 0; }

  // returns the number of registers available in this proxy for the stack frame
  public int  availableRegisters(Frame frame) { return ((AlphaFrame)frame).availableIntRegisters(); }
  // returns true if proxy otherProxy can be merged with this proxy in SSA
  public boolean canMerge(AllocationProxy otherProxy) { return this == otherProxy; }
  // returns true if this proxy and otherProxy use the same resources
  public boolean sharesResources(AllocationProxy otherProxy) { return this == otherProxy; }

  /**
   * There is only the single PROXY, so merging and sharing reduce to identity, and no other proxy
   * is treated as using integer resources.
   */
  public String getResourceName() {
    return "int";
  }
}
