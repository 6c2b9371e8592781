package cysaren.ssakit;

import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.util.Vector;

/**
 * Abstract superclass of all IR operations.
 */
public abstract class Op extends CompilerObject
  implements Reader, Writer
{
  /**
   * A null block marks an op that is unplaced, deleted or replaced. A null prev marks the first op
   * in its block.
   */
  private Block block;
  private SimpleOp prev;
  private Op replacement;

  /**
   * Returns the basic block that contains this op.
   *
   * @return null if the op has been deleted.
   */
  public final Block getBlock() {
    return block;
  }

  public final boolean wasDeleted() {
    return block == null;
  }

  /**
   * Called by subclasses to assign the op to a block.
   */
  void setBlock (Block block) {
    // Placing an op twice would register its reader and writer links twice.
    assert_(this.block == null);
    this.block = block;

    // Links are registered only once the op is in a block, so an unplaced op never appears in any
    // reader or writer list.
    initializeValueLinks();
  }

  /**
   * Moves the op without touching its value links, and the op must already be placed. replace()
   * passes null here, which marks the op deleted but keeps its links.
   */
  void changeBlock (Block block) {
    assert_(this.block != null);
    this.block = block;
  }

  public Node getNode() {
    return block;
  }

  /**
   * An op dominates itself. Within one block the walk goes forward from this op, so it succeeds
   * only if op is at or after this one.
   */
  public boolean dominates (Op op) {
    Block b = op.getBlock();
    if (block.strictlyDominates(b))
      return true;
    if (block == b) {
      for (Op x = this; x != null; x = x.getNext()) {
	if (x == op)
	  return true;
      }
      // We must have started out beyond op.
      return false;
    }
    return false;
  }

  public Flowgraph getFlowgraph() {
    return block.getFlowgraph();
  }

  /**
   * True if the op can be removed if its results are not used.  This
   * is true for both pure ops and ops that are side-effect-free but
   * impure.
   */
  public abstract boolean isSideEffectFree();

  /**
   * True if the op is pure.  Compare with {@link #isSideEffectFree}.
   */
  public abstract boolean isPure();

  /**
   * Returns the next op in the block, or null if this is the
   * last op.
   */
  public abstract Op getNext();

  /**
   * Returns the preceding operation in the block.  Returns null if
   * there is no preceding op.
   */
  public final SimpleOp getPrev() {
    return prev;
  }

  /**
   * Sets the preceding op.
   */
  public final void setPrev (SimpleOp newPrev) {
    prev = newPrev;
  }

  /**
   * Inserts the new operation before this one in this one's block.
   * The new operation should not already be linked into another block.
   */
  public void insertBefore (SimpleOp newOp) {
    assert_(newOp.getBlock() == null && newOp.getPrev() == null && newOp.getNext() == null);
    // With no predecessor, the block itself does the insertion.
    if (prev == null)
      block.prepend(newOp);
    else {
      prev.setNext(newOp);
      newOp.setPrev(prev);
      newOp.setNext(this);
      prev = newOp;
      // Placement comes last. setBlock requires newOp to have no block yet, and then registers its
      // reader and writer links.
      newOp.setBlock(block);
    }
  }

  /**
   * Returns the old op's replacement, or null if it has none
   */
  Op getReplacement() {
    return replacement;
  }

  /**
   * Detaches this op from its block and records newOp as its
   * replacement.
   */
  public void replace (Op newOp) {
    // The op's reader and writer links stay in place, and wasDeleted() becomes true. The op must
    // be in a block, since changeBlock asserts it.
    changeBlock(null);
    replacement = newOp;
  }

  /**
   * Removes this operation from its basic block.
   */
  public void delete() {
    // A second call does nothing, since block is null after the first.
    if (block != null) {
      block.delete(this);
      unlinkAccessors();
      block = null;
    }
  }

  /**
   * Called when the op is assigned to a block.
   * Subclasses may override this method if they need to perform additional
   * actions.
   */
  void initializeValueLinks() {
    // Update each result's use/def link to identify this op as its
    // definition.

    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      Variable v = getResult(i);
      if (v != null)
	v.addWriter(this);
    }
    iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      Value v = getSource(i);
      if (v != null)
	v.addReader(this);
    }
  }

  /**
   * The table is used as a set keyed by the variable itself, so a variable met in several slots is
   * stored once.
   */
  void collectAssignableVariables (Hashtable varTable)
  {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      Variable v = getResult(i);
      if (v instanceof AssignableVariable && varTable.get(v) == null)
	varTable.put(v, v);
    }
    iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      Value v = getSource(i);
      if (v instanceof AssignableVariable && varTable.get(v) == null)
	varTable.put(v, v);
    }
  }

  /**
   * Remove this op from the reader and writer lists of any of its
   * sources or results.
   */
  public void unlinkAccessors()
  {
    unlinkWriters();
    unlinkReaders();
  }

  public void unlinkReaders()
  {
    // Remove this op from the reader lists of its sources.

    int iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      Value v = getSource(i);
      if (v != null)
	v.removeReader(this);
    }
  }

  public void unlinkWriters()
  {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      Variable v = getResult(i);
      if (v != null)
	v.removeWriter(this);
    }
  }

  /**
   * Returns the number of value links (variable uses) to this op.
   */
  public abstract int getSourceCount();

  /**
   * Returns the i-th value link (variable use) to this op.
   */
  public abstract Value getSource (int i);

  protected abstract void setSource (int i, Value v);

  public final void replaceSource (int i, Value v) {
    // An unplaced op has no links, so only the slot changes.
    if (getBlock() == null && replacement == null)
      setSource(i, v);
    else {
      Value old = getSource(i);
      setSource(i, v);
      if (wasDeleted()) {
	// Only drop the old reader link if the op has a substitute.
	Op substitute = getSubstitute();
	if (substitute != null && old != null)
	  old.removeReader(this);
	return;
      }
      // v must be non-null here, while old may be null for an empty slot. Adding before removing
      // keeps the count right when v is old: one link is added and one dropped.
      v.addReader(this);
      if (old != null)
	old.removeReader(this);
    }
  }

  /**
   * Returns the op that reads should be redirected to, or null if there
   * is none.
   */
  protected Op getSubstitute() {
    return null;
  }

  /**
   * Returns the number of results.
   */
  public abstract int getResultCount();

  /**
   * A convenience method; returns the only result.
   */
  public final Variable getResult() {
    assert_(getResultCount() == 1);
    return getResult(0);
  }

  public abstract Variable getResult (int i);

  /**
   * Computes the type of the i-th result.
   */
  protected abstract PotentialType computeResultType (int i)
    throws CompilationException;

  protected abstract void setResult (int i, Variable v);

  public final void replaceResult (int i, Variable v) {
    // Same rule as replaceSource: links change only for a placed op, and v must be non-null then.
    if (getBlock() == null)
      setResult(i, v);
    else {
      Variable old = getResult(i);
      setResult(i, v);
      if (old != null)
	old.removeWriter(this);
      v.addWriter(this);
    }
  }

  /**
   * Renames the sources (uses) into SSA form.
   */
  void renameSources()
    throws VerificationException
  {
    int iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      // Unlike link setup, this expects every source to be non-null.
      getSource(i).renameUseIn(this, i);
    }
  }

  /**
   * Each pushSSADefs must be matched by a popSSADefs on the same results, one pop per push.
   */
  void pushSSADefs() {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      getResult(i).pushSSADefIn(this, i);
    }
  }

  void popSSADefs() {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      getResult(i).popSSADef();
    }
  }

  void undefinedSource (int i)
    throws VerificationException
  {
    throw new VerificationException("variable "+getSource(i)
				    +" used in { "+getBlock()+": "+this
				    +"} before definition");
  }

  /**
   * Emits the bytecode for this instruction.
   */
  public abstract void emit (Emitter emitter)
    throws CompilationException;

  /**
   * Computes the types of untyped results and adds the results with
   * deferred types to the deferred list.
   */
  protected void computeInitialTypes (Vector deferred)
    throws CompilationException
  {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      Variable v = getResult(i);
      // Results that already have a type are left alone. A DeferredType is set now and queued so
      // that a later pass can resolve it.
      if (v.getType() == null) {
	PotentialType t = computeResultType(i);
	if (t == null)
	  throw new InternalCompilerError("uncomputable initial type from "
					  +this);
	v.setType(t);
	if (t instanceof DeferredType)
	  deferred.add(v);
      }
    }
  }

  public abstract void verify() throws CompilationException;

  /**
   * Allocates storage locations (program var indices and/or operand stack
   * slots) to all of the op's results.
   */
  protected void initializeLocations(StorageAllocator allocator) {
    int iend = getResultCount();
    for (int i = 0; i < iend; i++) {
      Value v = getResult(i);
      // Only SSA variables get a storage location; other result kinds are skipped.
      if (v instanceof SSAVariable) {
	SSAVariable var = (SSAVariable)v;
	var.initializeLocation(allocator);
      }
    }
  }

  public void checkConsistency() throws InconsistentFlowgraph {
    
    // Three sets of checks:  (1) verify that prev/next
    // op pointers are reciprocal, (2) verify that every source
    // has an appropriate reader link, and that every result
    // has a writer link, and (3) in definition and uses, follow
    // links to the target objects and ensure that they also have
    // the appropriate links.
    
    // First: verify prev/next operation links.
    
    if (getPrev() == null) {
      // An op with no predecessor must be the block's first op, and one with no successor must be
      // its branch.
      if (getBlock().getFirstOp() != this)
	throw new InconsistentFlowgraph(this+" in "+getBlock()
                                        +" missing prev link");
    } else if (getPrev().getNext() != this)
      throw new InconsistentFlowgraph(this+" in "+getBlock()
                                      +" inconsistent prev link");
    
    if (getNext() == null) {
      if (getBlock().getBranch() != this)
	throw new InconsistentFlowgraph(this+" in "+getBlock()
                                        +" missing next link");
    } else if (getNext().getPrev() != this)
      throw new InconsistentFlowgraph(this+" in "+getBlock()
                                      +" inconsistent next link");
    
    // Second: walk through sources and check reader links.
    
    int iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      Value v = getSource(i);
      
      // First, count how many source links we should have from this
      // reader to v.
      int readerSourceLinks = 0;
      // A value can fill several source slots, as in x + x, so counts are compared rather than
      // mere presence: two slots need two reader links from x.
      int jend = getSourceCount();
      for (int j = 0; j < jend; j++) {
	if (getSource(j) == v)
	  readerSourceLinks++;
      }
      
      // Next, count how many source links v has to this reader.
      int sourceReaderLinks = 0;
      jend = v.getReaderCount();
      for (int j = 0; j < jend; j++) {
	if (v.getReader(j) == this)
	  sourceReaderLinks++;
      }
      
      if (sourceReaderLinks != readerSourceLinks)
	throw new InconsistentFlowgraph(this+" -> "+v
					+": "+readerSourceLinks
					+" reader->source links, "
					+sourceReaderLinks
					+" source->reader links");
      
      // Variables are checked through their writers in the result loop below, so here only a
      // definition is required. Other values check themselves.
      if (v instanceof Variable) {
	Variable var = (Variable)v;
	if (var.getWriterCount() == 0) {
	  throw new InconsistentFlowgraph(var+" used without definition in "
                                          +this);
	}
      } else {
	v.checkConsistency();
      }
    }
    
    int iend2 = getResultCount();
    for (int i = 0; i < iend2; i++) {
      Variable v = getResult(i);
      // With several writers, only the first one in the writer list that is this op or sits in an
      // indexed node checks the variable. Each variable is therefore checked once rather than once
      // per writer.
      if (v.getWriterCount() != 1) {
	// Multiple writers are only allowed outside single assignment form.
	assert_(!getFlowgraph().inSingleAssignmentForm());
	
	// Make sure that the def counts match.
	int writerResultLinks = 0;
	int jend = getResultCount();
	for (int j = 0; j < jend; j++) {
	  if (getResult(j) == v)
	    writerResultLinks++;
	}
	int resultWriterLinks = 0;
	Writer first = null;
	jend = v.getWriterCount();
	for (int j = 0; j < jend; j++) {
	  Writer w = v.getWriter(j);
	  if (w == this) {
	    resultWriterLinks++;
	    if (first == null) {
	      first = this;
	    }
	  } else if (first == null) {
	    // Only writers in indexed nodes count as reachable.
	    if (w.getNode().getIndex() >= 0)
	      first = w;
	  }
	}
	if (resultWriterLinks != writerResultLinks) {
	  throw new InconsistentFlowgraph(this+" -> "+v
					  +": "+writerResultLinks
					  +" writer->result links, "
					  +resultWriterLinks
					  +" result->writer links");
	}
	if (first == this) {
	  // This op is the first reachable writer, so it checks the
	  // variable.
	  v.checkConsistency();
	} else if (first == null) {
	  // No writer sits in an indexed node, so none counts as reachable.
	  throw new InconsistentFlowgraph(v+" used in "+this
					  +"but no definitions are reachable");
	}
      } else if (v.getWriter(0) != this) {
	throw new InconsistentFlowgraph(v+" defined by "+this
					+" but writer link is "+v.getWriter(0));
      } else {
	// A single def, so just make sure it is consistent.
	v.checkConsistency();
      }
    }
  }
  
  /**
   * Inserts the results of this op into the {@link ValuePartition}
   * under hashes derived from the op's value hash.  Only pure,
   * non-branch ops with results and a non-zero hash are inserted.
   */
  public final void hashValues (ValuePartition vmap) {
    int iend = getResultCount();
    // Impure ops, branches and ops without results are never entered into the partition.
    if (! isPure() || this instanceof BranchOp || iend == 0)
      return;
    int hash = valueHash(vmap);
    // A zero hash means the value is not to be hashed.
    if (hash == 0)
      return;
    // Each later result gets its own hash by folding in the class hash once more. Result 0 gets h,
    // result 1 gets combine(h, c), and result 2 gets combine(combine(h, c), c).
    for (int i = 0; ; ) {
      // The cast requires every result to be an SSAVariable.
      vmap.insert((SSAVariable) getResult(i), hash);
      if (++i >= iend) break;
      hash = ValuePartition.combineHash(hash, getClass().hashCode());
    }
  }

  /**
   * Compute the hash code for an operation's value from its class and
   * the hashes of its sources.  Returns zero for forward references.
   */
  protected int valueHash(ValuePartition vmap) {
    if (this instanceof ForwardReference) {
      // Don't hash forward references.
      return 0;
    }

    // Get hash for immediate uses.
    int hash = getClass().hashCode();
    int iend = getSourceCount();
    for (int i = 0; i < iend; i++) {
      SSAVariable use = (SSAVariable) getSource(i);
      hash = ValuePartition.combineHash(hash, use.getHash());
    }
    return hash;
  }

  /**
   * Compares ops for CSE.  This method should only be
   * called on two ops with the same class and same operand count.  Override
   * this method for ops having other significant information
   * not represented in variable uses.  Two ops are always
   * considered structurally equal if they have the same class
   * and use counts, so this method need not test that.
   */
  protected boolean structurallyEqual(Op op) {
    return true;
  }

  /**
   * True if the op is pure and computes the same value as op, judged by
   * class, structure and the partition's equality of the sources.
   */
  protected boolean equalsInPartition (Op op, ValuePartition vmap) {
    // The class check comes first because structurallyEqual assumes both ops share a class.
    if (getClass() != op.getClass() || ! isPure() ||
        ! structurallyEqual(op)) {
      return false;
    }
    // Compare operands.
    int iend = getSourceCount();
    // Counts are compared before indexing op's sources, which would fail if op had fewer.
    if (iend != op.getSourceCount())
      return false;
    for (int i = 0; i < iend; i++) {
      if (! vmap.equal((SSAVariable) getSource(i),
		       (SSAVariable) op.getSource(i)))
	return false;
    }
    return true;
  }

  /**
   * Like equalsInPartition but compares the sources with
   * {@link ValuePartition#conditionallyEqual}, passing along the
   * phiPairs vector.
   */
  protected boolean conditionallyEquals (Op op, ValuePartition vmap,
					 Vector phiPairs) {
    // Same checks as equalsInPartition. Only the source comparison differs, and it passes phiPairs
    // along to each call.
    if (getClass() != op.getClass() || ! isPure() ||
	! structurallyEqual(op)) {
      return false;
    }
    // Compare operands.
    int iend = getSourceCount();
    if (iend != op.getSourceCount())
      return false;
    for (int i = 0; i < iend; i++) {
      SSAVariable v2 = (SSAVariable) op.getSource(i);
      SSAVariable v1 = (SSAVariable) getSource(i);
      if (! vmap.conditionallyEqual(v1, v2, phiPairs))
	return false;
    }
    return true;
  }
}
