package cysaren.ssakit;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.util.Counters;
import cysaren.util.HashSet;
import cysaren.util.TimerTree;
import cysaren.util.Vector;

/**
 * The <code>Flowgraph</code> class represents a code-transformation
 * flowgraph that can be converted to single-static-assignment (SSA) form.
 */

public class Flowgraph extends CompilerObject
{
  /** Types of function's parameters */
  private Type[] parameterTypes;

  /** Types of returned values */
  private Type[] returnTypes;

  /** Name of function represented by this flowgraph */
  private String name;

  /**
   * Constructs an empty flowgraph, which contains only entry and exit nodes.
   */
  public Flowgraph (String name, Type[] parameterTypes, Variable[] parameters,
                    Type[] returnTypes, boolean timeMemory)
  {
    this.name = name;
    this.parameterTypes = parameterTypes;
    this.returnTypes = returnTypes;
    entry = new EntryNode(this, parameters);
    exit = new ExitNode(this);
    timers = new TimerTree(timeMemory);
  }

  /**
   * Constructs an empty flowgraph, which contains only entry and exit nodes.
   */
  public Flowgraph (String name, Type[] parameterTypes, Variable[] parameters,
                    Type[] returnTypes)
  {
    this(name, parameterTypes, parameters, returnTypes, false);
  }

  /**
   * Constructs anonymous empty flowgraph.
   */
  public Flowgraph (Type[] parameterTypes, Variable[] parameters, Type[] returnTypes)
  {
    this("anonymous flowgraph", parameterTypes, parameters, returnTypes);
  }

  /**
   * Gets types of function's parameters.
   */
  public Type[] getParameterTypes ()
  {
    return parameterTypes;
  }

  /**
   * Gets variables that are bound to function's parameters.
   */
  public Value[] getParameters ()
  {
    return getEntryNode().getParameters();
  }

  /**
   * Gets types of returned values.
   */
  public Type[] getReturnTypes ()
  {
    return returnTypes;
  }

  /**
   * Gets name of function represented by this flowgraph.
   */
  public String getName ()
  {
    return name;
  }

  /**
   * The state only moves forward: PRE_SSA (0), then IN_SSA (1), then POST_SSA (2). setState
   * rejects values outside 0..2.
   */
  private int state = PRE_SSA;
  public static final int PRE_SSA  = 0;
  public static final int IN_SSA   = 1;
  public static final int POST_SSA = 2;

  private Node[] nodes;
  private EntryNode entry;
  private ExitNode exit;
  private Frame frame;
  private Linearization linearization;

  /**
   * Returns the status of this <code>Flowgraph</code>, which is
   * either {@link #PRE_SSA}, {@link #IN_SSA}, or {@link #POST_SSA}.
   */
  public final int getState ()
  {
    return state;
  }

  /**
   * Returns <code>true</code> if the {@link #convertToSSA} method
   * has successfully been applied to this <code>Flowgraph</code>,
   * and <code>false</code> otherwise.
   */
  public final boolean inSingleAssignmentForm ()
  {
    return getState() == IN_SSA;
  }

  /**
   * Changes the status of this <code>Flowgraph</code>, which must
   * be either {@link #PRE_SSA}, {@link #IN_SSA}, or {@link #POST_SSA}.
   */
  public void setState (int state)
  {
    CompilerObject.assert_(state >= PRE_SSA && state <= POST_SSA);
    this.state = state;
  }

  public Block newBlock (String frontBranch)
  {
    return new Block(this, frontBranch);
  }

  /**
   * Returns number of nodes currently in this <code>Flowgraph</code>.
   */
  public final int getNodeCount ()
  {
    // Counts every slot, including null slots left by delete(). The array exists only after
    // buildGraph, so calling this earlier fails.
    return nodes.length;
  }

