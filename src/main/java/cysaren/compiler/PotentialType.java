package cysaren.compiler;

import java.io.PrintWriter;

/**
 * The most basic class for Type-related objects used by the Compiler interface.
 * A <b/>PotentialType</b> represents a type using <code>toString()</code> in an
 * unspecified format unique to that type. These types may not always be subclasses
 * of <b/>Type</b>, but serve to specify types that may only be used before all
 * type specifications are known (such as when no type information is provided in
 * the generic SSAKit file).
 * @see Type
 */
public abstract class PotentialType extends CompilerObject {
  /**
   * Abstract so every subclass must supply it. printTo depends on it, so toString must never call
   * printTo or the inherited CompilerObject.toString.
   */
  public abstract String toString();

  public void printTo (PrintWriter stream) {
    stream.print(toString());
  }
}	// END-CLASS
