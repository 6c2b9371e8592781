package cysaren.machinecode.alpha;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

/**
 * provides abstract access to a generic Alpha architecture machine
 * (regardless of endianness).
 *
 */
public final class AlphaMachine
extends JavaMachine
implements AlphaConstants
{
  private final ProcessorInfo target;

  public AlphaMachine() {
    this.target = new ProcessorInfo(64, 0, 0); // Asm specific Reg stuff will need reverifying.
  }

  public AlphaMachine(CompilerOptions options, ProcessorInfo target) {
    super(options);
    this.target = target;
  }

  /**
   * Returns the canonical name of the machine.
   */
  public String getName() {
    return "DEC Alpha";
  }

  /**
   * Returns true if the machine uses handles
   */
  public boolean usesHandles() {
    return true;
  }

  public boolean retainHandles() {
    return true;
  }

  /**
   * Returns true if the machine loses class initializations when
   * the handle pool is purged or coalesced.
   */
  public boolean losesClassInitializations() {

    return false;
  }
  public Frame newFrame(MethodProperties properties) {
    return new AlphaFrame(this, properties);
  }

  public Emitter newEmitter(Flowgraph flowgraph){
    // Each emitter is built from this flowgraph's frame, its live node and op counts, and the
    // cycle- and method-counting options. Counters, and the breakpoint and trace wrappers (used
    // only with debug names), add code to every op, so the node count is then raised past
    // AlphaCodeStream's limit and the stream reaches its constants from the table's start.
    int instrumented = options.useDebugNames() || options.useCycleCounting()
      || options.useMethodCounting() ? 1500 : 0;
    return new BridgeAlpha(flowgraph.getFrame(), target,
        flowgraph.getLiveNodeCount() + instrumented,
        flowgraph.countOps(),
        options.useCycleCounting(),
        options.useMethodCounting());
  }

  public Location immediateValue(int value)
  {
        return new Immediate(value);
  }

  public Location immediateValue(long value)
  {
    // Zero maps to the zero register, so no Immediate is built for it. A value that fits a signed
    // 32-bit immediate becomes an Immediate; any larger value yields null, which callers must
    // treat as not an immediate.
    if (value == 0L) return zero;
    return CodeStream.fitsImm32(value) ? new Immediate((int)value) : null;
    // Not clear what value to return if the value
    // can't be represented as a 32-bit signed value.
    // Location impact is negligible if we return null.
  }

  public Location immediateValue(float value)
  {
    // Always null, so float and double constants never become immediates.
    return null;  //To Do
  }

  public Location immediateValue(double value)
  {
    return null; //To Do
  }

  /**
   * returns an allocation proxy for a reference value
   */
  public AllocationProxy getRefAllocationProxy() {
    // References and longs share one proxy class and register pool, while int and the FP types
    // have their own proxies.
    return ALUAllocationProxy.REF_PROXY;
  }

  public AllocationProxy getIntAllocationProxy() {
    return IntAllocationProxy.PROXY;
  }

  public AllocationProxy getLongAllocationProxy() {
    return ALUAllocationProxy.LONG_PROXY;
  }

  public AllocationProxy getFloatAllocationProxy() {
    return FPUAllocationProxy.FLOAT_PROXY;
  }

  public AllocationProxy getDoubleAllocationProxy() {
    return FPUAllocationProxy.DOUBLE_PROXY;
  }


}
