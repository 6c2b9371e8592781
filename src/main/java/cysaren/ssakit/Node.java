package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.util.EmptyEnumeration;
import cysaren.util.SingleEnumeration;
import cysaren.util.Vector;

/**
 * A node in a control flow graph.  Besides its predecessor and
 * successor links, each node keeps its immediate dominator and its
 * list of immediately dominated children, since these are
 * frequently used together.
 */
public abstract class Node
    extends CompilerObject
    implements HasSuccessors
{
    /**
     * The flowgraph to which this node belongs.
     */
    private Flowgraph flowgraph;

    /**
     * A new node has no predecessors, dominator or children, and its index stays UNINITIALIZED
     * until the flowgraph numbers it.
     */
    public Node(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
    }

    /**
     * The flowgraph to which this node belongs.
     */
    final public Flowgraph getFlowgraph() { return flowgraph; }

    /**
     * Convenience method for getting the flowgraph's linearization.
     * This is the same as {@link
     * Flowgraph#getLinearization() flowgraph.getLinearization()}.
     * <p>
     * @see Flowgraph#getLinearization()
     */
    public final Linearization getLinearization() {
        return flowgraph.getLinearization();
    }

    /**
     * Convenience method for getting the linearization order
     * successor to this node.
     * <p>
     * @return The <code>Node</code> that follows this node in
     *  the linearization sequence.
     * @see Linearization#getNext(Node)
     */
    public final Node getLinearizationNext() {
        return getLinearization().getNext(this);
    }

    
    /**
     * The node's index in the flowgraph.  Together with
     * {@link #childIndexBounds} it delimits the range of indices of
     * the nodes dominated by this node.
     */
    private int index = UNINITIALIZED;

    /**
     * Value stored in <code>index</code> before node indices are
     * initialized.
     */
    final static int UNINITIALIZED = -1;
    
    /**
     * Value stored in <code>index</code> after a node is deleted from
     * the graph.
     */
    private final static int DELETED = -2;
    
    /**
     * One past the highest index of any node dominated by this node.
     */
    private int childIndexBounds;

    /**
     * This node's immediate dominator.
     */
    private Node dominator;
    
    /**
     * Children of this node in the dominator tree.  For performance
     * (and memory) reasons, this is <code>null</code> in leaf nodes,
     * the child if there is only one child, and a <code>Vector</code>
     * with each child if there are more than one.
     */
    private Object children;
    
    /**
     * The predecessors of a node.  This field is
     * <code>null</code> if there are none, contains a single node
     * reference if that is the only predecessor, and contains a
     * {@link cysaren.util.Vector} of node references in all other
     * cases.
     */
    private Object preds;
    
    /**
     * Index of this node in each successor's predecessor list:
     * succPredIndex[i] is the index of <code>this</code> among the
     * predecessors of getSucc(i).
     */
    protected int[] succPredIndex;

    /**
     * Get this node's index in the enclosing flowgraph.
     */ 
    final int getIndex() { return index; }
    
    /**
     * Tell whether the node is no longer in the graph.
     */
    public final boolean wasDeleted() { return index == DELETED; }
    
    /**
     * Tell whether the node is reachable from the root of its
     * enclosing flowgraph.
     */
    final boolean isReachable() { return index >= 0; }
    
    /**
     * Set node's index in flowgraph.
     */
    final void setIndex(int index) {
        this.index = index;
    }
    
    /**
     * Set node's dominator tree index bounds, one past the highest
     * index of any node in the dominator subtree.
     */
    final void setChildIndexBounds(int index) {
        // Together with setIndex this must place all dominator-tree descendants, and only them, in
        // [index, childIndexBounds), since dominates() tests nothing else.
        this.childIndexBounds = index;
    }
    
    /**
     * Get the first {@link Op} in the node.
     * @return
     *   This implementation returns <code>null</code>.
     */
    public Op getFirstOp() { return null; }

    /**
     * Get the number of {@link Op}s in the node.
     */
    public abstract int countOps();

    /**
     * Collect all variables that can be assigned to by this node
     * or one of its Ops.
     */
    abstract void collectAssignableVariables(Hashtable table);

    /**
     * Generate a label if a node is branched to.
     */
    public abstract Label getLabel(Emitter emitter)
	throws CodeGenerationException;

    /**
     * Emit bytecodes for this node.
     */
    public void emit(Emitter emitter, Node prec) throws CompilationException {
        // A label is emitted before any loop-entry mark, so the mark follows the branch target.
        if (requiresLabel(prec)) {
            Label l = getLabel(emitter);
            if (l != null) emitter.label(l);
        }
        if (isLoopEntry()) emitter.markLoopEntry();
    }
    
    /**
     * Tell whether a label should be emitted for this
     * node.  No label is needed when <code>prec</code> is the only
     * predecessor and is either an {@link EntryNode} or a block
     * ending in a {@link Goto} or {@link IfThenElse}.
     */
    private boolean requiresLabel(Node prec) {
        // Only when prec is the sole predecessor can the label be skipped; any other predecessor
        // may have to branch here.
        if (getPredCount() == 1 && getPred(0) == prec) {
            if (prec instanceof EntryNode) {
                // entry nodes do not require labels
                return false; }
            else {
                // Any predecessor that is not an EntryNode is assumed to be a Block; another Node
                // subclass here would fail the cast.
                BranchOp br = ((Block)prec).getBranch();
                if (br instanceof Goto || br instanceof IfThenElse) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Set the initial types for this node.  This implementation does
     * nothing.
     */
    void computeInitialTypes(Vector dirty) throws CompilationException {}
    
    /**
     * Get this node's immediate dominator, the dominator that is the
     * closest to it.
     */

    public Node getImmediateDominator() {
        return dominator;
    }
    /**
     * Set the node immediate dominator. The node must not have a
     * dominator already set.
     * @see #getImmediateDominator()
     */
    void setImmediateDominator(Node dom) {
        // A second call would leave this node in two dominators' child lists.
        assert_(dominator == null);
        this.dominator = dom;
        // The root passes null and is never anyone's child; otherwise the child list is kept in
        // step with the dominator pointer.
        if (dom != null) dom.addChild(this);
    }
    
    /**
     * Replace <code>oldPred</code> as immediate dominator with
     * <code>newPred</code> in this node and, recursively, in its
     * successors.
     */
    void rearrangeDominators(Node oldPred, Node newPred) {
        // Recursion follows successors only while they still name oldPred; a node already changed
        // names newPred, so a loop back to it stops there.
        if (getImmediateDominator() == oldPred) {
            changeImmediateDominator(newPred); 
            int ns = getSuccCount();
            for (int i = 0; i < ns; i++) {
                Node x = getSucc(i);
                x.rearrangeDominators(oldPred, newPred); }
        }
    }

    private void changeImmediateDominator(Node dom) {
        if (dominator != dom) {
            // Requires a current dominator and a non-null dom; on the root, whose dominator is
            // null, this throws a NullPointerException.
            dominator.removeChild(this);
            dominator = dom;
            dom.addChild(this);
        }
    }
    
    /**
     * Test if this node dominates another.
     * <p>
     * @return
     *   <code>true</code> if and only if <code>nd</code> is dominated
     *   by this node.
     */
    public final boolean dominates(Node nd) {
        int rhs = nd.index;
        // Relies on dominator-tree numbering. For example, a node at index 3 with childIndexBounds
        // 7 dominates the nodes numbered 3 to 6, itself included.
        return index <= rhs && rhs < childIndexBounds;
    }
    
    /**
     * Test if this node dominates the node containing an op.
     * <p>
     * @return
     *   <code>true</code> if and only if the node of <code>op</code>
     *   is dominated by this node.
     */
    public final boolean dominates(Op op) {
        Node nd = op.getNode();
        return dominates(nd);
    }

    /**
     * Tell whether one node strictly dominates another.  This is like
     * {@link #dominates} but will return
     * <code>false</code> if the nodes are equal.
     * <p>
     * @return
     *   <code>true</code> if and only if <code>nd</code> is strictly
     *   dominated by this node.
     */
    public final boolean strictlyDominates(Node nd) {
        int rhs = nd.index;
        // Same interval with the lower end excluded: index 3 and bound 7 give 4 to 6.
        return index < rhs && rhs < childIndexBounds;
    }

    /**
     * Tell whether <code>this</code> is the immediate dominator to
     * its <code>arg</code> argument.
     */
    public boolean immediatelyDominates(Node arg) {
        // Reads the stored pointer rather than the index interval.
        return this == arg.dominator;
    }

    /**
     * Tell whether this dominates all children of a node.
     * @param n
     *   The node whose children are tested.
     */
    public boolean dominatesAllChildren(Node n) {
        // Also true when n has no children.
        int c = n.getChildCount();
        for (int i = 0; i < c; i++) {
            if (!dominates(n.getChild(i))) return false; }
        return true;
    }

    /**
     * Test if a node is the entry for a loop, that is, whether it
     * dominates one of its predecessors.
     */
    public final boolean isLoopEntry() {
        // A predecessor dominated by this node means the edge from it is a back edge, so this node
        // heads a loop.
        int pc = getPredCount();
        for (int i = 0; i < pc; i++) {
            if (dominates(getPred(i))) return true; }
        return false;
    }

    /**
     * Test if this node is a predecessor to a given node.
     */
    public boolean precedes(Node node) {
        // With a single predecessor, that entry alone decides; otherwise a single successor
        // decides; only then are all successors scanned.
        if (node.getPredCount() == 1) {
            return node.getPred(0) == this;
        }
        else if (getSuccCount() == 1) {
            return getSucc(0) == node;
        }
        else {
            for (int i = 0, c = getSuccCount(); i < c; i++) {
                if (getSucc(i) == node) return true; }
            return false;
        }
    }

    /**
     * Find an enumeration of the node's children in the dominator
     * tree.
     */
    public final Enumeration enumerateChildren() {
        if (children == null) { return EmptyEnumeration.ENUMERATION; }
        else if (children instanceof Vector) {
            return ((Vector)children).elements(); }
        else { return new SingleEnumeration(children); }
    }
        
    public final int getChildCount() {
        if (children == null) { return 0; }
        else if (children instanceof Vector) {
            return ((Vector)children).size(); }
        else { return 1; }
    }

    /**
     * Get a child in the dominator tree.
     */
    public final Node getChild(int prec) {
        // With a single child the index is ignored and that child is returned.
        Node child;
        if (children == null) {
            throw new InvalidFlowgraph("no children for " + this); }
        else if (children instanceof Vector) {
            child = (Node)((Vector)children).get(prec); }
        else { child = (Node)children; }
        return child;
    }

    /**
     * Returns the new child's position. A single child is promoted to a two-element Vector on the
     * second add.
     */
    private int addChild(Node p) {
        if (children == null) {
            // first (and only) child
            children = p;
            return 0;
        } else if (children instanceof Vector) {
            Vector v = (Vector)children;
            v.add(p);
            return v.size() - 1;
        } else {
            // we already have a single child adding another means we
            // should promote the single child to a vector
            Vector v = new Vector(2);
            v.add(children);
            v.add(p);
            children = v;
            return 1;
        }
    }
    
    /**
     * Removes a child from this node in the dominator tree.
     */
    private void removeChild(Node p) {
        if (children == null) {
            // Removing a child that is not present is a broken flowgraph, not a no-op.
            throw new InvalidFlowgraph(this + ".removeChild(" + p + "): childless node");
        } else if (children instanceof Vector) {
            // A Vector is kept even when it shrinks to one or no elements; every accessor handles
            // that.
            if (!((Vector)children).removeElement(p)) {
                throw new InvalidFlowgraph(this + ".removeChild(" + p + "): not in vector"); }
        } else {
            if (children == p) {
                children = null;
            }
            else {
            	throw new InvalidFlowgraph(this + ".removeChild(" + p + "): child = " + children);
            }
        }
    }

    /**
     * Delete this element from the flow graph.
     */
    public void delete() {
        // Deleting twice is a no-op, so cascades from removePred may reach the same node again.
        if (wasDeleted()) return;
        flowgraph.delete(this);
        index = DELETED;
        // The dominator must be non-null, so the root cannot be deleted this way.
        dominator.removeChild(this);
        // make sure that all nodes that used to be dominated by
        // us, are now dominated by our dominator.
        for (int i = 0, c = getChildCount(); i < c; i++) {
            Node n = getChild(i);
            dominator.addChild(n);
            n.dominator = dominator;
        }
    }
    
    /**
     * Print the dominator tree.
     */
    void printDominatorTree(int indent) {
	for (int i = 0; i < indent; i++) System.out.print("  ");
        System.out.println(this);
	for (int i = 0, c = getChildCount(); i < c; i++) getChild(i).printDominatorTree(indent + 1);
    }
        
    /**
     * Get an enumeration of this node's predecessors.
     */
    public final Enumeration enumeratePreds() {
        if (preds == null) return EmptyEnumeration.ENUMERATION;
        else if (preds instanceof Vector) {
            return ((Vector)preds).elements(); }
        else { return new SingleEnumeration(preds); }
    }

    /**
     * Get the number of predecessors to this node.
     */
    public final int getPredCount() {
        if (preds == null) return 0;
        else if (preds instanceof Vector) {
            return ((Vector)preds).size(); }
        else return 1;
    }
    
    /**
     * Get a predecessor to this node.
     * @param prec 
     *   Index of predecessor to this node.
     * @return
     *   The predecessor.
     * @throws
     *   InvalidFlowgraph if the node has no predecessors.
     */
    public final Node getPred(int prec) {
        // With a single predecessor the index is ignored.
        if (preds == null) {
            throw new InvalidFlowgraph("no predecessors for " + this); }
        if (preds instanceof Vector) {
            return (Node)((Vector)preds).get(prec); }
        else return (Node)preds;
    }

    /**
     * Append an entry to the list of predecessors.
     * @return
     *   The index of the new predecessor.
     */
    protected int addPred(Node p) {
	// Same compact layout as children. The returned position is what callers store in
	// succPredIndex.
	if (preds == null) {
	    preds = p;
	    return 0; }
	else if (preds instanceof Vector) {
	    Vector v = (Vector)preds;
	    v.add(p);
	    return v.size() - 1; }
	else {
	    Vector v = new Vector(2);
	    v.add(preds);
	    v.add(p);
	    preds = v;
	    return 1; }
    }
    
    /**
     * Removes the predecessor with <code>index</code> within this
     * node's pred array.  If it is the only predecessor, the node is
     * disconnected from its successors and deleted.
     */
    public void removePred(int predIndex) {
        // No-op on a deleted node, which a cascade of removals can reach more than once.
        if (wasDeleted()) return;
        int pc = getPredCount();
        if (pc == 0) {
            throw new InvalidFlowgraph(this + ": no predecessors"); }
        if (pc == 1) {
	    // We are just removing the only predecessor.  That means
	    // we have to disconnect from all our successors.
	    assert_(predIndex == 0);
	    // The loop stops early if the cascade below deletes this node itself, for example through
	    // a cycle back to it.
	    for (int i = 0, c = getSuccCount(); i < c && !wasDeleted(); i++) {
                Node succ = getSucc(i);
                if (succ != null) {
                    // Exit nodes stay in the list of successors.
                    if (!(succ instanceof ExitNode)) setSucc(i, null);
                    // Each successor drops this edge by its stored position. A successor that
                    // loses its last predecessor is deleted in turn.
                    succ.removePred(succPredIndex[i]); }}
            preds = null;
            delete();
	    return; }
        assert_(predIndex < pc);
        // We have two predecessors or more, so fix stored
        // pred index for remaining predecessors:
        for (int i = predIndex + 1; i < pc; i++) {
            Node pred = getPred(i);
            // getSuccIndex returns the first successor slot that holds this node.
            int succIndex = pred.getSuccIndex((Node)this);
            assert_(pred.succPredIndex[succIndex] == i);
            // removeElementAt shifts later entries down by one, so each later predecessor's stored
            // position drops by one. Removing 0 from [A, B, C] turns B's 1 into 0 and C's 2 into
            // 1.
            pred.succPredIndex[succIndex] = i - 1; }
	// Remove the predecessor.
        if (preds instanceof Vector) {
            Vector v = (Vector)preds;
            v.removeElementAt(predIndex); }
        else {
            assert_(pc == 1);
            preds = null; }
    }

    int getSuccIndex(Node succNode) {
        int ns = getSuccCount();
        for (int i = 0; i < ns; i++) {
            if (getSucc(i) == succNode) return i; }
        // A missing edge means the graph is broken, so this throws an Error.
        throw new Error("can't find successor " + succNode);
    }

    /**
     * Recursively initialize the predecessor data in this node and
     * all its successors.
     */
    static void initializePredecessors(Node p) {
        while (true) {
            // succPredIndex doubles as the visited mark. It is allocated before any successor is
            // visited, so cycles terminate.
            if (p.succPredIndex != null) return;
            int sc = p.getSuccCount();
            p.succPredIndex = new int[sc];
            if (sc == 0) return;
            // Successors 1 and up are handled by recursion. Successor 0 is followed by the loop,
            // so long chains through successor 0 do not deepen the stack.
            for (int i = 1; i < sc; i++) {
                Node succ = p.getSucc(i);
                p.succPredIndex[i] = succ.addPred(p);
                initializePredecessors(succ); }
            Node succ = p.getSucc(0);
            // The edge to successor 0 is added only after the other successors' subtrees, which
            // fixes its position among that successor's predecessors.
            p.succPredIndex[0] = succ.addPred(p);
            p = succ; }
    }
   
   /**
   * Change a node's predecessor pointer. This is used when we
   * replace a node with another. It's up to the caller to make
   * sure that the number of predecessor links remains the same.
   * <p>
   * @param arg
   *   The predecessor to set
   */
   protected void setPred(int prec, Node arg) {
        // A deleted node ignores predecessor updates. With a single predecessor only index 0 is
        // valid.
        if (wasDeleted()) return;
        assert_(prec < getPredCount());
        if (preds instanceof Vector) ((Vector)preds).set(prec, arg);
        else { assert_(prec == 0); preds = arg; }
    }
    
   /**
    * Get an enumeration of this node's successors.
    */
    public Enumeration enumerateSuccs() {
	return new SuccEnumeration(this);
    }

    /**
     * Print the node.
     * <p>
     * @param stream
     *   The object to print into.
     */
    public void printTo(PrintWriter stream) {
        Flowgraph f = getFlowgraph();
        stream.print(this);
        // "*" marks blocks that cannot be merged with a successor.
        if (!isMergable() && this instanceof Block)
            stream.print("*");
	stream.print(":");
        boolean isComment = false;
        // A weight of -1 means not yet computed, so it is not printed.
        if (f.printWeights && weight >= 0) {
            // The first annotation opens a "\t// " comment and later ones follow "; ", as in
            // "B1:\t// weight: 2; dominator: B0".
            isComment = printLeader(stream, isComment);
            stream.print("weight: " + weight); }
        if (f.printDominators && dominator != null) {
            isComment = printLeader(stream, isComment);
            stream.print("dominator: " + dominator); }
        if (f.printPredecessors && getPredCount() > 0) {
            isComment = printLeader(stream, isComment);
            stream.print("predecessors: ");
            printEnumeration(stream, enumeratePreds()); }
        if (f.printChildren && getChildCount() > 0) {
            isComment = printLeader(stream, isComment);
            stream.print("dominates: ");
            for (int i = 0; i < getChildCount(); i++) {
                if (i > 0) stream.print(", ");
                stream.print(getChild(i)); }}
        stream.println();
    }

    private static boolean printLeader(PrintWriter stream, boolean isComment) {
        if (isComment) stream.print("; ");
        else stream.print("\t// ");
        return true;
    }
    
    /**
     * Test if a node can be merged with one of its successors.
     */
    public abstract boolean isMergable();

    /**
     * Delete an op from this node.
     */
    public abstract void delete(Op op);

    /**
     * Print the dominance frontier of this node to the given stream.
     */
    public void printDominanceFrontier(PrintWriter stream, Flowgraph f) {
	boolean printed = false;
	// Scans every node of f and its predecessors to print one frontier.
	for (Enumeration e = f.enumerateNodes(); e.hasMoreElements();) {
	    Node y = (Node)e.nextElement();
	    // See if y is in our frontier.  It must have at least one
	    // immediate predecessor which we dominate and it must not
	    // be strictly dominated by us.
	    if (strictlyDominates(y)) continue;
	    for (Enumeration pe = y.enumeratePreds(); pe.hasMoreElements();) {
		Node p = (Node)pe.nextElement();
		if (dominates(p)) {
		    if (printed) stream.print(", ");
		    printed = true;
		    stream.print(y);
		    // Stops at the first dominated predecessor so each frontier node is printed once.
		    break; }}}
    }

    /**
     * Returns the node's name.
     */
    public String toString() { return getName(); }

    /**
     * Traverse this node's dominator subtree to compute the
     * dominance frontier.  First the unvisited children in the
     * dominator tree are traversed, then each successor is entered
     * into the frontier when <ul>
     *   <li> The edge to the successor is a join edge.
     *   <li> The successor has a level less than or equal to
     *        <code>rootLevel</code>.
     *   <li> The successor is not already in the frontier.
     * </ul>
     */
    void dominanceFrontierStep(int rootLevel, DominanceFrontierState state) {
	// Marks this node before descending so no child is traversed twice.
	state.visit(index);
	for (int i = 0, c = getChildCount(); i < c; i++) {
	    Node child = getChild(i);
            // Children are finished before this node's own successors are examined.
            if (!state.wasVisited(child))  {
                child.dominanceFrontierStep(rootLevel, state); }}
	for (int i = 0, c = getSuccCount(); i < c; i++) {
            Node succ = getSucc(i);
	    // An edge to a node this node immediately dominates is a tree edge and cannot put succ in
	    // the frontier.
	    if (!isJoinEdgeToSuccessor(succ)) continue;
            // A node already in the frontier is neither added nor offered to maybeInsertNodeInBank
            // again.
            if (state.getLevel(succ) <= rootLevel &&
		!state.frontierContains(succ)) {
		state.addToFrontier(succ);
                state.maybeInsertNodeInBank(succ); }}
    }

    /**
     * Tell whether this node is not the immediate dominator of
     * <code>succ</code>.
     */
    final boolean isJoinEdgeToSuccessor(Node succ) {
        return !immediatelyDominates(succ);
    }
    
    /**
     * Insert a phi-function for <code>v</code> into this node.
     */
    abstract void insertPhi(AssignableVariable v);
    
    /**
     * Set the phi sources of all successors, then rename variables in
     * the children of this node in the dominator tree.
     */
    void renameVariables() throws VerificationException {
        // For all of the successors of this block, mark any
        // phi functions with our predecessor index.
        for (int i = 0, c = getSuccCount(); i < c; i++) {
            // succPredIndex[i] tells the successor which of its predecessor slots, and so which
            // phi operand, this edge feeds.
            getSucc(i).setPhiSources(this, succPredIndex[i]); }
        // Successors' phi sources are set before recursing into dominator-tree children.
        for (int i = 0, c = getChildCount(); i < c; i++) {
            getChild(i).renameVariables(); }
    }
    
    /**
     * Set phi sources for the edge from predecessor <code>prec</code>.
     * <p>
     * In the default {@link Node} class, this is a no-op.
     *
     * @param prec
     *   The immediate predecessor node.
     * @param predIndex
     *   The index of <code>prec</code> among this node's
     *   predecessors.
     */
    void setPhiSources(Node prec, int predIndex) {}
    
    /**
     * -1 means not computed; printTo omits it.
     */
    protected int weight = -1;
    
    /**
     * Get the weight of this node.
     * @see #computeWeight
     */
    public int getWeight() { return weight; }
    
    /**
     * Compute the weight of this node.
     */
    abstract int computeWeight(int depth, int rootWeight);

    /**
     * Set initial value locations for values in this node.
     */
    protected abstract void initializeLocations(StorageAllocator alloc);

    /**
     * Test the status of a node in the flowgraph.
     * <p>
     * <ul>
     *  <li> The flowgraph index matches.
     *  <li> Predecessors/successors match.
     *  <li> There are no critical edges in early states.
     *  <li> Dominator tree children and immediate dominators match.
     * </ul>    
     * <p>
     * @throws InconsistentFlowgraph
     *   with the specific offending node.
     */
    public void checkConsistency() throws InconsistentFlowgraph {
	// The flowgraph's table entry at this node's index must be this node.
	if (flowgraph.getNode(index) != this) {
	    throw new InconsistentFlowgraph
		("node " + index + " is not " + this); }
        
        // Verify immediate successors
	if (getSuccCount() != succPredIndex.length) {
	    throw new InconsistentFlowgraph
		(this + ".getSuccCount() = " +
		 getSuccCount() + ", succPredIndex.length = " +
		 succPredIndex.length); }
	for (int i = 0; i < getSuccCount(); i++) {
	    Node succ = getSucc(i);
	    if (succ == null) {
		throw new InconsistentFlowgraph
		    (this, "null successor " + i); }
	    if (succ.getPred(succPredIndex[i]) != this) {
		throw new InconsistentFlowgraph
		    ("unmatched predecessor link in successor: " +
		     this + ": succ(" + i + ") = " + getSucc(i) +
		     ", succ(i).pred(" + succPredIndex[i] +
		     ") = " + getSucc(i).getPred(succPredIndex[i])); }
            // A critical edge runs from a node with several successors to one with several
            // predecessors. It is rejected only while the flowgraph state is below 2, and never
            // for an ExitNode target.
            if (getSuccCount() > 1 && succ.getPredCount() > 1 &&
                flowgraph.getState() < 2 &&
                !(succ instanceof ExitNode)) {
		throw new InconsistentFlowgraph
		    ("critical edge between " + this +
		     " and " + succ); }}
	
	// Verify immediate predecessors
        for (int pred_i = 0; pred_i < getPredCount(); pred_i++) {
            Node pred = getPred(pred_i);
            int predMatch = 0;
            int succMatch = 0;
            // Counting both sides, rather than testing presence, checks repeated edges, such as
            // both arms of a branch reaching one node.
            for (int k = 0; k < getPredCount(); k++) {
                if (getPred(k) == pred) predMatch++; }
            for (int k = 0; k < pred.getSuccCount(); k++) {
                if (pred.getSucc(k) == this) succMatch++; }
            if (predMatch != succMatch) {
                throw new InconsistentFlowgraph
                    (pred + " -> " + this + ": " +
                     predMatch + " predecessor links " +
                     succMatch + " successor links");
            }
        }
        
	// Verify dominator pointers point to reachable nodes.
	Node idom = getImmediateDominator();
	// A reachable node has an index of at least 0.
	if (idom != null && !idom.isReachable()) {
            throw new InconsistentFlowgraph
                ("immediateDominator(" + this + ") = " + idom + " is not reachable"); }
        
	// Verify that strictly dominated successors have this node as
	// immediate dominator.
	for (int i = 0; i < getSuccCount(); i++) {
	    Node succ = getSucc(i);
	    if (strictlyDominates(succ) && succ.getImmediateDominator() != this)
		throw new InconsistentFlowgraph
		    (this + " dominates successor " + succ +
		     " but the immediate dominator is " + succ.getImmediateDominator());
	}
	
	// Verify that dominator tree children are live and have this
	// node as immediate dominator.
	for (int i = 0; i < getChildCount(); i++) {
	    Node d = getChild(i);
            if (d.wasDeleted())
                throw new InconsistentFlowgraph
		(this, "dominator tree child " + i + " (" + d +
			") was deleted");
	    if (d.getImmediateDominator() != this)
		throw new InconsistentFlowgraph
		    (this, "dominator tree child " + i + " (" + d +
			") has immediate dominator " + d.getImmediateDominator()); }
    }

    /**
     * Verify that the flowgraph dominator information is correct.  A
     * node <em>a</em> dominates a node <em>b</em> if <em>a</em>
     * appears on every path from the root of the tree to
     * <em>b</em>.
     */
    public void checkDominatorConsistency() throws InconsistentFlowgraph {
	// Check whether this node is dominated by its immediate
	// dominator.
	Node idom = getImmediateDominator();
	// Only a local check: every predecessor must be dominated by idom under the index intervals.
	if (!reallyDominatedBy(idom))
	    throw new InconsistentFlowgraph
		(this, "dominator " + idom + " does not appear on all predecessor paths");
	
	// Every node on the dominator tree path to the root must
	// dominate this node.
	for (Node parent = this; parent != null; parent = parent.getImmediateDominator()) {
	    if (!parent.dominates(this))
		throw new InconsistentFlowgraph
		    (this, "dominator tree parent " + parent + " does not dominate"); }
	
	// Every node in this node's index range must reach this node
	// in the dominator tree through dominated nodes only.
	for (int pos = index + 1; pos < childIndexBounds; pos++) {
	    Node child = flowgraph.getNode(pos);
	    // Null table entries are skipped.
	    if (child != null) {
		for (Node parent = child; parent != this; parent = parent.getImmediateDominator()) {
		    // Reaching the root without meeting this node means child lies in the range but not in
		    // this subtree.
		    if (parent == null)
			throw new InconsistentFlowgraph
			    (this, "dominated node " + child +
			     " is not a descendent in the dominator tree");
		    if (!dominates(parent))
			throw new InconsistentFlowgraph
			    (this, "dominator path to " + child +
			     " contains non-dominated node " + parent); }}}
    }

    private boolean reallyDominatedBy(Node idom) {
	// A node counts as dominated by itself. With no predecessors the loop below returns true for
	// any idom.
	if (this == idom) return true;
	for (int i = 0, c = getPredCount(); i < c; i++) {
	    Node pred = getPred(i);
	    if (!idom.dominates(pred))
		// A predecessor is not dominated by the putative
		// dominator.
		return false; }
	return true;
    }

    /**
     * Get the number of successors to this node.
     */
    public abstract int getSuccCount();
    
    /**
     * Get a successor to this node.
     * @param prec 
     *   Index of successor to this node.
     * @return
     *   The successor.
     */
    public abstract Node getSucc(int prec);

    /**
     * Change a node's successor pointer.  This is used when we
     * replace a node with another.  It's up to the caller to make
     * sure that the number of predecessor links remains the same.
     * <p>
     * @param idx
     *   Index of successor to replace.
     * @param arg
     *   The new successor node.
     */
    public abstract void setSucc(int idx, Node arg);
}