  /**
   * Returns number of live nodes currently in this <code>Flowgraph</code>.
   */
  public int getLiveNodeCount ()
  {
    int count = 0;
    for (int i = 0; i < nodes.length; i++)
      if (nodes[i] != null)
        count++;

    return count;
  }

  /**
   * Returns the <code>Node</code> with the specified index.  The index
   * of a <code>Node</code> is determined when the {@link #convertToSSA}
   * method is called.
   */
  public final Node getNode (int index)
  {
    // Indices are dominator preorder positions. The slot is null if the node was deleted and
    // indices have not been recomputed since.
    return nodes[index];
  }

  /**
   * Returns an enumeration of all <code>Node</code> objects in this program.
   */
  public Enumeration enumerateNodes ()
  {
    return new Enumeration() {
      int index;
      Node[] array;

      {
        // The enumeration keeps the array it saw when created. If recomputeNodeIndices later
        // replaces it, this enumeration still walks the old array.
        array = nodes;
      }

      public boolean hasMoreElements ()
      {
        return index < array.length;
      }

      public Object nextElement ()
      {
        Node element = array[index];

        // Skips null slots after each returned element. Slot 0 is not checked, since numbering
        // always puts the entry node there.
        do {
          index++;
        } while (index < array.length && array[index] == null);

        return element;
      }
    };
  }

  /**
   * Removes specified <code>Node</code> from this <code>Flowgraph</code>.
   * This method does not perform any consistency checks.
   */

  // used internally when deleting nodes

  void delete (Node node)
  {
    // Leaves a hole, so getNodeCount() stays the same until recomputeNodeIndices() compacts the
    // array.
    nodes[node.getIndex()] = null;
    nodesDeleted = true;
  }

  // Set when a node is deleted; Phase.run then removes what the deletion left unreachable.
  boolean nodesDeleted;

  /**
   * Gets the entry <code>Node</code> for this <code>Flowgraph</code>.
   */
  public final EntryNode getEntryNode ()
  {
    return entry;
  }

  /**
   * Gets the exit <code>Node</code> for this <code>Flowgraph</code>.
   */
  public final ExitNode getExitNode ()
  {
    return exit;
  }

  /**
   * Sets first real node in this <code>Flowgraph</code>.
   * This method yields same results as:
   * <pre>
   * getEntryNode().setSucc(0, start)
   * </pre>
   */
  public final void setStart (Node start)
  {
    getEntryNode().setSucc(0, start);
  }

  /**
   * Binds new {@link Frame} object to this <code>Flowgraph</code>.
   */
  public final void setFrame (Frame frame)
  {
    // A frame can be bound only once and must not be null.
    CompilerObject.assert_(this.frame == null);
    CompilerObject.assert_(frame != null);
    this.frame = frame;
  }

  /**
   * Returns {@link Frame} object bound to this <code>Flowgraph</code>.
   */
  public final Frame getFrame ()
  {
    return frame;
  }

  /**
   * Returns {@link Linearization} object bound to this <code>Flowgraph</code>.
   */
  public Linearization getLinearization ()
  {
    CompilerObject.assert_(linearization != null);
    return linearization;
  }

  /**
   * Specify {@link Linearization} object for this <code>Flowgraph</code>.
   */
  public void setLinearization (Linearization linearization)
  {
    // A linearization can be set only once. getLinearization() asserts it was set, and emit() uses
    // it directly.
    CompilerObject.assert_(this.linearization == null);
    this.linearization = linearization;
  }

  /**
   * Write final assembly code for this <code>Flowgraph</code>.
   *
   * @see Node#emit
   */
  public Emitter emit (TargetMachine machine)
       throws CompilationException
  {
    Emitter emitter = machine.newEmitter(this);
    return emit(emitter);
  }

