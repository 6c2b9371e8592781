package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.util.Vector;

/**
 * Partition of SSA variables by congruence.  During value
 * numbering, each SSA variable is hashed on the basis of the
 * operation associated with the variable, the operation's operands,
 * and the variable's position in the operation's set of results.
 * This hash value is used in partitioning variables into _congruent
 * sets_.  As the name suggests, the variables in a given congruence
 * class are believed to compute the same value, and so all uses of
 * a particular variable in a class can be replaced with any other
 * variable in the class.
 */

public class ValuePartition extends CompilerObject {

    public interface CongruentSetVisitor {
        void visitCongruentValues(SSAVariable[] values);
    }

    private Flowgraph flowgraph;
    private Object[] table;
    private int collisions; /* number of probes to resolve collisions */

    /**
     * Slots hold null, a single SSAVariable, or a Vector of congruent variables whose first
     * element stands for the whole set.
     */
    public ValuePartition(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
        // The timer is closed in finally, so it ends even if hashing throws.
        flowgraph.startTimer("numbering values");
        try {
            table = new Object[estimateTableSize(flowgraph.getNodeCount())];
            visitNode(flowgraph.getEntryNode());
        }
        finally {
            flowgraph.endTimer("numbering values");
        }

        // Count the total number of values and the number of shared slots:
        int nonnull = 0;
        int vectors = 0;
        for (int i = 0; i < table.length; i++) {
            Object entry = table[i];
            if (entry != null) {
                nonnull += 1;
                if (entry instanceof Vector) {
                    vectors += 1;
                }
            }
        }
        flowgraph.recordCount(nonnull,    "partition value");
        flowgraph.recordCount(vectors,    "partition shared value");
        flowgraph.recordCount(table.length, "partition table slot");
        flowgraph.recordCount(collisions, "partition table collision");
    }


    /**
     * Make a rough estimate of the table size required by the program.
     * Note that the table must be a power of 2 in size, to simplify
     * the resolution of collisions.
     */
    private int estimateTableSize(int nodeCount) {
        // Bump up to power of 2:
        int n;
        // Smallest power of 2 not below nodeCount: 0 or 1 gives 1, and 5 gives 8.
        for (n = 1; n < nodeCount; n *= 2) {
        }
        assert_(isPowerOf2(n));
        return n;
    }

    private boolean isPowerOf2(int n) {
        // n & (n - 1) clears the lowest set bit, so 8 & 7 == 0 but 6 & 5 == 4. Zero also passes.
        return (n & (n - 1)) == 0;
    }

