package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.util.Stack;
import cysaren.util.Vector;

/**
 * An intermediate code value located in memory (e.g. a temporary
 * variable, stack location, or register) that can be assigned to
 * multiple times during execution of a program.
 *
 */
public final class AssignableVariable extends Variable {
  public AssignableVariable(String name) {this.name = name;}
  String name;

  // Accessors

  private Vector writers = new Vector();
  /**
   * Returns the writer's position in the list, which getWriter and setWriter use.
   */
  int addWriter(Writer writer) {
    writers.add(writer);
    return writers.size()-1;
  }

  void removeWriter(Writer writer) {
  }

  void removeReader(Reader reader) {
  }

  /**
   * After this, the writer list is gone, and the reader and writer accessors must not be called.
   */
  private void clearAccessors() {
    readers = null;
    writers = null;
  }

  public Enumeration enumerateWriters() {
    return writers.elements();
  }

  public int getWriterCount() {
    return writers.size();
  }

  public Writer getWriter(int i) {
    return (Writer)writers.get(i);
  }

  protected void setWriter(int i, Writer writer) {
    writers.set(i, writer);
  }

  void insertPhis(DominanceFrontierState state)
    throws VerificationException
  {
    // No writers and no readers needs nothing. A read with no write anywhere is an internal error.
    int count = getWriterCount();
    if (count == 0) {
      if (getReaderCount() > 0) {
	Reader r = (Reader) getReader(0);

	throw new InternalCompilerError
	  (this + ": used without definition in " + r);
      }

      return;
    }

    // A single write needs no phis, so the cheaper dominance-only replacement is used.
    if (count == 1) {
      replaceWithSimpleSSAVariable();
      return;
    }

    // All writers belong to the same flowgraph, so the first writer's one is used for the timers.
    // Each timer ends in a finally block so it is closed even when a step throws.
    Flowgraph flowgraph = getWriter(0).getNode().getFlowgraph();
    flowgraph.startTimer("filling bank");
    try {
      // Insert all the nodes that have a write into the dominance
      // frontier state bank.
      for (int i = 0; i < count; i++) {
	Node node = getWriter(i).getNode();
	state.maybeInsertNodeInBank(node);
      }
    } finally {
      flowgraph.endTimer("filling bank");
    }

    flowgraph.startTimer("computing frontier");
    try {
      // Find the frontier by processing the bank of nodes until the
      // bank is empty.
      for (;;) {
	// The bank is a worklist: a null result means it is drained, and the frontier is complete.
	Node node = state.getNextBankNode();
	if (node == null) break;
	node.dominanceFrontierStep(state.getLevel(node), state);
      }
    } finally {
      flowgraph.endTimer("computing frontier");
    }
    
    flowgraph.startTimer("placing phis");
    try {
      // Insert phi operations into the nodes in the frontier.
      Vector frontier = state.getFrontier();
      // count is reused here and now holds the number of frontier nodes, not the number of
      // writers.
      count = frontier.size();
      for (int i = 0; i < count; i++) {
	Node node = (Node) frontier.get(i);
	node.insertPhi(this);
      }
    } finally {
      flowgraph.endTimer("placing phis");
    }
  }

  /**
   * Test whether the definition by <code>pre</code> dominates the
   * use in <code>post</code>. The definition of an
   * <code>AssignableVariable</code> dominates <code>post</code> if
   * the <code>Node</code> containing <code>pre</code> strictly
   * dominates the <code>Node</code> containing <code>post</code>, or
   * the <code>Node</code>s are the same and <code>pre</code> appears
   * at or before <code>post</code> in that <code>Node</code>.
   *
   * @return True if <code>pre</code> dominates a use in
   * <code>post</code>.
   */
  private boolean dominates(Accessor pre, Accessor post) {
    // Within a single node, dominance is decided by position. Walking forward from pre and
    // reaching post means pre comes first. Running off the end means post precedes pre.
    Node preNode = pre.getNode();
    Node postNode = post.getNode();
    
    if (preNode.dominates(postNode)) {
      if (preNode != postNode) {
	// preNode in a different node that dominates post's Node
	return true;
      } else if (pre instanceof Op && post instanceof Op) {
	// Walk the Op's in preNode starting at pre.  If post is
	// reached, the def dominates the use.
	Op op = (Op)pre;
	Op postOp = (Op)post;
	while (true) {
	  if (op == postOp) return true;
	  if (op == null) return false;
	  op = op.getNext();
	}
      } else {
	// pre and/or post are non-Ops in the same Node.  Give up.  We
	// can't determine what dominates what.
	throw new InternalCompilerError
	  ("dominates(" + pre + ", " + post + ") in " 
		     + preNode 
		     + ": in same node but are not operations");
      }
    } else {
      return false;
    }
  }