  /**
   * Write final assembly code for this <code>Flowgraph</code>.
   *
   * @see Node#emit
   */
  public Emitter emit (Emitter emitter)
       throws CompilationException
  {
    Node previous = null;

    // Nodes are emitted in linearization order. Each node gets its predecessor in that order (null
    // for the first), so it can tell whether it is reached by falling through.
    for (Node node = linearization.getStart(); node != null; node = linearization.getNext(node))
    {
      node.emit(emitter, previous);
      previous = node;
    }

    return emitter;
  }

  /**
   * Writes allocation for all parameters represented by this <code>Flowgraph</code>.
   */
  public void allocateParameters ()
  {
    beginTimer("allocating parameters");

    try
    {
      int count = entry.getResultCount();

      for (int i = 0; i < count; i++)
      {
        Variable var = entry.getResult(i);
        // Needs a bound frame. Parameters are allocated in entry-result order, each through the
        // allocation proxy for its type.
        var.setLocation(frame.getAllocationProxy(var.getType()).allocateParameter(frame));
      }
    }
    finally
    {
      endTimer("allocating parameters");
    }
  }

  /**
   * Compute types of variables represented by this <code>Flowgraph</code>.
   */
  public void computeTypes ()
       throws CompilationException
  {
    beginTimer("computing types");

    try
    {
      // Variables whose type cannot be found locally are collected here and resolved in the second
      // pass.
      Vector deferred = new Vector();

      // generate initial types in order to kickstart number crunching
      beginTimer("initial types");

      try
      {
        for (int i = 0; i < nodes.length; i++)
        {
          Node node = nodes[i];

          if (node != null)
            node.computeInitialTypes(deferred);
        }
      }
      finally
      {
        endTimer("initial types");
      }

      // resolve deferred types collected in the deferred list
      beginTimer("finding fixed points");

      try
      {
        // The size is read once, so variables added to the list during resolution are not visited
        // in this loop.
        int size = deferred.size();

        for (int i = 0; i < size; i++)
        {
          Variable var = (Variable)deferred.get(i);
          PotentialType potentialType = var.getPotentialType();

          if (potentialType instanceof DeferredType)
          {
            Type type = ((DeferredType)potentialType).resolve();
            // Every deferred type must resolve to a non-null type.
            CompilerObject.assert_(type != null);
          }
        }
      }
      finally
      {
        endTimer("finding fixed points");
      }
    }
    finally
    {
      endTimer("computing types");
    }
  }

  /**
   * Converts this <code>Flowgraph</code> to single-static-assignment form.
   */
  public void convertToSSA ()
       throws CompilationException
  {
    // Conversion runs only once, and only from PRE_SSA.
    if (state != PRE_SSA)
      throw new InternalCompilerError("convertToSSA on already converted flowgraph");

    beginTimer("SSA conversion");

    try
    {
      // Numbering must come first: the consistency checks and phi placement walk the nodes array
      // that buildGraph fills.
      buildGraph();
      checkConsistency();
      checkDominatorConsistency();

      // Weights, then phi placement and renaming, then removal of unneeded phis. The final check
      // runs on the converted graph.
      computeWeights();
      placePhiFunctions();
      DeadPhiElimination.apply(this);

      checkConsistency();
    }
    finally
    {
      endTimer("SSA conversion");
    }
  }

  private void computeWeights ()
  {
    beginTimer("computing weights");

    try
    {
      // The entry starts with weight 100. -1 marks that it has no predecessor.
      entry.computeWeight(100, -1);
    }
    finally
    {
      endTimer("computing weights");
    }
  }

