/*
 * Represents an SSA op with no operands that materializes an exception object of a fixed class
 * into its destination variable. Its computed type is that class, and it emits through the Java op
 * emitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.NullaryOp;
import cysaren.ssakit.Variable;

public final class LoadKnownException extends NullaryOp {

  protected Metaclass exceptionType;

  public LoadKnownException(Variable dest, Metaclass exceptionType) {
    super(dest);
    this.exceptionType = exceptionType;
  }

  /**
   * Marked side-effect free but not pure.
   */
  public boolean isSideEffectFree() { return true; }
  public boolean isPure() { return false; }

  protected PotentialType computeType() { return exceptionType; }

  /**
   * There are no operands, so verification checks nothing.
   */
  public void verify() { }

  /**
   * Writes into the location already assigned to dest, so it must run after allocation.
   */
  public void emit(Emitter emitter) throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadKnownException(dest.getLocation(), exceptionType);
  }

  public void printExpression(PrintWriter out) {
    // Prints as a constructor call, for example "new X()".
    out.print("new "+exceptionType+"()");
  }
}
