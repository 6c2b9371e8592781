/*
 * Holds per-node sets and tree depths for the dominance frontier computation, sized from the
 * flowgraph's node count and indexed by node index. Each set is a byte array stamped with the
 * current generation: a node is a member only when its entry equals the generation. reset
 * therefore empties every set at once by advancing the generation.
 */
package cysaren.ssakit;

import cysaren.compiler.AssertionFailure;
import cysaren.util.Vector;

/** Holds the dynamic state of the DominanceFrontier algorithm. */
final class DominanceFrontierState
{
    DominanceFrontierState(Flowgraph flowgraph)
    {
        int nodeCount = flowgraph.getNodeCount();
        visited = new byte[nodeCount];
        inBank = new byte[nodeCount];
        inFrontier = new byte[nodeCount];
        levels = new int[nodeCount];

        // Levels give each node's depth below the entry through getChild, with the entry at 0;
        // maxLevel is the deepest.
        maxLevel = initializeLevels(flowgraph.getEntryNode(), 0);
        frontier = new Vector();
        bank = new PiggyBank(this);
    }

    private int generation = 1;
    private final byte[] visited;
    private final byte[] inBank;
    private final byte[] inFrontier;
    private final int[] levels;
    private final int maxLevel;
    private final Vector frontier;
    private final PiggyBank bank;

    void reset()
    {
        bank.reset();
        frontier.setSize(0);
        generation += 1;

        // New arrays hold 0 and generation starts at 1, so they start empty. A byte can't hold
        // more than 127, so at that point every entry is set to -128 and generation restarts at
        // -127. For example, 127 becomes 128, triggers the refill, and continues at -127 with no
        // stale match.
        if (generation > Byte.MAX_VALUE)
        {
            for (int i = 0; i < visited.length; ++i)
                visited[i] = inBank[i] = inFrontier[i] = Byte.MIN_VALUE;
            generation = -Byte.MAX_VALUE;
        }
    }

    private boolean contains(byte[] set, int index)
    {
        return set[index] == generation;
    }

    private void set(byte[] set, int index)
    {
        set[index] = (byte)generation;
    }

    private int initializeLevels(Node node, int level)
    {
        levels[node.getIndex()] = level;
        int max = level;

        for (int i = 0, n = node.getChildCount(); i < n; ++i)
        {
            int cmax = initializeLevels(node.getChild(i), level + 1);
            if (cmax > max)
                max = cmax;
        }

        return max;
    }

    int getLevel(Node node)
    {
        return levels[node.getIndex()];
    }

    int getMaxLevel()
    {
        return maxLevel;
    }

    void maybeInsertNodeInBank(Node node)
    {
        // Unreachable nodes never enter the bank, and a node enters it at most once per
        // generation.
        if (node.isReachable())
        {
            int index = node.getIndex();
            if (!contains(inBank, index))
            {
                set(inBank, index);
                bank.insertNode(node);
            }
        }
    }
    Node getNextBankNode()
    {
        return bank.getNode();
    }

    void visit(Node node)
    {
        visit(node.getIndex());
    }

    void visit(int node)
    {
        // A node may be visited only once per generation.
        assert_(!contains(visited, node));
        set(visited, node);
    }

    boolean wasVisited(Node node)
    {
        return contains(visited, node.getIndex());
    }

    boolean frontierContains(Node node)
    {
        return contains(inFrontier, node.getIndex());
    }

    void addToFrontier(Node node)
    {
        // There is no duplicate check here; frontierContains lets a caller test first.
        frontier.add(node);
        set(inFrontier, node.getIndex());
    }

    Vector getFrontier()
    {
        return frontier;
    }

    int getNodeCount()
    {
        return levels.length;
    }

    static void assert_(boolean condition)
    {
        if (!condition)
            throw new AssertionFailure();
    }
}
