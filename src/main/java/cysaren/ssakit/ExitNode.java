package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;

/**
 * A <code>Node</code> that represents the exit block for a flowgraph.
 * It has no successors and contains no <code>Op</code>s.
 */

public class ExitNode extends Node
{
  /**
   * Not read or written anywhere in this class.
   */
  private Value[] results;

  public ExitNode (Flowgraph graph)
  {
    super(graph);
  }

  // return name of this node
  public String getName ()
  {
    return "<exit>";
  }

  /**
   * The exit node is never merged with a neighbouring node.
   */
  public boolean isMergable ()
  {
    return false;
  }

  public Label getLabel (Emitter emitter)
  {
    // The exit node has no label, so nothing can jump to it by label.
    return null;
  }

  protected void initializeLocations (StorageAllocator allocator)
  {
  }

  // return the number of successors
  public int getSuccCount ()
  {
    return 0;
  }

  // return the specified successor
  public Node getSucc (int i)
  {
    throw new InvalidFlowgraph(); // exit node has no successors
  }

  // set the specified successor
  public void setSucc (int i, Node node)
  {
    throw new InvalidFlowgraph(); // exit node has no successors
  }

  // return count of <code>Op</code>s in this basic block
  public int countOps ()
  {
    // exit node contains zero ops (from the programmer's viewpoint)
    return 0;
  }

  public Node getNode ()
  {
    return this;
  }

  void collectAssignableVariables (Hashtable vars)
  {
    // NOP
  }

  public void emit (Emitter emitter, Node prev)
       throws CompilationException
  {
    super.emit(emitter, prev);
    // The exit node has no ops of its own, so once the shared node output is written the emitter
    // is ended.
    emitter.end();
  }

  int computeWeight (int predecessorWeight, int predecessorIndex)
  {
    // No successors, so the weight recursion stops here. Each call overwrites the weight, so the
    // last predecessor to call decides it.
    return (weight = predecessorWeight);
  }

  // print this object to specified stream
  public final void printTo (PrintWriter stream)
  {
    super.printTo(stream);
    stream.println("  exit");
  }

  public void delete (Op op)
  {
    throw new InvalidFlowgraph("Exit nodes can not contain Ops");
  }

  void insertPhi (AssignableVariable var)
  {
    // NOP
  }
}
