/*
 * Abstract factory whose subclasses build a JavaMachine from compiler options and processor info,
 * and supply the layout policy for JDK classes.
 */
package cysaren.compiler.java;

import cysaren.compiler.CompilerOptions;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.LayoutPolicy;

public abstract class Driver
{
  public abstract JavaMachine getMachine(CompilerOptions options,
                                         ProcessorInfo info);

  public abstract LayoutPolicy getJDKLayoutPolicy();
}
