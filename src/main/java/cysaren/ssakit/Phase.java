package cysaren.ssakit;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;

/**
 * Superclass for compilation phases.  Phases are essentially
 * compilation passes over the flowgraph IR, but a pass might be
 * composed of multiple phases, and some phases operate over the
 * entire flowgraph.
 */
abstract public class Phase
{
  protected Flowgraph flowgraph;

  protected Phase (Flowgraph flowGraph) {
    this.flowgraph = flowGraph;
  }

  /**
   * Runs this phase over the flowgraph.
   *
   * @exception CompilationException an error occurred while
   * running the phase.
   */
  public final void run()
    throws CompilationException
  {
    // The timer is ended in the finally block, so it is closed on failure too.
    flowgraph.beginTimer(getName());
    try {
      visitFlowgraph();

      // Deleting a node can leave a cycle that the entry no longer reaches; it goes as well.
      if (flowgraph.nodesDeleted && !(this instanceof UnreachableCodeElimination)) {
        UnreachableCodeElimination.apply(flowgraph);
        flowgraph.nodesDeleted = false;
      }

      // Indices are recomputed before the checks below, which read node indices. The flag is
      // cleared so that a later run starts clean.
      if (dominatorsChanged) {
        // If this phase modified the dominator tree, then we need to
        // recompute the node indices.
        flowgraph.recomputeNodeIndices();
        dominatorsChanged = false;

        flowgraph.checkDominatorConsistency();
      }

      if (checkConsistency())
        flowgraph.checkConsistency();
    } catch (CompilationException e) {
      // Each failure is printed with the flowgraph when printOnErrors is set, then rethrown
      // unchanged.
      if (flowgraph.printOnErrors)
	System.err.println(getName() + ": "+ e + " in " + flowgraph);
      throw e;
    } catch (Error e) {
      if (flowgraph.printOnErrors)
	System.err.println(getName() + ": "+ e + " in " + flowgraph);
      throw e;
    } catch (RuntimeException e) {
      if (flowgraph.printOnErrors)
	System.err.println(getName() + ": "+ e + " in " + flowgraph);
      throw e;
    } finally {
      flowgraph.endTimer(getName());
    }
  }

  protected void visitFlowgraph()
    throws CompilationException
  {
    traverseNodes(flowgraph);
  }

  protected final void traverseNodes (Flowgraph flowGraph)
    throws CompilationException
  {
    // The count is read once, so nodes added during the walk are not visited. Null slots are
    // skipped.
    int len = flowGraph.getNodeCount();
    for (int i = 0; i < len; i++) {
      Node node = flowGraph.getNode(i);
      if (node != null)
        visitNode(node);
    }
  }

  protected final void traverseNodesBackwards (Flowgraph flowGraph)
    throws CompilationException
  {
    for (int i = flowGraph.getNodeCount(); --i >= 0; ) {
      Node node = flowGraph.getNode(i);
      if (node != null)
        visitNode(node);
    }
  }

  protected void visitNode (Node node)
    throws CompilationException
  {
    if (node instanceof Block)
      visitBlock((Block) node);
  }

  protected void visitBlock (Block block)
    throws CompilationException
  {
    traverseOps(block);
  }

  protected final void traverseOps (Block block)
    throws CompilationException
  {
    for (Op op = block.getFirstOp(), next; op != null; op = next) {
      // The next op is read before the visit, so visitOp may delete or replace the current op. An
      // op inserted right after it is not visited.
      next = op.getNext();
      visitOp(op);
    }
  }

  protected final void traverseOpsBackwards (Block block)
    throws CompilationException
  {
    for (Op op = block.getBranch(), prev; op != null; op = prev) {
      prev = op.getPrev();
      visitOp(op);
    }
  }

  /**
   * Phases that keep the default visitBlock must override this.
   */
  protected void visitOp (Op op)
    throws CompilationException
  {
    throw new InternalCompilerError("visitOp not defined in "+getName());
  }

  protected boolean checkConsistency() {
    return true;
  }

  private boolean dominatorsChanged = false;

  protected void dominatorTreeChanged() {
    // Set a flag so that run() recomputes the node indices after this phase.
    dominatorsChanged = true;
  }

  private String name;

  /**
   * Return the name of this compilation phase
   * based on the class name, sans package prefix.
   */
  public String getName() {
    // The name is computed once and cached; for example, "cysaren.ssakit.PhaseSCC" becomes
    // "PhaseSCC".
    if (name == null) {
      String fullname = getClass().getName();
      int dot = fullname.lastIndexOf('.');
      name = dot < 0 ? fullname : fullname.substring(dot + 1);
    }
    return name;
  }

  public final void recordCount (int value, String unit) {
    flowgraph.recordCount(value, unit);
  }

  /** Throws an assertion failure if the condition is false. */
  public static void assert_(boolean condition)
  {
    if (! condition)
      throw new AssertionFailure();
  }

}
