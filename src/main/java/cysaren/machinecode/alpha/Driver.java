package cysaren.machinecode.alpha;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.LayoutPolicy;

public class Driver extends cysaren.compiler.java.Driver {

  //-- Create a new JavaMachine.
  public JavaMachine getMachine (CompilerOptions options, ProcessorInfo target) {
    // Every compilation through this driver targets the Alpha machine, whatever the options say.
    return new AlphaMachine(options, target);
  }

  //-- Get the layout policy that represents the JDK layout.
  public LayoutPolicy getJDKLayoutPolicy (){
    // Alpha uses the 64-bit JDK layout; the Intel driver uses the 32-bit one.
    return JDKLayoutPolicy.JDK64;
  }
}
