/*
 * An Emitter that hands out the CodeStream it fills and has a finalizeCS step.
 */
package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;

public interface CodeStreamEmitter extends Emitter {
  public void finalizeCS ()
  throws CodeGenerationException;

  public CodeStream getCodeStream ();

}
