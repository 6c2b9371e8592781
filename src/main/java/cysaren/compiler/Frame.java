/*
 * Keeps the target machine it was built with; getAllocationProxy passes through it to the type's
 * own per-target proxy lookup.
 */
package cysaren.compiler;

public abstract class Frame {
  public Frame (TargetMachine targetMachine) {
    this.target = targetMachine;
  }

  public final TargetMachine getTargetMachine () {
    return target;
  }

  public AllocationProxy getAllocationProxy (Type type) {
    return target.getAllocationProxy(type);
  }

  protected TargetMachine target;
}
