/*
 * Register type for the FPU registers; its constructor clears the inherited unhandRef field.
 */
package cysaren.machinecode.intel86;

import cysaren.machinecode.Register;

public class Intel86FPRegister extends Register {
  
  public Intel86FPRegister(String name, int regCode, int allocSize) {
    super(name, regCode, allocSize); 
    unhandRef = null;
  }
}
