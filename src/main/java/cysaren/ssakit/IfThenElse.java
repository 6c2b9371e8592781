/*
 * Models a two-way conditional branch whose successor 0 is the then node and successor 1 the else
 * node, while subclasses supply how the condition is printed and turned into true or false jumps.
 * It answers dominance questions about which branch holds a node, can restructure blocks to hoist
 * the branch out of a loop, and emits as few jumps as the linearization order allows.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;

/**
 * The <code>IfThenElse</code> class represents a conditional branch operation
 * between two CFG Nodes.  The condition is printed and emitted by subclasses.
 */

public abstract class IfThenElse extends BranchOp
{
  protected Node thenNode;
  protected Node elseNode;

  public IfThenElse (Node thenNode, Node elseNode)
  {
    this.thenNode = thenNode;
    this.elseNode = elseNode;
  }

  public final Node getThenNode ()
  {
    return thenNode;
  }

  public final Node getElseNode ()
  {
    return elseNode;
  }

  // select then branch as the result of the comparison
  public final boolean selectThenBranch ()
  {
    return selectBranch(0);
  }

  // select else branch as the result of the comparison
  public final boolean selectElseBranch ()
  {
    return selectBranch(1);
  }

  /**
   * A node counts as inside the then branch when thenNode dominates it, elseNode does not (unless
   * elseNode also dominates this branch's own node), and the node itself does not dominate this
   * branch.
   */
  public final boolean thenBranchContains (Node node)
  {
    return thenNode.dominates(node) &&
           (!elseNode.dominates(node) || elseNode.dominates(getNode())) &&
           !node.dominates(getNode());
  }

  public final boolean elseBranchContains (Node node)
  {
    return elseNode.dominates(node) &&
           (!thenNode.dominates(node) || thenNode.dominates(getNode())) &&
           !node.dominates(getNode());
  }

  public final int getSuccCount ()
  {
    return 2;
  }

  public final Node getSucc (int i)
  {
    CompilerObject.assert_(i == 0 || i == 1);
    return (i == 0) ? thenNode : elseNode;
  }

  public final void setSucc (int i, Node node)
  {
    CompilerObject.assert_(i == 0 || i == 1);

    if (i == 0)
      thenNode = node;
    else
      elseNode = node;

    // Once both edges reach the same node the condition cannot change the outcome, so the then
    // edge is selected.
    if (thenNode == elseNode)
      selectBranch(0);
  }

  /**
   * Returns false, changing nothing, unless the loop successor at loopIndex has exactly one
   * predecessor. Otherwise ops before this branch are spliced onto the front of the loop block,
   * the current block is reduced to a Goto to the loop, and this branch moves to the end of
   * target.
   */
  private boolean moveOutOfLoop (Block target, int loopIndex)
  {
    Block loop = (Block)getSucc(loopIndex);

    if (loop.getPredCount() != 1)
      return false;

    Block except = getBlock();
    Block other = (Block)getSucc(1 - loopIndex);
    other.rearrangeDominators(except, target);

    SimpleOp branch = getPrev();

    if (branch != null)
    {
      Op loopOp = loop.getFirstOp();
      loop.head = except.head;
      loopOp.setPrev(branch);
      branch.setNext(loopOp);

      for (Op op = loop.getFirstOp(); op != loopOp; op = op.getNext())
        op.changeBlock(loop);
    }

    except.head = null;
    except.tail = null;
    except.append(new Goto(loop));
    setSucc(loopIndex, except);

    target.getBranch().delete();
    changeBlock(target);

    branch = (SimpleOp)target.tail;
    setPrev(branch);

    if (branch == null)
      target.head = this;
    else
      branch.setNext(this);

    target.tail = this;

    // Predecessors other than target are redirected straight to the loop block; i advances only
    // past target, since otherwise the entry at i is removed.
    for (int i = 0; i < except.getPredCount(); )
    {
      Node pred = except.getPred(i);

      if (pred != target)
      {
        pred.succPredIndex[0] = loop.addPred(pred);
        except.removePred(i);
        pred.setSucc(0, loop);
      }
      else
        i++;
    }

    other.setPred(0, target);

    target.succPredIndex = new int[2];
    except.succPredIndex = new int[1];

    return true;
  }

  public boolean moveThenOutOfLoop (Block target)
  {
    // Index 1 makes the else successor the loop block, leaving the then side outside.
    return moveOutOfLoop(target, 1);
  }

  public boolean moveElseOutOfLoop (Block target)
  {
    return moveOutOfLoop(target, 0);
  }

  public void printTo (PrintWriter stream)
  {
    stream.print("if (");
    printCondition(stream);
    stream.print(") then goto ");
    stream.print(thenNode.getName());
    stream.print(" else goto ");
    stream.print(elseNode.getName());
  }

  /**
   *  Print the condition of this IfThenElse object to the specified stream.
   */
  protected abstract void printCondition (PrintWriter stream);

  public final void emit (Emitter emitter)
       throws CodeGenerationException
  {
    Node next = getLinearizationNext();

    // For example, if else follows, a true jump to then is written; if neither follows, a true
    // jump plus an unconditional jump to else.
    if (thenNode == next)
      emitFalseJump(emitter, elseNode);
    else
    {
      emitTrueJump(emitter, thenNode);

      if (elseNode != next)
        emitter.jump(elseNode.getLabel(emitter));
    }
  }

  public abstract void emitTrueJump (Emitter emitter, Node target)
       throws CodeGenerationException;

  public abstract void emitFalseJump (Emitter emitter, Node target)
       throws CodeGenerationException;
}
