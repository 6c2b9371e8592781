package cysaren.machinecode;

/**
 * ConstantRegister is a register that holds a constant value.
 */
public class ConstantRegister extends Register {

  public ConstantRegister (String name, int registerCode, int allocSize) {
    super (name, registerCode, allocSize);
  }

  /**
   * Always true, so callers treat this register as an immediate operand.
   */
  public boolean isImmediate () {
    return true;
  }
}
