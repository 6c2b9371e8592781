/*
 * Models an unconditional branch: a BranchOp with no source values and exactly one successor, the
 * target node, read and retargeted through index 0. At emission a jump is written only when the
 * target is not the next node in the linearization; otherwise control simply falls through.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;

/**
 * The <code>Goto</code> class represents an unconditional jump branch between Nodes.
 */

public class Goto extends BranchOp
{
  private Node target;

  public Goto (Node target)
  {
    this.target = target;
  }

  public final int getSourceCount ()
  {
    return 0;
  }

  public final Value getSource (int i)
  {
    throw new InvalidFlowgraph(); // goto has no sources
  }

  protected final void setSource (int i, Value value)
  {
    throw new InvalidFlowgraph(); // goto has no sources
  }

  public void printTo (PrintWriter stream)
  {
    stream.print("goto ");
    stream.print(target);
  }

  public int getSuccCount ()
  {
    return 1;
  }

  public Node getSucc (int i)
  {
    CompilerObject.assert_(i == 0);
    return target;
  }

  public void setSucc (int i, Node node)
  {
    CompilerObject.assert_(i == 0);
    // Only the field changes here; no predecessor bookkeeping is done by this method.
    target = node;
  }

  public void emit (Emitter emitter)
       throws CodeGenerationException
  {
    if (getLinearizationNext() != target)
      emitter.jump(target.getLabel(emitter));
  }

  public void verify ()
  {
    // NOP
  }
}
