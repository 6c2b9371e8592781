/*
 * Represents an SSA op that loads an int constant. It provides typing, hashing and equality on the
 * value. It also acts as a check eliminator that tells each zero-check reader whether the loaded
 * value is zero.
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
import cysaren.ssakit.Reader;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

public final class LoadIntConstant extends LoadConstant
                                   implements CheckEliminator {

  private int value;

  public LoadIntConstant(Variable dest, int value) {
    super(dest);
    this.value = value;
  }

  /**
   * Exposes the constant so other code can read it.
   */
  public int getValue() { return value; }

  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadIntConstant(dest, value);
  }

  public Location getImmediateLocation(TargetMachine target) {
    return target.immediateValue(value);
  }

  protected PotentialType computeType() { return JavaType.INT; }

  protected int valueHash(ValuePartition p) {
    return ValuePartition.combineHash(super.valueHash(p),
                                      value);
  }

  protected boolean structurallyEqual(Op op) {
    return value == ((LoadIntConstant) op).value;
  }

  public void printExpression(PrintWriter out) { out.print(value); }

  /**
   * Spread zero-check-elimination information forwards to readers
   */
  public void propagateCheckElimination() {
    // Each ZeroCheckOp reading dest is told the outcome. For example, value 0 calls valueIsZero,
    // and value 7 or -1 calls valueIsNonZero.
    Vector uses = null;
    for (int i = dest.getReaderCount()-1; i >= 0; i--) {
      Reader reader = dest.getReader(i);
      if (reader instanceof ZeroCheckOp) {
        if (uses == null) uses = new Vector();
        uses.add(reader);
      }
    }
    if (uses != null) {
      for (int i = 0, n = uses.size(); i < n; i++) {
        ZeroCheckOp op = (ZeroCheckOp)uses.get(i);
        if (value == 0)
          op.valueIsZero(dest);
        else
          op.valueIsNonZero(dest);
      }
    }
  }
}
