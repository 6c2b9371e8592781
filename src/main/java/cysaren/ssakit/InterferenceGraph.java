package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.util.IntVector;
import cysaren.util.TriangularBitSet;
import cysaren.util.Vector;

/**
 * Interference graph of the live ranges in an allocation pool, built from
 * liveness information computed over a flowgraph.
 */
public final class InterferenceGraph extends CompilerObject {
    // Fields used after construction of the graph:
    private Flowgraph       flowgraph;
    private AllocationPool  pool;
    private TriangularBitSet adjacencyMatrix;
    private IntVector[]     adjacencyLists;
    
    // Fields used only during construction of the graph:
    private LocationSet[] kills;
    private LocationSet[] inLive;
    private LocationSet[] outLive;
    private LocationSet[] newLiveOut;
    
    /**
     * Builds the whole graph eagerly. The finally block closes the timer even when liveness
     * computation throws.
     */
    public InterferenceGraph(Flowgraph flowgraph, AllocationPool pool) {
        flowgraph.startTimer("computing interference");
        try {
            this.flowgraph = flowgraph;
            this.pool = pool;
            
            int locCount = pool.getSize();
            adjacencyMatrix = new TriangularBitSet(locCount);
            adjacencyLists = new IntVector[locCount];
            for (int i = 0; i < locCount; ++i) {
                adjacencyLists[i] = new IntVector(locCount);
            }
            
            compute();
        } finally {
            flowgraph.endTimer("computing interference");
        }
    }
    
    private void addEdge(LiveRange u, LiveRange v) {
        addEdge(pool.getIndex(u), pool.getIndex(v));
    }
    
    /**
     * The triangular matrix holds one bit per unordered pair, and it is checked first so that each
     * edge enters both adjacency lists only once. Self-edges are rejected.
     */
    private void addEdge(int m, int n) {
        CompilerObject.assert_(m != n);
        if (!adjacencyMatrix.get(m, n)) {
            adjacencyMatrix.set(m, n);
            adjacencyLists[m].add(n);
            adjacencyLists[n].add(m);
        }
    }
    
    public boolean containsEdge(LiveRange u, LiveRange v) {
        return adjacencyMatrix.get(pool.getIndex(u), pool.getIndex(v));
    }
    
    /**
     * Precondition: u and v must not interfere. Otherwise v's list contains ui, and addEdge(ui,
     * ui) fails its assertion.
     */
    public void coalesce(LiveRange u, LiveRange v) {
        // Indices are read before pool.coalesce is called.
        int ui = pool.getIndex(u);
        int vi = pool.getIndex(v);
        
        pool.coalesce(u, v);
        
        // Every neighbour of v becomes a neighbour of u. v's own list and matrix bits are left as
        // they are.
        IntVector va = adjacencyLists[vi];
        int n = va.size();
        for (int i = 0; i < n; ++i) {
            addEdge(ui, va.get(i));
        }
    }
    
    /**
     * The first pass runs a depth-first walk that may see incomplete successor sets on cycles. The
     * worklist pass then pushes the missing liveness back until no node's live-out set grows.
     */
    private void compute() {
        int nodeCount = flowgraph.getNodeCount();
        
        // Create kill and liveness sets for each node:               
        kills      = new LocationSet[nodeCount];
        inLive     = new LocationSet[nodeCount];
        outLive    = new LocationSet[nodeCount];
        newLiveOut = new LocationSet[nodeCount];
        
        flowgraph.startTimer("computing initial liveness");
        try {
            // Compute initial liveness and potential interferences:
            computeInitialLiveness(flowgraph.getEntryNode());
        } finally {
            flowgraph.endTimer("computing initial liveness");
        }
        
        flowgraph.startTimer("updating liveness");
        try {
            // If any nodes were added to worklist while computing initial liveness,
            // update them to propagate back to any predecessors:
            while (!worklist.isEmpty()) {
                // Pops from the end, so the order is LIFO and no elements shift.
                int n = worklist.size() - 1;
                Node node = (Node) worklist.get(n);
                worklist.removeElementAt(n);
                
                int index = node.getIndex();
                LocationSet out = newLiveOut[index];
                CompilerObject.assert_(out != null);
                // Cleared before updating, so a later addToLiveOut for this node re-enqueues it
                // with a fresh set instead of merging into one already taken.
                newLiveOut[index] = null;
                
                updateLiveness(node, out);
            }
        } finally {
            flowgraph.endTimer("updating liveness");
        }
        
        // Release the sets used only during construction:
        kills = null;
        inLive = null;
        outLive = null;
        newLiveOut = null;
    }
    
    /**
     * Each node gets at most one set per array; a second request fails the assertion.
     */
    private LocationSet makeLocationSet(LocationSet[] sets, Node node) {
        int index = node.getIndex();
        CompilerObject.assert_(sets[index] == null);
        
        LocationSet set = new LocationSet(pool);
        sets[index] = set;
        return set;
    }
    
