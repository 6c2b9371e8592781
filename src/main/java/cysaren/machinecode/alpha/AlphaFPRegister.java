/*
 * Register type used for fp0 through fp30, whose constructor sets the inherited unhandRef to null.
 */
package cysaren.machinecode.alpha;

import cysaren.machinecode.Register;

public class AlphaFPRegister extends Register
{
  public AlphaFPRegister(String name, int regCode, int allocSize) {
    super(name, regCode, allocSize); 
    this.unhandRef = null; 
  }
  
}
