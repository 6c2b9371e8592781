package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Label;
import cysaren.util.Vector;

/**
 * A flowgraph <code>Node</code> holding a straight-line list of
 * operations, with a name and a label allocated on demand.
 *
 */
public final class Block extends Node {
  private String name;
  private Label label;

  // Static block properties and accessors

  /** 
   * Create a new unnamed block.
   */
  public Block(Flowgraph flowgraph) {
    super(flowgraph);
  }

  /**
   * Create a new named block.
   */
  public Block(Flowgraph flowgraph, String name) {
    this(flowgraph);
    this.name = name;
  }

  public String getName() {
    // Unnamed blocks fall back to "L" followed by their index.
    return name != null ? name : "L" + getIndex();
  }

  public final Label getLabel(Emitter emitter)
    throws CodeGenerationException
  {
    // The label is created once and reused, so every branch to this block shares it. The first
    // emitter to ask is the one that creates it.
    if (label == null) label = emitter.newLabel(getName());
    return label;
  }

  // Updatable properties and accessors

  protected Op head;
  protected Op tail;

  /**
   * The op must be detached: no block and no links. Into an empty block it becomes both head and
   * tail.
   */
  public void prepend(SimpleOp op) {
    CompilerObject.assert_(op.getBlock() == null);
    CompilerObject.assert_(op.getPrev() == null);
    CompilerObject.assert_(op.getNext() == null);

    if (head == null) {
      CompilerObject.assert_(tail == null);
      head = op;
      tail = op;
    } else {
      CompilerObject.assert_(tail != null);
      CompilerObject.assert_(head.getPrev() == null);
      op.setNext(head);
      head.setPrev(op);
      head = op;
    }

    op.setBlock(this);
  }

  /**
   * Append an operation to the current block.
   * @param op The operation to append.
   */
  public void append(Op op) {
    CompilerObject.assert_(op.getBlock() == null);
    CompilerObject.assert_(op.getPrev() == null);

    if (tail == null) {
      CompilerObject.assert_(head == null);
      head = op;
      tail = op;
    } else {
      CompilerObject.assert_(head != null);
      CompilerObject.assert_(tail.getNext() == null);
      // Only a SimpleOp carries a next link, so nothing can be appended after a BranchOp tail.
      CompilerObject.assert_(tail instanceof SimpleOp);
      SimpleOp s = (SimpleOp)tail;
      op.setPrev(s);
      s.setNext(op);
      tail = op;
    }
    
    op.setBlock(this);
  }

  /**
   * Add an operation to the end of the block, clearing its next
   * link.  This method is used to help move a block of operations
   * from one Flowgraph to another.  The method should not be used to
   * create new operations or move them within a block.
   */
  public void appendMovedOperation(Op op) {
    // Unlike append, the op's old block and prev link are not checked. Its next link is cleared
    // because it still points into the list it came from.
    if (tail == null) {
      CompilerObject.assert_(head == null);
      head = op;
      tail = op;
    } else {
      CompilerObject.assert_(head != null);
      CompilerObject.assert_(tail.getNext() == null);
      CompilerObject.assert_(tail instanceof SimpleOp);
      SimpleOp s = (SimpleOp)tail;
      op.setPrev(s);
      s.setNext(op);
      tail = op;
    }
    if (op instanceof SimpleOp) ((SimpleOp)op).setNext(null);
    op.changeBlock(this);
  }

  /**
   * Insert an operation just before this block's terminating branch
   * operation.
   */
  public void insertBeforeBranch(SimpleOp op) {
    CompilerObject.assert_(tail instanceof BranchOp);
    tail.insertBefore(op);
  }

  /**
   * Delete <code>this</code> block and all of its operations.  This
   * method has no effect if the block was already deleted.
   */
  public void delete() {
    // Each head.delete() must unlink the head through delete(Op); otherwise this loop never ends.
    if (wasDeleted()) return;
    while (head != null) {
      CompilerObject.assert_(head.getBlock() == this);
      head.delete();
    }
    super.delete();
  }

