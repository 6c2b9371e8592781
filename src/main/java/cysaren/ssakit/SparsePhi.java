/*
 * Stores a phi's sources compactly as a linked list of disjoint index ranges sorted by lo, each
 * mapping predecessors lo through hi to one value. setSource overwrites, splits, extends or merges
 * ranges, spending or refunding a budget held in sourceLimit. When addSource finds the budget
 * spent, it copies every range into a dense SimplePhi, replaces this op with it and returns it
 * from getSubstitute. removeSource drops one index and shifts later ranges down by one.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

public final class SparsePhi extends Phi {
    public SparsePhi(Variable dest, int nPreds) {
        super(dest, nPreds);
        this.predCount = nPreds;
        // The budget of extra ranges is nPreds/8 clamped to 1..5: 4 preds give 1, 20 give 2, 100
        // give 5.
        this.sourceLimit = Math.max(1, Math.min(nPreds / CONVERSION_RATIO, 5));
    }

    private static class Range {
        Range(int i, Value src, Range n) {
            this(i, i, src, n);
        }

        Range(int l, int h, Value src, Range n) {
            lo = l;
            hi = h;
            source = src;
            next = n;
        }

        int lo;
        int hi;
        Value source;
        Range next;
    }

    private Range findRange(int i, Range range) {
        if (range == null) return null;

        if (range.lo <= i && i <= range.hi)
            return range;

        return findRange(i, range.next);
    }

    public Value getSource(int i) {
        Range range = findRange(i, sources);
        return (range == null) ? null : range.source;
    }

    protected void setSource(int i, Value v) {
        CompilerObject.assert_(i<getSourceCount());
        Range range = findRange(i, sources);
        if (range != null) {
            // A covered index with a new value: one-element ranges are overwritten, end elements
            // are trimmed off into their own range, and middle elements split the range.
            if (range.source != v)
                if (range.hi == range.lo) {
                    range.source = v;
                } else if (range.lo == i) {
                    range.lo++;
                    addSource(i, v);
                } else if (range.hi == i) {
                    range.hi--;
                    addSource(i, v);
                } else {
                    // Splitting adds a range for the upper part, so it costs one unit of budget
                    // before addSource spends another; when the budget allows, (2-6)->a set at 4
                    // gives (2-3)->a, (4-4)->v, (5-6)->a.
                    sourceLimit--;
                    range.next = new Range(i+1, range.hi, range.source, range.next);
                    range.hi = i-1;
                    addSource(i, v);
                }
            return;
        }

        // see if we can add this on to the end of a range
        Range tmp;
        tmp = findRange(i-1, sources);
        if (tmp != null && tmp.source == v) {
            tmp.hi++;
            // see if we can now coalesce this with the range that follows
            Range next = tmp.next;
            // Extending to i may make this range touch the next; with the same value the two merge
            // and one unit of budget comes back.
            if (next != null && next.lo-1 == i && next.source == v) {
                tmp.hi = next.hi;
                tmp.next = next.next;
                sourceLimit++;
            }
            return;
        }

        // see if we can add this on to the beginning of a range
        tmp = findRange(i+1, sources);
        if (tmp != null && tmp.source == v) {
            tmp.lo--;
            return;
        }

        addSource(i, v);
    }

    private void addSource(int i, Value v) {
        // Budget spent: copy each covered index into a dense phi, apply the new value there and
        // swap it in.
        if (sourceLimit <= 0) {
            SimplePhi subst = new SimplePhi(dest, predCount);
            for (Range range = sources; range != null; range = range.next)
                for (int j=range.lo; j<=range.hi; j++)
                    subst.setSource(j, range.source);
            subst.setSource(i, v);
            replace(subst);
            substitute = subst;
        }
        else {
            sourceLimit--;
            sources = insertSource(i, v, sources);
        }
    }

    protected Op getSubstitute() {
        return substitute;
    }

    private Range insertSource(int i, Value v, Range range) {
        if (range == null || i < range.lo) {
            return new Range(i, v, range);
        }

        // i >= range.lo:
        range.next = insertSource(i, v, range.next);
        return range;
    }

    void removeSource(int index) {
        Range prev = null;
        Range range = sources;
        for (;;) {
            if (range == null) {
                printRanges();
                throw new InternalCompilerError("untested code");
            }
            if (index <= range.hi) {
                // Index inside this range: drop its reader entry, then unlink a one-element range
                // (refunding budget) or shorten it by one.
                if (range.lo <= index) {
                    range.source.removeReader(this);
                    if (range.lo == range.hi) {
                        // delete last element of range.
                        if (prev == null)
                            sources = range.next;
                        else
                            prev.next = range.next;
                        sourceLimit++;
                    }
                    else
                        range.hi--;
                    range = range.next;
                }

                // shift down everything to the right
                while (range != null) {
                    // Every later range moves down one index; removing 3 from (0-2)->a, (3-3)->b,
                    // (4-6)->a leaves (0-2)->a, (3-5)->a.
                    range.lo--;
                    range.hi--;
                    range = range.next;
                }
                return;
            }
            prev = range;
            range = range.next;
        }
    }

    Value[] getSources() {
        // Returns one entry per range, not per predecessor, so the list (0-2)->a, (3-3)->b,
        // (4-6)->a yields [a, b, a].
        int count = 0;
        for (Range range = sources; range != null; range = range.next)
            count++;
        Value[] tmp = new Value[count];
        count = 0;
        for (Range range = sources; range != null; range = range.next)
            tmp[count++] = range.source;
        return tmp;
    }

    private void printRanges() {
        System.out.print(dest+":");
        for (Range range = sources; range != null; range = range.next) {
            System.out.print(" ("+range.lo+"-"+range.hi+") -> "+range.source);
            if (range.next != null)
                System.out.print(",");
        }
        System.out.println();
    }

    public void checkConsistency()
        throws InconsistentFlowgraph
    {
        super.checkConsistency();

        for (Range range = sources; range != null; range = range.next) {
            if (range.lo >= getSourceCount())
                throw new InconsistentFlowgraph("implicitly lost phi source "+range.lo+" in "+this);
        }
    }

    /**
     * Read once at class load; a non-numeric property value makes class initialization fail with
     * NumberFormatException.
     */
    public static final int THRESHOLD = Integer.parseInt(System.getProperty("redshift.sparsePhiThreshold", "20"));
    public static final int CONVERSION_RATIO = 8;

    private int predCount;     // number of preds in Phi's node
    private int sourceLimit;   // number of sources before we convert
    private Range sources;
    /**
     * Null until addSource converts this phi to a dense one.
     */
    private SimplePhi substitute;
}
