/*
 * Represents an SSA op that loads a double constant into its destination variable. It supplies the
 * type, hashing, equality and printing used by the optimizer, and emits through the Java op
 * emitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

public class LoadDoubleConstant extends LoadConstant {

  private double value;

  public LoadDoubleConstant(Variable dest, double value) {
    super(dest);
    this.value = value;
  }

  /**
   * The emitter must be a JavaOpEmitter, or the cast throws.
   */
  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadDoubleConstant(dest, value);
  }

  public Location getImmediateLocation(TargetMachine target) {
    return target.immediateValue(value);
  }

  protected PotentialType computeType() { return JavaType.DOUBLE; }

  /**
   * Hashes the raw bit pattern so that hashing agrees with structurallyEqual for signed zeros and
   * NaNs.
   */
  protected int valueHash(ValuePartition p) {
    return ValuePartition.combineHashLong(super.valueHash(p),
                                          Double.doubleToLongBits(value));
  }

  /**
   * op must be a LoadDoubleConstant or the cast throws. Bit patterns are compared, so 0.0 and -0.0
   * differ, and NaN constants match each other, consistent with valueHash.
   */
  protected boolean structurallyEqual(Op op) {
    return Double.doubleToLongBits(value)
        == Double.doubleToLongBits(((LoadDoubleConstant) op).value);
  }

  /**
   * Prints the Java double form, for example 1.0 or NaN.
   */
  public void printExpression(PrintWriter out) {
    out.print(value);
  }
}
