package cysaren.ssakit;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

/**
 * A <code>BranchOp</code> whose only successor is the flowgraph's exit node.
 */

public abstract class ExitOp extends BranchOp
{
  // return the number of successors
  public final int getSuccCount ()
  {
    return 1;
  }

  // return the specified successor
  public final Node getSucc (int i)
  {
    // The only successor is the graph's exit node. It is looked up on every call rather than
    // stored, which is why setSucc below always throws.
    CompilerObject.assert_(i == 0);
    return getNode().getFlowgraph().getExitNode();
  }

  // set the specified successor
  public final void setSucc (int i, Node node)
  {
    throw new InternalCompilerError(this +
                                    ": can't set successor of an exit operation");
  }

  /**
   * Both flags are false, so an exit op always counts as having effects and as impure.
   */
  public boolean isSideEffectFree ()
  {
    return false;
  }

  public boolean isPure ()
  {
    return false;
  }
}