    /**
     * Preorder walk in which a block's ops are hashed in list order before its children; a deleted
     * child is skipped along with its whole subtree.
     */
    private void visitNode(Node node) {
        if (node instanceof Block) {
            Block block = (Block) node;
            for (Op op = block.getFirstOp(); op != null; op = op.getNext()) {
                op.hashValues(this);
            }
        }
        final int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            Node child = node.getChild(i);
            if (!child.wasDeleted()) {
                visitNode(child);
            }
        }
    }

    /**
     * Associate the given hash value with the variable.
     */
    public void insert(SSAVariable variable, int hash) {
        // The hash must be set first, because insertValue asserts it and masks it.
        variable.setHash(hash);
        insertValue(variable);
    }

    /**
     * Linear probing from hash & mask, wrapping at the end. With 8 slots, hash 13 starts at slot
     * 5, then tries 6, 7, 0 and so on.
     */
    private void insertValue(SSAVariable value) {
        assert_(value.hashComputed());
        int mask = table.length - 1;
        int initial = value.getHash() & mask;
        int probe = initial;
        do {
            Vector vector = null;
            SSAVariable old;
            Object entry = table[probe];
            if (entry == null) {
                /* Vacancy is found - enter into table: */
                table[probe] = value;
                return;
            }
            else {
                if (entry instanceof SSAVariable) {
                    old = (SSAVariable) entry;
                }
                else {
                    vector = (Vector) entry;
                    // Only the first member is compared, since every member of a Vector is
                    // congruent with it.
                    old = (SSAVariable) vector.get(0);
                }
                if (equal(value, old)) {
                    // A Vector is created only when a second member arrives, so single values stay
                    // unwrapped.
                    if (vector == null) {
                        vector = new Vector();
                        vector.add(old);
                        table[probe] = vector;
                    }
                    vector.add(value);
                    return;
                }

                // Table collision - advance to next slot:
                collisions += 1;
                // The mask wraps the probe, so the loop ends after exactly one full cycle.
                probe = (probe + 1) & mask;
            }
        } while (probe != initial);

        /* The table is full: we need to rehash into a bigger table. */
        rehash();
        // A full cycle found no vacancy and no match, so the table is doubled and the insertion
        // retried.
        insertValue(value);
    }

    /**
     * The new table is installed before reinsertion so that insertValue writes into it. Each old
     * member is reinserted on its own and regrouped through equal.
     */
    private void rehash() {
        Object[] old = table;
        // Reinsertion counts its own probes again.
        collisions = 0;
        table = new Object[old.length * 2];
        for (int i = 0; i < old.length; i++) {
            Object entry = old[i];
            if (entry != null) {
                if (!(entry instanceof SSAVariable)) {
                    Vector vector = (Vector) entry;
                    final int n = vector.size();
                    for (int j = 0; j < n; j++) {
                        SSAVariable value = (SSAVariable) vector.get(j);
                        insertValue(value);
                    }
                }
                else {
                    SSAVariable value = (SSAVariable) entry;
                    insertValue(value);
                }
            }
        }
    }

    public static int combineHash(int x, int y) {
        // Adding 1 keeps a zero operand from erasing the other: x=0, y=5 gives 1*6 = 6. With x=1,
        // y=2 the product is 6, and its high half is 0.
        long p = (long) (x + 1) * (long) (y + 1);
        // ^ is used to preserve the "entropy" of both the LSBs and MSBs
        // (shift folding is inherently inaccurate).
        int hash = (int) p ^ (int) (p >>> 32);
        if (hash == 0) {
            // The result is never zero.
            hash = 1;
        }
        return hash;
    }

    public static int combineHashDebug(int x, int y) {
        // Same result as combineHash; it also prints the arguments and result in hex.
        int r = combineHash(x, y);
        System.out.println("combineHash(" + Integer.toHexString(x) + ", " +
                           Integer.toHexString(y) + ") = " +
                           Integer.toHexString(r));
        return r;
    }

    public static int combineHashLong(int hash, long x) {
        // Folds the low 32 bits of x in first, then the high 32.
        return combineHash(combineHash(hash, (int) x), (int) (x >>> 32));
    }


    public boolean equal(SSAVariable v1, SSAVariable v2) {
        // Two variables are congruent only when their hashes match, their writers are Ops of the
        // same class, they sit at the same result index, and the Ops compare equal under this
        // partition.
        if (v1 == v2) {
            return true;
        }
        if (v1.getHash() != v2.getHash()) {
            return false;
        }
        Writer w1 = v1.getWriter();
        Writer w2 = v2.getWriter();
        if (w1 instanceof Op && w1.getClass() == w2.getClass()) {
            final int n = w1.getResultCount();
            for (int i = 0; i < n; i++) {
                if (w1.getResult(i) == v1) {
                    return w2.getResult(i) == v2
                        && ((Op) w1).equalsInPartition((Op) w2, this);
                }
            }
            // v1 must be one of its writer's results; otherwise the IR is inconsistent.
            throw new InternalCompilerError(
                "definition of " + v1 + " not found in " + w1);
        }
        else {
            // A variable whose writer is not an Op is congruent only to itself.
            return false;
        }
    }

    /**
     * Determine if <var>v1</var> and <var>v2</var> are equal,
     * possibly during an iteration through the phi processing loop.
     * @return true if <var>v1</var> and <var>v2</var> are equal;
     * false otherwise.
     * @param phiPairs of already-encountered phi pairs.
     */
    public boolean conditionallyEqual(SSAVariable v1,
                                      SSAVariable v2,
                                      Vector phiPairs) {
        if (v1 == v2) {
            return true;
        }
        // The hash shortcut applies only when both hashes exist, because a missing hash can't rule
        // out a match.
        if (v1.hashComputed() && v2.hashComputed()) {
            if (v1.getHash() != v2.getHash()) {
                return false;
            }
        }
        /*
         * Cannot assume that both variables have been hashed,
         * since the enumeration order is arbitrary.
         */
        Writer w1 = v1.getWriter();
        Writer w2 = v2.getWriter();
        if (w1 instanceof Op && w1.getClass() == w2.getClass()) {
            final int n = w1.getResultCount();
            for (int i = 0; i < n; i++) {
                if (w1.getResult(i) == v1) {
                    // phiPairs is passed through so that the Op comparison can consult the phi
                    // pairs it has already met.
                    return w2.getResult(i) == v2
                        && ((Op) w1).conditionallyEquals((Op) w2, this, phiPairs);
                }
            }
            throw new InternalCompilerError(
                "definition of " + v1 + " not found in " + w1);
        }
        else {
            return false;
        }
    }

    public void traverseCongruentValues(CongruentSetVisitor visitor) {
        // Only Vector slots are visited, so sets of one are skipped. Each call gets an array sized
        // exactly to its set.
        for (int i = 0; i < table.length; i++) {
            Object entry = table[i];
            if (entry instanceof Vector) {
                Vector vector = (Vector) entry;
                SSAVariable[] values = new SSAVariable[vector.size()];
                vector.copyInto(values);
                visitor.visitCongruentValues(values);
            }
        }
    }

    /**
     * Print the partition table to <var>out</var>.  This consists of a
     * list of congruent sets, with each set containing the operations
     * that define the variables in that set.
     */
    public void printTo(PrintWriter out) {
        out.println("partition table: (" + collisions + " collision"
                         + (collisions == 1 ? "" : "s") + ")");
        for (int i = 0; i < table.length; i++) {
            Object entry = table[i];
            if (entry != null) {
                out.print("  [" + i + "] ");
                // Each set prints as the writers of its members, in insertion order.
                if (!(entry instanceof SSAVariable)) {
                    Vector vector = (Vector) entry;
                    for (int j = 0; j < vector.size(); j++) {
                        if (j > 0) {
                            out.print(", ");
                        }
                        out.print(((SSAVariable) vector.get(j)).getWriter());
                    }
                    out.println();
                }
                else {
                    out.println(((SSAVariable) entry).getWriter());
                }
            }
        }
    }

}