  /**
   * Computes the maximal breadth-first depth of all nodes reachable
   * from the entry node along successor edges.
   */
  public int computeTreeDepth () 
  {
    // Breadth-first walk from the entry at depth 0. The visited set stops loops from being walked
    // forever. For example, entry -> A -> exit, with A also looping back to itself, gives 2.
    NodeQueue head = new NodeQueue(entry, 0);
    NodeQueue tail = head;
    NodeQueue free = null;

    HashSet visited = new HashSet();
    visited.add(entry);

    int max = 0;

    while (head != null)
    {
      NodeQueue nq = head;
      Node node = nq.node;
      if (nq.depth > max)
        max = nq.depth;

      int depth = nq.depth + 1;
      int count = node.getSuccCount();

      for (int i = 0; i < count; i++)
      {
        Node succ = node.getSucc(i);

        if (!visited.contains(succ))
        {
          visited.add(succ);

          NodeQueue q;
          // Dequeued cells are kept on a free list and reused here; reset() clears their next
          // link.
          if (free == null)
            q = new NodeQueue(succ, depth);
          else
          {
            q = free;
            free = q.next;
            q.reset(succ, depth);
          }

          // append to tail (FIFO)
          tail.next = q;
          tail = q;
        }
      }

      // dequeue elements from head (FIFO)
      head = nq.next;
      // If nq was also the tail, the append above already set nq.next, so head moves on correctly
      // before nq is recycled.
      nq.next = free;
      free = nq;
    }

    return max;
  }

  /**
   * The <code>NodeQueue</code> class is used to make
   * linear traversal of a directed graph <code>Node</code>s.
   * Depth of a particular <code>Node</code> is also stored in a queue.
   */
  private static class NodeQueue
  {
    Node node;
    int depth;
    NodeQueue next;

    NodeQueue (Node node, int depth)
    {
      this.node = node;
      this.depth = depth;
    }

    void reset (Node node, int depth)
    {
      this.node = node;
      this.depth = depth;
      this.next = null;
    }
  }

  private void buildGraph ()
  {
    beginTimer("building graph");

    try
    {
      DominatorTreeBuilder dtb = new DominatorTreeBuilder(this);
      nodes = new Node[dtb.getNodeCount()];

      // Every node the dominator tree builder counted must be reached by the preorder walk;
      // otherwise the graph is rejected.
      if (dominatorPreorderNodes(entry, 0) != nodes.length)
      {
        throw new InvalidFlowgraph("incorrect node count");
      }
    }
    finally
    {
      endTimer("building graph");
    }
  }

  /**
   * The method recomputes array of all nodes.
   * It allows to save memory, since <code>Flowgraph</code>'s
   * inner array <code>nodes</code> may contain null references
   * in the positions with non-existent <code>Node</code>.
   */
  void recomputeNodeIndices ()
  {
    // Drops null slots and renumbers the nodes. Live nodes must match exactly the nodes reachable
    // through the dominator tree.
    nodes = new Node[getLiveNodeCount()];

    if (dominatorPreorderNodes(entry, 0) != nodes.length)
    {
      throw new InvalidFlowgraph("incorrect node count");
    }
  }

  /**
   * Fills nodes[] in dominator-tree preorder and returns the next free index.
   */
  private int dominatorPreorderNodes (Node node, int index)
  {
    if (node != null)
    {
      nodes[index] = node;
      node.setIndex(index++);

      Node exitNode = null;
      int count = node.getChildCount();

      for (int i = 0; i < count; i++)
      {
        Node child = node.getChild(i);

        // At most one exit child is allowed. It is numbered after all its siblings, so it gets the
        // highest index in its parent's subtree.
        if (child instanceof ExitNode)
        {
          CompilerObject.assert_(exitNode == null);
          exitNode = child;
        }
        else
        {
          index = dominatorPreorderNodes(child, index);
        }
      }

      if (exitNode != null)
        index = dominatorPreorderNodes(exitNode, index);

      // record the index bound of this node's dominator subtree
      node.setChildIndexBounds(index);
    }

    return index;
  }