  /**
   * Delete an <code>Op</code> from this <code>Block</code>.
   */
  public void delete(Op op) {
    CompilerObject.assert_(op.getBlock() == this);

    SimpleOp prev = op.getPrev();
    Op next = op.getNext();

    if (prev == null) {
      CompilerObject.assert_(head == op);
      head = next;
    } else {
      CompilerObject.assert_(head != op);
      prev.setNext(next);
      op.setPrev(null);
    }

    if (next == null) {
      CompilerObject.assert_(tail == op);
      tail = prev;
    } else {
      // Only a SimpleOp has a next link, and an op with a successor cannot be the branch at the
      // tail.
      CompilerObject.assert_(tail != op);
      next.setPrev(prev);
      ((SimpleOp)op).setNext(null);
    }

    deleteIfEmpty();
  }

  /**
   * Test whether an empty block can be deleted.  If so, then link its
   * single pred directly to the successor block and delete it.
   */
  private void deleteIfEmpty() {
    // The block is removed only when it holds a lone Goto, has one predecessor, is mergable and
    // the flowgraph is in SSA form.
    if (head == tail
        && head instanceof Goto
	&& getPredCount() == 1
	&& isMergable()
	&& getFlowgraph().inSingleAssignmentForm()) {
      Node succNode = ((Goto)tail).getSucc(0);
      if (!(succNode instanceof Block)) return;
      Block succ = (Block)succNode;
      Node pred = getPred(0);
      // Avoid the case where pred is a branching node with more
      // than one succ edge *AND* succ is a merging node with more
      // than one pred edge.  In this case, we can't remove this
      // block and create a critical edge.
      if (pred.getSuccCount() > 1 && succ.getPredCount() > 1) {
	// Removing the block here would leave a critical edge from a branching pred into a merging
	// succ.
	return;
      }
      // Keep this block if the successor starts with phi operations.
      if (succ.getFirstOp() instanceof Phi) return;
      // The index must be found while pred still points at this block. Then succ's pred slot,
      // pred's succPredIndex entry and pred's succ are rewired to bypass this block.
      int predSuccIndex = pred.getSuccIndex(this);
      succ.setPred(succPredIndex[0], pred);
      pred.succPredIndex[predSuccIndex] = succPredIndex[0];
      pred.setSucc(predSuccIndex, succ);
      delete();
    }
  }

  private boolean mergable = true;

  public void preventMerging() {
    mergable = false;
  }

  public boolean isMergable() {
    return mergable;
  }

  /**
   * Remove a predecessor edge.  This method should not be called by clients.  It
   * should only be called by other methods in the <code>cysaren.ssakit</code>
   * package so that consistency of a <code>Flowgraph</code> is preserved.
   *
   * @param p the index into the predecessor list of the edge to be
   * removed.
   * @see getPred
   */
  public void removePred(int p) {
    // Phi sources are indexed by predecessor position, so each phi drops the same index to stay
    // aligned. Phis form a prefix of the block.
    if (wasDeleted()) return;
    super.removePred(p);
    Op op = getFirstOp();
    while (op instanceof Phi) {
      ((Phi)op).removeSource(p);
      op = op.getNext();
    }
  }

  public Enumeration enumerateOps() {
    return new Enumeration() {
	Op op = head;
	public boolean hasMoreElements() {return op != null;}
	public Object nextElement() {
	  if (op == null) throw new NoSuchElementException();
	  Op o = op;
	  op = op.getNext();
	  return o;
	}
      };
  }

  public Op getFirstOp() {
    return head;
  }

  void setFirstOp(Op op) {
    head = op;
  }

  public Op getLastOp() {
    return tail;
  }

  public BranchOp getBranch() {
    return tail != null && tail instanceof BranchOp 
           ? (BranchOp)tail : null;
  }

  public int countOps() {
    int count = 0;
    for (Op op = head; op != null; op = op.getNext()) ++count;
    return count;
  }

  // Code generation

  public void emit(Emitter emitter, Node outgoing)
    throws CompilationException
  {
    super.emit(emitter, outgoing);
    Enumeration e = enumerateOps();
    while (e.hasMoreElements()) {
      Op op = (Op)e.nextElement();
      op.emit(emitter);
    }
  }

  // SSA conversion

  void computeInitialTypes(Vector deferred)
    throws CompilationException
  {
    super.computeInitialTypes(deferred);
    for (Op op = head; op != null; op = op.getNext()) {
      op.computeInitialTypes(deferred);
    }
  }

  void initializeValueLinks() {
    for (Op op = head; op != null; op = op.getNext()) {
      op.initializeValueLinks();
    }
  }

  void collectAssignableVariables(Hashtable variables) {
    for (Op op = head; op != null; op = op.getNext()) {
      op.collectAssignableVariables(variables);
    }
  }

