/*
 * Lays out the flowgraph's nodes in one linear order, kept as a next pointer per node index, in
 * two stages run from the constructor. First, every control edge between distinct nodes is
 * weighted by the sum of its endpoint weights, plus one for a back edge. Edges are then visited
 * heaviest first, and pred is joined to succ whenever pred ends its chain and succ starts a
 * different one; headIndex and tailIndex track each chain's root and tail. Second, the chains are
 * strung onto the chain rooted at node 0, each step taking the chain that receives the most edges
 * from nodes placed so far. The exit node, which no edge may join, goes last when its index is
 * above 0.
 */
package cysaren.ssakit;

import java.util.Random;

import cysaren.compiler.InternalCompilerError;
import cysaren.util.IntVector;

import java.util.Comparator;
import java.util.Arrays;

public final class BottomUpLinearization extends Linearization {

    /**
     * next[i] is the node laid out right after node i, or null at the end of a chain; it is filled
     * only by positionNodes.
     */
    private Node[] next;

    // ------------------------------------------------------------------------
    // Edge
    // ------------------------------------------------------------------------

    private final class Edge {

        Node pred;

        Node succ;

        /**
         * Sort key: endpoint weight sum, one higher for a back edge, clamped so it is never
         * negative.
         */
        int frequency;

        Edge(Node pred, Node succ) {
            this.pred = pred;
            this.succ = succ;

            // The frequency is the sum of the node weights.
            frequency = pred.getWeight() + succ.getWeight();

            // Favor back edges over forward edges.
            if (succ.dominates(pred))
                frequency++;

            // A weight sum that overflows int, or the back-edge increment applied to
            // Integer.MAX_VALUE, goes negative; clamping keeps such an edge among the heaviest
            // instead of the lightest.
            if (frequency < 0)
                frequency = Integer.MAX_VALUE;
        }


        int getFrequency() {
            return frequency;
        }
    }


    // ------------------------------------------------------------------------
    // Linearization
    // ------------------------------------------------------------------------

    public BottomUpLinearization(Flowgraph flowgraph) {
        super(flowgraph);
        flowgraph.beginTimer("linearization");
        try {
            // The finally block ends the timer even when layout throws.
            positionNodes();
        } finally {
            flowgraph.endTimer("linearization");
        }
    }


    // ------------------------------------------------------------------------
    // accessing nodes and successors
    // ------------------------------------------------------------------------

    private Node getNode(int index) {
        return flowgraph.getNode(index);
    }


    public Node getNext(Node node) {
        // Null when the node is last in the final order.
        return next[node.getIndex()];
    }


    /**
     * Finds the root of the chain starting at index, shortening the
     * chain along the way.
     */
    private int compressPath(int[] seq, int index) {
        // A root is an index mapped to itself; the answer is the root of index's chain.
        int parent = seq[index];
        if (index == parent)
            return index;
        while (true) {
            int ancestor = seq[parent];
            if (parent == ancestor)
                return parent;
            // Each visited entry is pointed at its grandparent, so later lookups are shorter: with
            // seq 3→2→1→0→0, a call from 3 sets seq[3]=1 and seq[2]=0, then returns 0.
            seq[index] = ancestor;
            index = parent;
            parent = ancestor;
        }
    }


