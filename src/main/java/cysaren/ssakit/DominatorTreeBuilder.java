/*
 * Builds the dominator tree in stages. A depth-first walk numbers the nodes reachable from the
 * entry, splitting critical edges as it goes, and a second walk records the nodes and their
 * depth-first parents in arrays indexed by that number. Semidominators and immediate dominators
 * are then computed in reverse number order over a path-compressed forest. Finally, each node
 * except the entry gets its immediate dominator, and unreachable hidden successors are dropped.
 */
package cysaren.ssakit;

import cysaren.compiler.AssertionFailure;
import cysaren.util.Stack;

/** Computes the dominator tree for a Flowgraph using the
 * Lengauer-Tarjan dominator algorithm.
 */
final class DominatorTreeBuilder
{
    /** Prepares the Flowgraph for analysis by the dominance frontier algorithm.
     * The following steps are performed:
     * <UL>
     * <LI>all predecessor lists are initialized
     * <LI>the reachable nodes are numbered in depth-first order
     * <LI>all critical edges are removed by inserting empty blocks
     * <LI>immediate dominators are assigned
     * </UL>
     */
    DominatorTreeBuilder(Flowgraph flowgraph)
    {
        // The field is set before buildTree, which records the critical edge count through it.
        this.flowgraph = flowgraph;
        buildTree(flowgraph.getEntryNode());

        // Drop hidden successors that are not reachable.
        removeUnreachableNodes();
    }

    private Flowgraph flowgraph;

    /**
     * Marks an unnumbered node and an unset array entry; assignDepthFirstIndex numbers only nodes
     * whose index is still NONE.
     */
    private static final int NONE = -1;

    private Node[] nodes;
    private Node[] parent;
    private int[] idom;
    private int[] semi;
    private int[] pathMinimum;
    private int[] samedom;
    private int[] ancestor;
    private Stack[] remaining;
    private int criticalEdges;

    private void buildTree(EntryNode entry)
    {
        Node.initializePredecessors(entry);
        buildDepthFirstTree(entry);
        flowgraph.recordCount(criticalEdges, "critical edge");

        int n = nodes.length;

        idom = new int[n];
        semi = new int[n];
        samedom = new int[n];
        ancestor = new int[n];
        pathMinimum = new int[n];
        remaining = new Stack[n];

        for (int i = 0; i < n; ++i)
        {
            idom[i] = NONE;
            semi[i] = NONE;
            samedom[i] = NONE;
            ancestor[i] = NONE;
            pathMinimum[i] = NONE;
        }

        computeDominators();

        // The loop starts at 1 because index 0 is the entry, which has no immediate dominator.
        for (int i = 1; i < n; ++i)
        {
            nodes[i].setImmediateDominator(nodes[idom[i]]);
        }
    }

    private void computeDominators()
    {
        // Higher numbers are processed first, so every predecessor numbered above dfnum is already
        // linked into the forest and ancestorWithLowestSemi can follow it. A predecessor numbered
        // at or below dfnum is its own candidate.
        for (int dfnum = nodes.length-1; dfnum >= 1; --dfnum)
        {
            Node node = nodes[dfnum];
            int parentIndex = parent[dfnum].getIndex();
            int sdom = parentIndex;

            for (int i = 0, n = node.getPredCount(); i < n; ++i)
            {
                int predIndex = node.getPred(i).getIndex();
                int sprime;
                if (predIndex <= dfnum)
                    sprime = predIndex;
                else
                    sprime = semi[ancestorWithLowestSemi(predIndex)];
                if (sprime < sdom)
                    sdom = sprime;
            }

            semi[dfnum] = sdom;
            link(parentIndex, dfnum);

            // add the node to the bucket of its semidominator
            Stack stack = remaining[sdom];
            if (stack == null)
            {
                stack = new Stack();
                remaining[sdom] = stack;
            }
            stack.push(node);

            // process the nodes in the bucket of the parent
            stack = remaining[parentIndex];
            // Each node in the parent's bucket has the parent as its semidominator. If the
            // lowest-semi node on its path shares that semidominator, the parent is its immediate
            // dominator; otherwise it copies that node's immediate dominator later.
            if (stack != null)
                while (!stack.empty())
                {
                    int semiChild = ((Node)stack.pop()).getIndex();
                    int ancestor = ancestorWithLowestSemi(semiChild);
                    if (semi[ancestor] == semi[semiChild])
                        idom[semiChild] = parentIndex;
                    else
                        samedom[semiChild] = ancestor;
                }
        }

        // Runs in increasing order so idom[samedom[i]] is already final: samedom[i] is a proper
        // forest ancestor of i, with a smaller number.
        for (int i = 1; i < nodes.length; ++i)
        {
            if (samedom[i] != NONE)
            {
                assert_(idom[i] == NONE);
                idom[i] = idom[samedom[i]];
            }
        }
    }