  void insertPhi(AssignableVariable variable) {
    prepend(Phi.create(variable, getPredCount()));
  }

  void renameVariables()
    throws VerificationException
  {
    // Rename all the operations in this node, but remember next
    // first since they may be deleted while renaming.
    for (Op op = head, next;
	 op != null;
	 op = next)
    {
      // next is taken before renaming because the op may be deleted. If it has a replacement, the
      // walk continues from the replacement. Only surviving ops push definitions.
      next = op.getNext();
      op.renameSources();
      if (op.wasDeleted()) {
	Op replacement = op.getReplacement();
	if (replacement != null) next = replacement;
      } else {
	op.pushSSADefs();
      }
    }

    // Rename the rest of the node's stuff
    super.renameVariables();

    // Pop off all the defs
    Op next;
    // Definitions are popped from tail to head, the reverse of the pushes, so each variable's
    // stack unwinds in order.
    for (Op op = tail;
	 op != null;
	 op = next)
    {
      next = op.getPrev();
      op.popSSADefs();
      
      Op replacement = op.getReplacement();
      if (replacement != null) next = replacement;
    }
  }

  void setPhiSources(Node pred, int whichPred) {
    CompilerObject.assert_(getPred(whichPred) == pred);
    Op next;
    // Only the leading phis are visited; the first non-phi ends the walk.
    for (Op op = head; op != null && op instanceof Phi; op = next) {
      next = op.getNext();
      ((Phi)op).setSource(whichPred);
    }
  }

  // Location allocation.

  protected void initializeLocations(StorageAllocator allocator) {
    // Weights must have been computed (at least 0) before locations are allocated.
    if (weight < 0) {
      throw new Error(this + ": weight = " + weight);
    }
    for (Op op = head; op != null; op = op.getNext()) {
      op.initializeLocations(allocator);
    }
  }

  /**
   * Merges a single-predecessor successor into this block. This block's branch is replaced by the
   * Nop, and the Nop is then followed by succ's ops, including succ's branch as the new tail.
   */
  void assimilate(Block succ) {
    CompilerObject.assert_(succ != null);
    CompilerObject.assert_(succ != this);
    CompilerObject.assert_(succ.getPredCount() == 1);
    CompilerObject.assert_(!succ.wasDeleted());
    CompilerObject.assert_(succ.isMergable());

    CompilerObject.assert_(succ.getBranch() != null);
    CompilerObject.assert_(tail instanceof BranchOp);

    Nop nop = new Nop();
    tail.insertBefore(nop);
    tail.delete();
    tail = succ.getBranch();
    CompilerObject.assert_(tail != null);

    // Remove any phi-functions that may be degenerate.
    Op op = (Op)succ.getFirstOp();
    while (op instanceof Phi) {
      // While each phi is replaced, succ is unmergable, so any deleteIfEmpty check on succ
      // declines.
      succ.mergable = false;
      Op next = op.getNext();
      Phi phi = (Phi)op;
      CompilerObject.assert_(phi.getSourceCount() == 1);
      phi.getResult(0).replaceUses(phi.getSource(0));
      op = next;
      succ.mergable = true;
    }

    // Combine the two operation lists
    Op succFirst = (Op)succ.getFirstOp();
    for (Op o = succFirst; o != null; o = o.getNext()) {
      o.changeBlock(this);
    }
    succFirst.setPrev(nop);
    nop.setNext(succFirst);
    
    // Detach the successor block so that its preds/succs won't clobber
    // ours.
    succ.head = null;
    succ.tail = null;
    // Succ's ops now belong to this block. Its head and tail were cleared so succ.delete() leaves
    // them alone, and its succPredIndex records this block's slot in each successor's pred list.
    succPredIndex = succ.succPredIndex;
    CompilerObject.assert_(succPredIndex.length == getSuccCount());

    // Link in the successor's succs and delete the successor
    for (int i = 0, n = getSuccCount(); i < n; i++) {
      getSucc(i).setPred(succPredIndex[i], this);
    }

    succ.delete();
    // The Nop only anchored the splice, so it is removed last.
    nop.delete();
  }

  /**
   * Return an enumeration of the successors of this block.
   * @pre there is a branch operation terminating the block
   */
  public Enumeration enumerateSuccs() {
    if (getBranch() == null) {
      throw new InternalCompilerError
	("block " + this + " has no branch");
    }
    return getBranch().enumerateSuccs();
  }

