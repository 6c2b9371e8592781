/*
 * Represents an SSA op that loads the null reference. Its type is the null type, it takes its
 * immediate form from the Java machine, and it tells each null-check reader that the value is
 * null.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.NullType;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

public final class LoadNullConstant extends LoadConstant
                                    implements CheckEliminator {

  public LoadNullConstant(Variable dest) {
    super(dest);
  }

  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadNullConstant(dest);
  }

  /**
   * The target must be a JavaMachine, or the cast throws.
   */
  public Location getImmediateLocation(TargetMachine machine) {
    return ((JavaMachine) machine).immediateNullValue();
  }

  protected PotentialType computeType() { return NullType.TYPE; }

  public void printExpression(PrintWriter out) { out.print("null"); }

  /**
   * Spread check-elimination information forwards to readers
   */
  public void propagateCheckElimination() {
    // All NullCheckOp readers of dest are collected first and then each is told that the value is
    // null.
    Vector uses = null;
    for (int i = dest.getReaderCount()-1; i >= 0; i--) {
      Reader reader = dest.getReader(i);
      if (reader instanceof NullCheckOp) {
        if (uses == null) uses = new Vector();
        uses.add(reader);
      }
    }
    if (uses != null) {
      for (int i = 0, n = uses.size(); i < n; i++)
        ((NullCheckOp)uses.get(i)).valueIsNull(dest);
    }
  }
}