  private void placePhiFunctions ()
       throws VerificationException
  {
    beginTimer("placing phi functions");

    try
    {
      AssignableVariable[] vars = getAssignableVariables();
      recordCount(vars.length, "assignable variable");

      // place phi functions for all assignable variables
      beginTimer("insert phis");

      try
      {
        DominanceFrontierState state;

        // compute dominance frontiers for all nodes
        beginTimer("initialization");

        try
        {
          // Dominance frontiers are built once and shared by all variables.
          state = new DominanceFrontierState(this);
        }
        finally
        {
          endTimer("initialization");
        }

        // insert phis for each variable, resetting the state in between
        for (int i = 0; i < vars.length; i++)
        {
          vars[i].insertPhis(state);
          // Per-variable marks are cleared so that the next variable's phi placement starts fresh.
          state.reset();
        }
      }
      finally
      {
        endTimer("insert phis");
      }

      // rename variables in SSA form
      beginTimer("renaming variables");

      try
      {
        entry.renameVariables();
      }
      finally
      {
        endTimer("renaming variables");
      }

      beginTimer("cleaning up");

      try
      {
        CompilerObject.assert_(this.state == PRE_SSA);
        // The graph counts as IN_SSA only after renaming, and before each variable finishes its
        // conversion.
        this.state = IN_SSA;

        for (int i = 0; i < vars.length; i++)
          vars[i].finishSSAConversion();
      }
      finally
      {
        endTimer("cleaning up");
      }
    }
    finally
    {
      endTimer("placing phi functions");
    }
  }

  final AssignableVariable[] getAssignableVariables ()
  {
    // Used as a set keyed by variable, so a variable assigned in several nodes appears once. The
    // list order follows the table, not node order.
    Hashtable vars = new Hashtable();

    for (int i = 0; i < nodes.length; i++)
    {
      Node node = nodes[i];
      if (node != null)
        node.collectAssignableVariables(vars);
    }

    AssignableVariable[] list = new AssignableVariable[vars.size()];
    int i = 0;

    for (Enumeration e = vars.keys(); e.hasMoreElements(); )
      list[i++] = (AssignableVariable)e.nextElement();

    CompilerObject.assert_(i == list.length);
    return list;
  }

  /**
   * Returns total number of operations represented by this
   * <code>Flowgraph</code>.
   */
  public int countOps ()
  {
    int count = 0;

    for (int i = 0; i < nodes.length; i++)
    {
      Node node = nodes[i];
      if (node != null)
        count += node.countOps();
    }

    return count;
  }

  /**
   * Indicates whether various consistency checks by the
   * {@link #checkConsistency} and {@link #checkDominatorConsistency}
   * methods are skipped.  This flag is cleared by default.
   */
  public boolean skipConsistencyChecks = false;

  /**
   * Checks all nodes of the graph for consistency.
   */
  public void checkConsistency ()
  {
    if (skipConsistencyChecks)
      return;

    beginTimer("(consistency check)");

    try
    {
      for (int i = 0; i < nodes.length; i++)
      {
        Node node = nodes[i];
        if (node != null)
          node.checkConsistency();
      }
    }
    finally
    {
      endTimer("(consistency check)");
    }
  }

  /**
   * Checks dominator tree for consistency.
   */
  public void checkDominatorConsistency ()
  {
    if (skipConsistencyChecks)
      return;

    beginTimer("(dominator consistency check)");

    try
    {
      for (int i = 0; i < nodes.length; i++)
      {
        Node node = nodes[i];
        if (node != null)
          node.checkDominatorConsistency();
      }
    }
    finally
    {
      endTimer("(dominator consistency check)");
    }
  }

  private Node[][] buildAllPaths ()
  {
    Vector list = new Vector();
    buildPaths(new Vector(), entry, list);

    Node[][] result = new Node[list.size()][];
    list.copyInto(result);
    return result;
  }