    private Vector worklist = new Vector();
    private Vector[] hiddenPreds;
    
    /**
     * A node is queued at most once while it has a pending set; later additions are unioned into
     * that set. The copy keeps the caller's set from changing when the pending set is later
     * mutated.
     */
    private void addToLiveOut(Node node, LocationSet newOut) {
        int index = node.getIndex();
        LocationSet set = newLiveOut[index];
        if (set == null) {
            set = newOut.copy();
            newLiveOut[index] = set;
            worklist.add(node);
        } else {
            set.union(newOut);
        }
    }
    
    /**
     * A non-null in set marks a node as visited. On a cycle the returned set may still be
     * incomplete, because the node is still being computed further up the recursion.
     */
    private LocationSet computeInitialLiveness(Node node) {
        if (!node.isReachable()) {
            throw new InternalCompilerError(node + " is unreachable");
        }
        
        // If already processed, return previously computed set:
        if (inLive[node.getIndex()] != null) return inLive[node.getIndex()];
        
        LocationSet in = makeLocationSet(inLive, node);
        LocationSet out = makeLocationSet(outLive, node);
        
        // Compute liveness from successors:
        int n = node.getSuccCount();
        for (int i = 0; i < n; ++i) {
            Node succ = node.getSucc(i);
            out.union(computeInitialLiveness(succ));
            
            // Add any successor's phi args associated with this edge:
            Op op = succ.getFirstOp();
            while (op instanceof Phi) {
                // A phi source for this edge is live out of this node, not live into the
                // successor. succPredIndex[i] picks the source matching this node's position among
                // the successor's predecessors.
                Location loc = op.getSource(node.succPredIndex[i]).getLocation();
                if (pool.contains(loc)) out.add((LiveRange) loc);
                op = op.getNext();
            }
        }
        
        // Pick up hidden successors if applicable:
        if (node instanceof Block) {
            BranchOp branch = ((Block) node).getBranch();
            // Iterate downward because unreachable successors may be removed:
            for (int i = branch.getHiddenSuccCount()-1; i >= 0; --i) {
                Node succ = branch.getHiddenSucc(i);
                if (succ.isReachable()) {
                    out.union(computeInitialLiveness(succ));
                    addHiddenPred(succ, node);
                    
                    // Add the sources of the successor's leading single-source ForwardReference ops:
                    Op op = succ.getFirstOp();
                    while (op instanceof ForwardReference && op.getSourceCount() == 1) {
                        Location loc = op.getSource(0).getLocation();
                        if (pool.contains(loc)) out.add((LiveRange) loc);
                        op = op.getNext();
                    }
                } else {
                    // Removal shifts later entries down, so removal only stays correct while
                    // walking downward.
                    branch.removeHiddenSucc(i);
                }
            }
        }
        
        // Initialize kill set:
        LocationSet kill = makeLocationSet(kills, node);
        
        // Conservatively assume unresolvable ForwardReference args will survive until
        // point of resolution:
        LocationSet forward = new LocationSet(pool);
        
        // Probe liveness and kill points within block itself:
        in.union(out);
        if (node instanceof Block) {
            Block block = (Block) node;
            // Walks backward from the branch, which is the block's last op. Results are removed
            // before sources are added, so a value that is both read and written by one op stays
            // live above it.
            Op op = block.getBranch();
            
            while (op != null) {
                // Remove definitions from live set:
                int n1 = op.getResultCount();
                for (int i = 0; i < n1; ++i) {
                    Location loc = op.getResult(i).getLocation();                
                    addResult(loc, in, kill, forward);
                }
                
                // Add arguments to live set:
                LocationSet uses = op instanceof ForwardReference ? forward : in;
                int n2 = (op instanceof Phi) ? 0 : op.getSourceCount();
                for (int i = 0; i < n2; ++i) {
                    Location loc = op.getSource(i).getLocation();
                    if (pool.contains(loc)) uses.add((LiveRange) loc);
                }
                
                // Move to previous op:
                op = op.getPrev();
            }
        } else if (node instanceof EntryNode) {
            EntryNode entry = (EntryNode) node;
            int n1 = entry.getResultCount();
            for (int i = 0; i < n1; ++i) {
                Location loc = entry.getResult(i).getLocation();
                addResult(loc, in, kill, forward);
            }
        }
        
        // Add the live-in set to the out sets of each already visited predecessor:
        int n1 = node.getPredCount();
        for (int i = 0; i < n1; ++i) {
            Node pred = node.getPred(i);
            // A non-null kill set means the predecessor finished its first pass, possibly with
            // this node's in set still incomplete, so it must be queued for an update.
            if (kills[pred.getIndex()] != null) addToLiveOut(pred, in);
        }
        
        // Pick up hidden predecessors if applicable:
        int n2 = getHiddenPredCount(node);
        for (int i = 0; i < n2; ++i) {
            Node pred = getHiddenPred(node, i);
            if (kills[pred.getIndex()] != null) addToLiveOut(pred, in);
        }
        
        return in;
    }
    