    void link(int parentIndex, int childIndex)
    {
        ancestor[childIndex] = parentIndex;
        pathMinimum[childIndex] = childIndex;
    }

    /**
     * Returns the node with the smallest semidominator on the forest path from nodeIndex up to,
     * but excluding, its tree root, and shortens the path as it goes. The node must already be
     * linked, because ancestor[NONE] is out of range.
     */
    int ancestorWithLowestSemi(int nodeIndex)
    {
        int a = ancestor[nodeIndex];
        if (ancestor[a] != NONE)
        {
            int b = ancestorWithLowestSemi(a);
            ancestor[nodeIndex] = ancestor[a];
            if (semi[b] < semi[pathMinimum[nodeIndex]])
                pathMinimum[nodeIndex] = b;
        }

        return pathMinimum[nodeIndex];
    }

    int getNodeCount()
    {
        return nodes.length;
    }

    private void buildDepthFirstTree(EntryNode entry)
    {
        int count = assignDepthFirstIndex(entry, 0);
        nodes = new Node[count];
        parent = new Node[count];
        gatherDepthFirstTree(null, entry);
    }

    /**
     * Numbers nodes in preorder and returns the next free number. The last successor is followed
     * by the loop instead of a recursive call, which keeps recursion shallower along chains.
     */
    private int assignDepthFirstIndex(Node node, int index)
    {
        while (node.getIndex() == NONE)
        {
            node.setIndex(index++);
            int succCount = node.getSuccCount();
            if (succCount == 0)
                break;

            for (int i = 0; i < succCount-1; ++i)
            {
                Node succ = getSuccSplitEdge(node, i);
                index = assignDepthFirstIndex(succ, index);
            }
            node = getSuccSplitEdge(node, succCount-1);
        }

        return index;
    }

    private Node getSuccSplitEdge(Node node, int succIndex)
    {
        Node succ = node.getSucc(succIndex);
        // An edge is critical when its source has several successors and its target has several
        // predecessors; edges into the exit node are left alone.
        return (node.getSuccCount() > 1 && succ.getPredCount() > 1
                && !(succ instanceof ExitNode)
                ? splitCriticalEdge(node, succ, succIndex)
                : succ);
    }

    /**
     * Places a new block holding only a Goto between pred and succ, named like B1_B3_edge for
     * nodes that print as B1 and B3. succPredIndex[i] is a node's slot in its i-th successor's
     * predecessor list, so the block takes pred's old slot in succ, and pred's entry becomes 0,
     * its slot in the new block.
     */
    private Node splitCriticalEdge(Node pred, Node succ, int succIndex)
    {
        int predIndex = pred.succPredIndex[succIndex];
        Flowgraph flowgraph = pred.getFlowgraph();

        Block block = flowgraph.newBlock(
            new StringBuffer(String.valueOf(pred)).append("_")
                .append(succ).append("_edge").toString());
        block.append(new Goto(succ));
        block.addPred(pred);

        succ.setPred(predIndex, block);
        block.succPredIndex = new int[1];
        block.succPredIndex[0] = predIndex;

        pred.setSucc(succIndex, block);
        pred.succPredIndex[succIndex] = 0;
        ++criticalEdges;
        return block;
    }

    /**
     * Follows successors in the same order as assignDepthFirstIndex, so the first node to reach
     * each index is its depth-first parent; the entry's parent stays null.
     */
    private void gatherDepthFirstTree(Node dfsParent, Node node)
    {
        int index = node.getIndex();
        if (nodes[index] == null)
        {
            nodes[index] = node;
            parent[index] = dfsParent;
    
            for (int i = 0, n = node.getSuccCount(); i < n; ++i)
                gatherDepthFirstTree(node, node.getSucc(i));
        }
    }

    private void removeUnreachableNodes()
    {
        for (int i = 0; i < nodes.length; ++i)
        {
            Node node = nodes[i];
            if (node instanceof Block)
            {
                BranchOp branch = ((Block)node).getBranch();
                // The walk goes backward so removing an entry doesn't shift the ones still to
                // check.
                for (int j = branch.getHiddenSuccCount()-1; j >= 0; --j)
                {
                    Node succ = branch.getHiddenSucc(j);
                    if (!succ.isReachable())
                        branch.removeHiddenSucc(j);
                }
            }
        }
    }

    public static void assert_(boolean condition)
    {
        if (!condition)
            throw new AssertionFailure();
    }
}