  private void buildPaths (Vector path, Node node, Vector results)
  {
    // A path is complete when no successor is new to it, either at a dead end or when every
    // successor is already on the path (a loop back).
    boolean noNewSuccessors = true;

    path.add(node);

    for (int i = 0, count = node.getSuccCount(); i < count; i++)
    {
      Node successor = node.getSucc(i);

      if (!path.contains(successor))
      {
        buildPaths(path, successor, results);
        noNewSuccessors = false;
      }
    }

    if (noNewSuccessors)
    {
      Node[] array = new Node[path.size()];
      path.copyInto(array);
      results.add(array);
    }

    // Backtracks, so the same path vector can be reused for sibling branches.
    path.removeLast();
  }

  // print graph using most natural linearization order
  public final void printTo (PrintWriter stream)
  {
    Linearization lin = linearization;
    // Without a bound linearization, a temporary simple one is used for printing only; it is not
    // stored.
    if (lin == null)
      lin = new SimpleLinearization(this);
    printTo(stream, lin);
  }

  public final void printTo (PrintWriter stream, Linearization linearization)
  {
    beginTimer("printing");

    try
    {
      // print comment
      stream.print("// flowgraph ");
      stream.println(getName());

      // print blocks

      for (Node node = linearization.getStart(); node != null; node = linearization.getNext(node))
      {
        node.printTo(stream);
        stream.println();
      }

      stream.println();
    }
    finally
    {
      endTimer("printing");
    }
  }

  /**
   * This field indicated whether to print locations of <code>Value</code> objects.
   */
  public boolean printLocations = false;

  /**
   * This field indicated whether to print weights of nodes.
   */
  public boolean printWeights = false;

  /**
   * This field indicated whether to print predecessors of nodes.
   */
  public boolean printPredecessors = false;

  /**
   * This field indicated whether to print dominators of nodes.
   */
  public boolean printDominators = true;

  /**
   * This field indicated whether to print children of nodes.
   */
  public boolean printChildren = false;

  /**
   * This field indicated whether to print types of <code>Values</code>.
   */
  public boolean printTypes = false;

  /**
   * This field indicated whether to print flowgraphs if compiler error occurs.
   */
  public boolean printOnErrors = false;

  private Counters counters = new Counters();
  private TimerTree timers;

  public final void recordCount (int amount, String unit)
  {
    counters.add(unit, amount);
  }

  public final void printCounters (PrintStream stream)
  {
    counters.print(stream);
  }

  public final void printCounters (PrintStream stream, String indent)
  {
    counters.print(stream, indent);
  }

  public void printStatistics (PrintStream stream, int timerLevels,
			       String baseCountUnit)
  {
    stream.println(getName());
    stream.println();
    stream.println("  counts");
    printCounters(stream, "    ");
    stream.println();
    printTimers(stream, timerLevels, "  ", baseCountUnit);
  }

  public void printStatistics (PrintStream stream, int timerLevels)
  {
    stream.println(getName());
    stream.println();
    stream.println("  counts");
    printCounters(stream, "    ");
    stream.println();
    printTimers(stream, timerLevels, "  ");
  }

  public final void beginTimer (String name)
  {
    timers.newTimer(name);
  }

  public final void startTimer (String name)
  {
    timers.startTimer(name);
  }

  public final void endTimer ()
  {
    timers.pop();
  }

  public final void endTimer (String timerName)
  {
    // Every beginTimer in this class is paired with endTimer in a finally block, so the timer tree
    // stays balanced when an exception is thrown.
    timers.pop(timerName);
  }

  public final void printTimers (PrintStream stream)
  {
    timers.print(stream);
  }

  public final void printTimers (PrintStream stream, int levels)
  {
    timers.print(stream, levels);
  }

  public final void printTimers (PrintStream stream, int levels, String indent)
  {
    timers.print(stream, levels, indent);
  }

  public final void printTimers (PrintStream stream, int levels,
                                 String indent, String baseCountUnit)
  {
    // The base count unit is looked up among the recorded counters.
    timers.print(stream, levels, indent, counters.find(baseCountUnit));
  }

  public final void pauseTimers ()
  {
    timers.pause();
  }

  public final void restartTimers ()
  {
    timers.restart();
  }
}