    private void positionNodes() {
        int nodeCount = flowgraph.getNodeCount();
        next = new Node[nodeCount];

        int exitIndex = flowgraph.getExitNode().getIndex();

        // headIndex[i] leads toward the first node of i's chain; a chain's first node maps to
        // itself and no other node ever does.
        int[] headIndex = new int[nodeCount];
        // tailIndex[root] is the chain's last node; tailIndex[i]==i for a node exactly while it
        // has no next.
        int[] tailIndex = new int[nodeCount];

        IntVector heads = new IntVector(next.length);

        for (int i = 0, n = nodeCount; i < n; i++) {
            heads.add(i);
            headIndex[i] = i;
            tailIndex[i] = i;
        }

        Edge[] edges = sortEdges();

        flowgraph.beginTimer("building runs");
        try {
            // Edges are sorted lightest first, so walking backwards takes the heaviest first.
            for (int i = edges.length - 1; i >= 0; i--) {
                Edge edge = edges[i];
                int predIndex = edge.pred.getIndex();
                int succIndex = edge.succ.getIndex();

                int predHead = compressPath(headIndex, predIndex);
                // Joins only a chain end to a chain start in another chain, so chains stay simple
                // paths with no cycles; the exit node is never given a predecessor here.
                if (tailIndex[predIndex] == predIndex
                        && headIndex[succIndex] == succIndex
                        && predHead != compressPath(headIndex, succIndex)
                        && succIndex != exitIndex) {
                    next[predIndex] = getNode(succIndex);

                    int succTail = tailIndex[succIndex];
                    // Pointing succ and succTail straight at predHead keeps later compressPath
                    // walks short, and succ stops counting as a chain start.
                    headIndex[succIndex] = predHead;
                    headIndex[succTail] = predHead;
                    // The root records the new tail, and pred's tailIndex no longer equals pred,
                    // so pred cannot gain a second next.
                    tailIndex[predHead] = succTail;
                    tailIndex[predIndex] = succTail;
                }
            }
        } finally {
            flowgraph.endTimer("building runs");
        }

        flowgraph.beginTimer("coalescing runs");
        try {
            int runcount = 0;
            // Counts one run per chain root among existing nodes, leaving out the exit node.
            for (int i = 0, n = headIndex.length; i < n; i++)
                if (getNode(i) != null && i != exitIndex
                        && compressPath(headIndex, i) == i)
                    runcount++;
            int[] runs = new int[runcount];
            // The first pass has compressed every path, so a plain headIndex[i]==i test finds the
            // same roots in ascending order, putting a root at node 0 in runs[0].
            for (int i = 0, j = 0, n = headIndex.length; i < n; i++)
                if (getNode(i) != null && i != exitIndex
                        && headIndex[i] == i)
                    runs[j++] = i;

            // count[h] is the number of edges from nodes already strung onto chain 0 into the
            // chain rooted at h.
            int[] count = new int[headIndex.length];
            // Each pass first adds the successor edges of the run appended last (chain 0 itself on
            // the first pass), so counts grow incrementally.
            for (int run = 0; runcount > 1; ) {
                // Bring counts up-to-date
                for (Node node = getNode(run); node != null; node = getNext(node))
                    for (int j = 0, m = node.getSuccCount(); j < m; j++) {
                        int succ = node.getSucc(j).getIndex();
                        int succHead = compressPath(headIndex, succ);
                        // Chains already appended have their root remapped to 0, so edges into
                        // them stop counting.
                        if (succHead != 0)
                            count[succHead]++;
                    }

                // Find largest successor
                int maxIndex = 1;
                // The search starts at 1 because runs[0] is chain 0 itself; on a tie the earliest
                // slot wins.
                int max = count[runs[maxIndex]];
                for (int r = 2; r < runcount; r++) {
                    if (count[runs[r]] > max) {
                        maxIndex = r;
                        max = count[runs[r]];
                    }
                }

                // Append it
                run = runs[maxIndex];
                runcount--;
                // Overwrites the chosen slot with the last live one, dropping it from the unplaced
                // runs in constant time.
                runs[maxIndex] = runs[runcount];

                // Links the current tail of chain 0 to the chosen run's head; remapping the run's
                // root to 0 puts all its nodes in chain 0.
                next[tailIndex[0]] = getNode(run);
                int runTail = tailIndex[run];
                headIndex[run] = 0;
                tailIndex[0] = runTail;
            }

            // Tack exit on end
            if (exitIndex > 0)
                next[tailIndex[0]] = flowgraph.getExitNode();
        } finally {
            flowgraph.endTimer("coalescing runs");
        }
    }


    // ------------------------------------------------------------------------
    // -- Collecting and Weighting edges
    // ------------------------------------------------------------------------

    private int countEdges() {
        // Counts each node's predecessors other than itself, as a cross-check for collectEdges.
        int count = 0;
        for (int i = 0, n = flowgraph.getNodeCount(); i < n; i++) {
            Node node = getNode(i);
            if (node == null)
                continue;
            for (int j = 0, m = node.getPredCount(); j < m; j++)
                if (node.getPred(j) != node)
                    count++;
        }

        flowgraph.recordCount(count, "control edge");
        return count;
    }


