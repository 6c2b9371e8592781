/*
 * Represents an SSA op that loads a long constant. It provides typing, hashing with the long hash
 * combiner, exact equality and printing, and emits through the Java op emitter.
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

public class LoadLongConstant extends LoadConstant {

  private long value;

  public LoadLongConstant(Variable dest, long value) {
    super(dest);
    this.value = value;
  }

  /**
   * The emitter must be a JavaOpEmitter, or the cast throws.
   */
  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadLongConstant(dest, value);
  }

  public Location getImmediateLocation(TargetMachine target) {
    return target.immediateValue(value);
  }

  protected PotentialType computeType() { return JavaType.LONG; }

  protected int valueHash(ValuePartition p) {
    // The long hash combiner is used so that the high 32 bits also affect the hash.
    return ValuePartition.combineHashLong(super.valueHash(p), value);
  }

  /**
   * Compares exact 64-bit values.
   */
  protected boolean structurallyEqual(Op op) {
    return value == ((LoadLongConstant) op).value;
  }

  public void printExpression(PrintWriter out) {
    out.print(value);
  }
}