  /**
   * Replace multiple reads and a write with one SimpleSSAVariable.
   * This assumes that the use of assignable variable is in SSA form
   * with only one assignment.  Throws a VerificationException if any
   * reachable read is not dominated by the write.  This costs less
   * than the full dominance frontier algorithm.
   */
  private void replaceWithSimpleSSAVariable()
    throws VerificationException
  {
    // Assume we already know there is exactly 1 write.
    Writer writer = getWriter(0);
    Node writerNode = writer.getNode();
    Flowgraph flowgraph = writerNode.getFlowgraph();
    flowgraph.startTimer("simple SSA replacement");
    try {
      int readCount = getReaderCount();
      for (int i = 0; i < readCount; i++) {
	Reader reader = getReader(i);
	// A read not dominated by the write is rejected only in a reachable node. Unreachable reads
	// are still renamed below.
	if (!dominates(writer, reader)) {
	  if (reader.getNode().isReachable()) {
	    // There is a place where AssignableVariable is read
	    // before its first (only) write.
	    throw new VerificationException
	      ("variable " + this + " used in " + reader + " before definition");
	  }
	}
      }
      SimpleSSAVariable newVar = new SimpleSSAVariable(writer, name);
      // Scans the writer's results for this variable. If it is not among them, the flowgraph is
      // inconsistent.
      for (int i = 0, n = writer.getResultCount(); ; i++) {
	if (i >= n) {
	  throw new InconsistentFlowgraph
	    (this + ": is not defined by writer " + writer);
	}

	if (writer.getResult(i) == this) {
	  writer.replaceResult(i, newVar);
	  // The readers are counted again after the result has been replaced, and each reader's first
	  // matching source is rewritten.
	  readCount = getReaderCount();
	  for (int j = 0; j < readCount; j++) {
	    Reader reader = getReader(j);
	    for (int k = 0; k < reader.getSourceCount(); k++) {
	      if (reader.getSource(k) == this) {
		reader.replaceSource(k, newVar);
		break;
	      }
	    }
	  }
	  break;
	}
      }
    } finally {
      flowgraph.endTimer("simple SSA replacement");
    }
  }

  private int label;
  private Stack stack;

  /**
   * The renaming stack is created on the first push.
   */
  void pushSSAReplacement(SSAVariable variable) {
    Stack s = stack;
    if (s == null) {
      s = new Stack();
      stack = s;
    }
    s.push(variable);
  }

  /**
   * Each definition gets a fresh replacement numbered in creation order (0, 1, 2, …). It stays on
   * top of the stack until the matching popSSADef.
   */
  void pushSSADefIn(Writer writer, int whichResult) {
    SSAVariable variable
      = new ReplacementSSAVariable(writer, this, label++);

    writer.replaceResult(whichResult, variable);

    pushSSAReplacement(variable);
  }

  void renameUseIn(Op op, int whichSource)
    throws VerificationException
  {
    Value variable = currentReplacement();

    // An empty stack means no definition reaches this use on the current path.
    if (variable == null) {
      op.undefinedSource(whichSource);
    } else {
      op.replaceSource(whichSource, variable);
    }
  }

  /**
   * Each call must pair with an earlier pushSSADefIn or pushSSAReplacement. Popping an empty stack
   * is an internal error.
   */
  void popSSADef() {
    Stack s = stack;
    if (s == null || s.empty()) {
      throw new InternalCompilerError
	("stack for " + this + " is empty");
    } else {
      SSAVariable variable = (SSAVariable) s.pop();
      variable.removeExternalReference();
    }
  }

  SSAVariable currentReplacement() {
    Stack s = stack;
    if (s == null || s.empty()) {
      return null;
    } else {
      return (SSAVariable) s.peek();
    }
  }

  /**
   * Every push must have been popped by now. Only then are the stack and the accessors discarded.
   */
  void finishSSAConversion() {
    Stack s = stack;
    if (s == null || s.empty()) {
      stack = null;

      // Clear information about readers and writers.
      clearAccessors();
    } else {
      throw new InternalCompilerError
	("renaming stack for " + this + " not empty after SSA conversion");
    }
  }

  /**
   * Assignable variables must have been replaced by SSA variables before storage allocation.
   */
  protected void initializeLocation(StorageAllocator allocator) {
    throw new InternalCompilerError
      ("can't allocate a location for assignable variable " + this);
  }

  /**
   * Each write adds its node's weight. For example, a base of 10 plus writers in nodes weighing 3
   * and 9 gives 22. The sum is kept in a long so the int node weights cannot overflow it.
   */
  public long computeWeight() {
    long weight = super.computeWeight();

    for (int i = 0, n = getWriterCount(); i < n; i++) {
      weight += (long)getWriter(i).getNode().getWeight();
    }

    return weight;
  }

  public void printTo(PrintWriter stream) {
    stream.print(name);
  }

  public String toString() {
    return name;
  }
}
