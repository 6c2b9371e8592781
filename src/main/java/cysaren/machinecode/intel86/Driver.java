package cysaren.machinecode.intel86;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.LayoutPolicy;

public class Driver extends cysaren.compiler.java.Driver {

  //-- Create a new JavaMachine for the Intel86 processor.
  public JavaMachine getMachine (CompilerOptions options, ProcessorInfo target) {
    // Every compilation through this driver targets the Intel86 machine.
    return new Intel86Machine(options, target);
  }

  //-- Get the layout policy that represents the JDK layout.
  public LayoutPolicy getJDKLayoutPolicy (){ 
    // The 32-bit layout matches the 4-byte argument words used by Intel86Frame.
    return JDKLayoutPolicy.JDK32;
  }
}
