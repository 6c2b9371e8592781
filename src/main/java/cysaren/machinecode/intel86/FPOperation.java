/*
 * Emits inline FPU code: pushes the first source, appends fixed opcode bytes, then stores the
 * result to the destination.
 */
package cysaren.machinecode.intel86;

import cysaren.compiler.Location;
import cysaren.machinecode.RegisterOffset;

class FPOperation {
  private int[] opcodes;

  FPOperation(int[] opcodes) {
    this.opcodes = opcodes;
  }

  public void emit(Arch86CodeStream cs, Location[] srcs, Location dest) {
    Location param = srcs[0];
    if(param instanceof Intel86FPRegister) {
      cs.gen_fld((Intel86FPRegister)param, 0);
    } else {
      cs.gen_fld((RegisterOffset)param);
    }
    for(int i=0; i<opcodes.length; i++)
      cs.appendByte(opcodes[i]);

    if(dest instanceof RegisterOffset) { // dest is in memory
      cs.gen_fstp((RegisterOffset)dest);
    } else {
      // Register destination: swap the result with the target register, then pop into the first
      // saved FPU slot.
      cs.gen_fxch((Intel86FPRegister)dest, 1);
      cs.gen_fstp(cs.savedFPU[0]);
    }    
  }
}