    /**
     * Only live ranges of this pool are tracked. The definition is removed from in before edges
     * are added, so it gets no edge to itself. forward never loses members, so it needs the
     * explicit self check.
     */
    private void addResult(Location def, LocationSet in, LocationSet kill, LocationSet forward) {
        if (pool.contains(def)) {
            LiveRange proxy = (LiveRange) def;
            
            // Add this variable to kill set (for later use in windup phase):
            kill.add(proxy);
            
            // Remove the variable from the current liveness set:
            in.remove(proxy);
            
            // Mark the variable as interfering with any variables live now:
            for (LiveRange loc = in.first(); loc != null; loc = in.next(loc)) {
                addEdge(proxy, loc);
            }
            
            // Mark the variable as interfering with any variables live at future
            // ForwardReference(s):
            for (LiveRange loc = forward.first(); loc != null; loc = forward.next(loc)) {
                // Exclude variable tied together by ForwardReference op:
                if (proxy != loc) addEdge(proxy, loc);
            }
        }
    }
        
    /**
     * Consumes newOut, which is modified in place. It is first reduced to the variables not yet
     * live out. Those interfere with every definition in the block, and only the ones this block
     * does not define move on to its predecessors.
     */
    private void updateLiveness(Node node, LocationSet newOut) {
        int index = node.getIndex();
        
        // Fetch existing in and out entries:
        LocationSet in = inLive[index];
        LocationSet out = outLive[index];
        LocationSet kill = kills[index];
        if (out == null) {
            throw new InternalCompilerError("updateLiveness(" + node + "): " +
                    "out set is null, " +
                    "in = " + in + ", " +
                    "kill = " + kill);
        }        
        
        // Determine which variables live on input are newly live on output:
        newOut.subtract(out);
        if (newOut.isEmpty()) return;
        
        // Extend the interference live range on this node, and mark any new
        // interference edges:
        out.union(newOut);
        addEdges(kill, newOut);
        
        // Determine which variables live on output are newly live on input:
        newOut.subtract(kill);
        if (newOut.isEmpty()) return;
        
        // Propagate changes backwards through the graph:
        in.union(newOut);
        
        // Update live on output for all predecessors:
        int n = node.getPredCount();
        for (int i = 0; i < n; ++i) addToLiveOut(node.getPred(i), newOut);
        
        n = getHiddenPredCount(node);
        for (int i = 0; i < n; ++i) addToLiveOut(getHiddenPred(node, i), newOut);
    }
    
    private void addEdges(LocationSet s, LocationSet t) {
        // For each variable in set s...
        for (LiveRange u = s.first(); u != null; u = s.next(u)) {
            // Mark interference edge with each variable in set t:
            for (LiveRange v = t.first(); v != null; v = t.next(v)) {
                if (u != v) addEdge(u, v);
            }
        }
    }
    
    private void addHiddenPred(Node succ, Node pred) {
        // Allocated on first use; until then every node reports a count of zero.
        if (hiddenPreds == null) hiddenPreds = new Vector[flowgraph.getNodeCount()];
        
        int succIndex = succ.getIndex();
        if (hiddenPreds[succIndex] == null) hiddenPreds[succIndex] = new Vector(1);
        
        hiddenPreds[succIndex].add(pred);
    }
    
    private int getHiddenPredCount(Node node) {
        if (hiddenPreds == null) return 0;
        
        Vector v = hiddenPreds[node.getIndex()];
        return (v == null) ? 0 : v.size();
    }
    
    private Node getHiddenPred(Node node, int n) {
        return (Node) hiddenPreds[node.getIndex()].get(n);
    }
    
    public void printTo(PrintWriter stream) {
        stream.println(pool.getName() + " interference graph");
        printAdjacencyMatrix(stream);
    }
    
    public void printAdjacencyMatrix(PrintWriter stream) {
        int size = adjacencyMatrix.getSize();
        for (int i = 0; i < size; ++i) {
            LiveRange iloc = pool.get(i);
            // Indices with no live range in the pool are skipped.
            if (iloc == null) continue;
            
            stream.print("  " + iloc + ": { ");
            boolean first = true;
            for (int j = 0; j < size; ++j) {
                // Skip trivial and duplicate edges:
                LiveRange jloc = pool.get(j);
                if (jloc == null || i == j || !adjacencyMatrix.get(i, j)) continue;
                
                if (first) first = false; else stream.print(", ");
                stream.print(pool.get(j));
            }
            stream.println(" }");
        }
    }
}