  /**
   * Return the number of successors of this block.
   * @pre there is a branch operation terminating the block
   */
  public int getSuccCount() {
    if (getBranch() == null) {
      throw new InternalCompilerError
	("block " + this + " has no branch");
    }
    return getBranch().getSuccCount();
  }

  /**
   * Return the specified successor of this block.
   * @pre there is a branch operation terminating the block
   */
  public Node getSucc(int n) {
    if (getBranch() == null) {
      throw new InternalCompilerError
	("block " + this + " has no branch");
    }
    return getBranch().getSucc(n);
  }

  /**
   * Change a specified successor of this block.
   * @pre there is a branch operation terminating the block
   */
  public void setSucc(int n, Node newSucc) {
    if (getBranch() == null) {
      throw new InternalCompilerError
	("block " + this + " has no branch");
    }
    getBranch().setSucc(n, newSucc);
  }

  int computeWeight(int predWeight, int whichPred) {
    if (predWeight < 0) {
      throw new InternalCompilerError
	(this + ": negative predWeight value " + predWeight
	 + " from predecessor " + whichPred + ": " + getPred(whichPred));
    }

    // This block dominating its predecessor marks a back edge. The incoming weight passes through
    // unchanged.
    if (dominates(getPred(whichPred))) {
      // A back edge -- a loop edge.  Ignore.
      return predWeight;
    }
    
    // Each back-edge pred triples the factor, so two back edges give 9. A non-positive product
    // from overflow is clamped.
    int loopDepth = 1;
    for (int i = 0; i < getPredCount(); i++) {
      if (dominates(getPred(i))) {
	loopDepth *= 3;
      }
    }
    if (loopDepth <= 0) loopDepth = Integer.MAX_VALUE;
    
    // A weight of -1 means the weight has not been computed yet.
    if (weight == -1) {
      // 0 until the successors answer: a cycle entered at two places has no back edge to stop
      // it, so coming round again ends here.
      weight = 0;
      // The weight is computed once, with -1 meaning not yet computed. For example, with a base of
      // 10, a loopDepth of 3 and 2 successors, succDepth is 29. It is raised to at least half of
      // predWeight and at least 1.
      int succCount = getSuccCount();
      int baseWeight = getBranch().getBaseWeight(predWeight);
      if (baseWeight != 0) {
	// No point in doing this if everything will be 0 anyway.
	
	int succDepth = baseWeight * loopDepth;
	if (succDepth < 0) succDepth = Integer.MAX_VALUE;
	succDepth -= (succCount - 1);
	// Keep the successor weight at least half the predecessor
	// weight, and at least 1.
	int minDepth = predWeight / 2;
	if (minDepth < 1) minDepth = 1;
	if (succDepth < minDepth) succDepth = minDepth;
	for (int i = 0; i < succCount; i++) {
	  int w = getSucc(i).computeWeight
	    (succDepth, succPredIndex[i]);
	  if (weight < w) weight = w;
	}
      } else {
	// Base depth is 0, so weight = 0
	weight = baseWeight;
      }
    }
    
    if (weight < 0) {
      throw new InternalCompilerError
	(this + ": negative weight value " + weight);
    }
    
    // Dividing by loopDepth keeps loop weight from compounding on the edges that leave the loop.
    return weight / loopDepth;
  }

  // Debugging

  public void printTo(PrintWriter stream) {
    super.printTo(stream);

    Enumeration e = enumerateOps();
    while (e.hasMoreElements()) {
      Op op = (Op)e.nextElement();
      stream.print("  ");
      op.printTo(stream);
      stream.println();
    }
    
    if (tail == null || !(tail instanceof BranchOp)) {
      stream.println("  // unterminated block");
    }
  }

  public void checkConsistency()
    throws InconsistentFlowgraph
  {
    super.checkConsistency();
    for (Op op = getFirstOp(); op != null; op = op.getNext()) {
      if (op.getNode() != this) {
	throw new InconsistentFlowgraph
	  (op + ": incorrect node link, expected "
	   + this + ", is " + op.getNode());
      }

      op.checkConsistency();
    }
    
    // Every block must end in a branch; successor queries depend on that.
    if (!(tail instanceof BranchOp)) {
      throw new InconsistentFlowgraph
	(this + ": tail operation (" + tail
	 + ") is not a branch");
    }
  }
}
