/*
 * Represents an SSA op that loads a float constant. It provides typing, value hashing, structural
 * equality and printing, and emits through the Java op emitter.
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

public class LoadFloatConstant extends LoadConstant {

  private float value;

  public LoadFloatConstant(Variable dest, float value) {
    super(dest);
    this.value = value;
  }

  /**
   * The emitter must be a JavaOpEmitter, or the cast throws.
   */
  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadFloatConstant(dest, value);
  }

  public Location getImmediateLocation(TargetMachine target) {
    return target.immediateValue(value);
  }

  protected PotentialType computeType() { return JavaType.FLOAT; }

  /**
   * Hashes the float's raw int bits, so 0.0f and -0.0f hash differently.
   */
  protected int valueHash(ValuePartition p) {
    return ValuePartition.combineHash(super.valueHash(p),
                                      Float.floatToIntBits(value));
  }

  /**
   * Compares with ==, so 0.0f and -0.0f compare equal, and a NaN constant equals no other
   * constant.
   */
  protected boolean structurallyEqual(Op op) {
    return value == ((LoadFloatConstant) op).value;
  }

  public void printExpression(PrintWriter out) {
    out.print(value);
  }
}
