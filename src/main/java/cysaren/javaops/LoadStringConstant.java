/*
 * Represents an SSA op that loads a String constant, carrying both the text and its constant-pool
 * reference to the emitter. Its type is the world's String class. It tells each null-check reader
 * that the value is not null.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Op;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

public class LoadStringConstant extends LoadConstant
                                implements CheckEliminator {

  private final String value;
  /**
   * Passed to the emitter alongside the text.
   */
  private final ConstantPoolReference reference;

  public LoadStringConstant(Variable dest, String value, 
			    ConstantPoolReference reference) {
    super(dest);
    this.value = value;
    this.reference = reference;
  }

  public void emitLoad(Emitter emitter, Location dest)
      throws CodeGenerationException {
    ((JavaOpEmitter) emitter).loadStringConstant(dest, value, reference);
  }

  public Location getImmediateLocation(TargetMachine target) {
    // Returns null, so string constants have no immediate operand form.
    return null;
  }

  /**
   * The op must belong to a JavaFlowgraph, or the cast throws; the type comes from that method's
   * world.
   */
  protected PotentialType computeType() throws MetaclassLoaderException {
    return ((JavaFlowgraph) getFlowgraph()).getWorld().getStringClass();
  }

  /**
   * Spread check-elimination information forwards to readers
   */
  public void propagateCheckElimination() {
    // A string constant is never null, so every NullCheckOp reader of dest is told valueIsNotNull.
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
        ((NullCheckOp)uses.get(i)).valueIsNotNull(dest);
    }
  }

  public void printExpression(PrintWriter out) {
    // Wraps the text in double quotes with no escaping.
    out.print("\"" + value + "\"");
  }

  protected boolean structurallyEqual(Op op) {
    // Compares only the text; the constant-pool reference is not part of equality.
    return value.equals(((LoadStringConstant) op).value);
  }
}
