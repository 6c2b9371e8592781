package cysaren.machinecode.alpha;

/**
 * An FP register that reports itself as an immediate location, not an allocatable register.
 */
public class ConstantAlphaFPRegister extends AlphaFPRegister {
  public ConstantAlphaFPRegister (String name, int regCode, int allocSize) { 
    super(name, regCode, allocSize); 
  }

  // A location that holds a constant floating-point value.
  public boolean isImmediate () { return true; }
}