    private Edge[] collectEdges() {
        flowgraph.beginTimer("collecting edges");
        try {
            // Walking the successor lists must give the same count as the predecessor lists;
            // exit-node successors and self-loops are left out.
            Edge[] edges = new Edge[countEdges()];

            int count = 0;
            for (int i = 0, n = flowgraph.getNodeCount(); i < n; i++) {
                Node node = getNode(i);
                if (node == null || node instanceof ExitNode)
                    continue;
                for (int j = 0, m = node.getSuccCount(); j < m; j++) {
                    Node succ = node.getSucc(j);
                    if (node != succ)
                        edges[count++] = new Edge(node, succ);
                }
            }
            // A mismatch means pred and succ lists disagree, and the error stops layout before any
            // edge is used.
            if (count != edges.length)
                throw new InternalCompilerError("expected " + edges.length +
                        " edges, found " +
                        count);
            return edges;
        } finally {
            flowgraph.endTimer("collecting edges");
        }
    }


    private Edge[] sortEdges() {
        Edge[] edges = collectEdges();
        flowgraph.beginTimer("sorting edges");
        try {
            // Arrays.sort on objects is stable, so edges of equal frequency keep collection order,
            // and the backward walk takes the later-collected one first.
            Arrays.sort(edges, compareEdges);
        } finally {
            flowgraph.endTimer("sorting edges");
        }

        return edges;
    }


    /**
     * Randomly permute the elements of array.
     *
     *
     * @param   array array to randomize
     */
    private void randmizeArray(Object[] array) {
        flowgraph.beginTimer("randomizing");
        Random r = new Random();
        int len = array.length;
        for (int i = 0; i < len; i++) {
            // nextInt() % len can be negative; adding len maps it into [0, len).
            int n = r.nextInt() % len;
            if (n < 0)
                n += len;

            // swap array[n] and array[i]
            Object t = array[i];
            array[i] = array[n];
            array[n] = t;
        }
        flowgraph.endTimer("randomizing");
    }


    // ------------------------------------------------------------------------
    // -- Comparing edges
    // ------------------------------------------------------------------------

    /**
     * Constant expression that compares edges.
     *
     * @return a positive, negative, or zero value if the first argument is greater than, less than, or equal to the second
     */
    private static final Comparator compareEdges = new Comparator() {
            public int compare(Object object1, Object object2) {
                int freq1 = ((Edge)object1).getFrequency();
                int freq2 = ((Edge)object2).getFrequency();
                // Orders edges by ascending frequency.
                return ((freq1 < freq2) ? -1 : ((freq1 > freq2) ? 1 : 0));
            }
    };


    // ------------------------------------------------------------------------
    // Auxiliary methods
    // ------------------------------------------------------------------------

    private int edgeCount(Node c1, Node c2) {
        int count = 0;
        // Counts the node pairs, one from each chain following next, where the first branches to
        // the second.
        for (Node n1 = c1; n1 != null; n1 = next[n1.getIndex()])
            for (Node n2 = c2; n2 != null; n2 = next[n2.getIndex()])
                if (isBranch(n1, n2))
                    count++;

        return count;
    }


    private boolean isBranch(Node pred, Node succ) {
        for (int i = 0, n = pred.getSuccCount(); i < n; i++)
            if (pred.getSucc(i) == succ)
                return true;
        return false;
    }


    private int branchFrequency(Node pred, Node succ) {
        // Same overflow clamp as the Edge constructor, without the back-edge bonus.
        int n = pred.getWeight() + succ.getWeight();
        return (n < 0) ? Integer.MAX_VALUE : n;
    }


    private int concat(int x, int y, int[] tail) {
        // Appends chain y after chain x and returns x, whose tail entry now holds y's tail.
        next[tail[x]] = getNode(y);
        tail[x] = tail[y];
        return x;
    }


    private String nodesToString(int nodes) {
        String s = "[";
        for (Node n = getNode(nodes); n != null; n = next[n.getIndex()]) {
            // A comma goes before every node except the chain's first.
            if (n.getIndex() != nodes)
                s = s + ", ";
            s = s + n;
        }
        return s + "]";
    }
}
