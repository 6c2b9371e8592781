/*
 * Writes each dependency to its stream as a line prefixed with "# " as soon as it is reported,
 * keeping no state, so repeated reports print again and nothing is filtered.
 */
package cysaren.compiler.java;

import java.io.PrintStream;

import cysaren.metajava.Metaclass;

/**
 * An instance of this class prints out received dependencies, and can be used
 * for debugging.
 */
public final class DependencyPrinter
  extends DependencyRecorder
{
  public DependencyPrinter(PrintStream stream)
  {
    this.stream = stream;
  }

  /**
   * These are shared printers on standard output and standard error; because they are static,
   * every user writes to the same stream.
   */
  public static final DependencyPrinter OUT =
    new DependencyPrinter(System.out);

  public static final DependencyPrinter ERR =
    new DependencyPrinter(System.err);

  public void useSignature(Metaclass c)
  {
    stream.println("# useSignature(" + c + ")");
  }

  public void useImplementation(Metaclass c)
  {
    stream.println("# useImplementation(" + c + ")");
  }

  public void usePackageAccess(Metaclass from, Metaclass to)
  {
    stream.println("# usePackageAccess(" + from + ", " + to + ")");
  }

  private final PrintStream stream;
}
