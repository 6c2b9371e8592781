/*
 * Keeps a bit set of the live ranges of one allocation pool, where a live range's index in the
 * pool picks its bit. The set operations work one int word at a time and require both sets to have
 * the same number of words. Iteration through first and next visits members in ascending pool
 * index and ends with null.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

/**
 * A simple set of live ranges, implemented as an array of integers
 * holding one bit for each live range of the pool.
 */
final class LocationSet extends CompilerObject implements Cloneable {
    private AllocationPool pool;
    private int[] bits;
    
    /**
     * Construct an empty live range set.
     */
    LocationSet(AllocationPool pool) {
        this.pool = pool;
        // word(size) + 1 ints always leaves room for every index below the pool size: a pool of 32
        // gives 2 words and a pool of 0 gives 1.
        bits = new int[word(pool.getSize()) + 1];
    }
    
    /**
     * The array is cloned separately so that changing the copy leaves this set unchanged; the pool
     * stays shared.
     */
    LocationSet copy() {
        try {
            LocationSet copy = (LocationSet) clone();
            copy.bits = (int[]) bits.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalCompilerError("can't happen: " + e);
        }
    }

    static private final int BITS_PER_INT = 32;
    static private final int INT_SHIFT    = 5; // LOG_2(BITS_PER_INT)
    
    static private final int INT_MASK = 31;    // BITS_PER_INT - 1

    /**
     * Index 37 lies in word 37 >> 5 = 1, and mask(37) is 1 << (37 & 31) = 1 << 5.
     */
    private int word(int bit) {
        return bit >> INT_SHIFT;
    }

    private int mask(int bit) {
        return 1 << (bit & INT_MASK);
    }
    
    private int index(LiveRange location) {
        CompilerObject.assert_(location.getPool() == pool);
        return location.getIndex();
    }
    
    /**
     * A negative index is the end-of-iteration marker from nextIndex, so it becomes null.
     */
    private LiveRange location(int index) {
        return (index < 0) ? null : pool.get(index);
    }
    
    boolean contains(LiveRange location) {
        int bit = index(location);
        return (bits[word(bit)] & mask(bit)) != 0;
    }
    
    void add(LiveRange location) {
        int bit = index(location);
        bits[word(bit)] |= mask(bit);
    }
    
    void remove(LiveRange loc) {
        int bit = index(loc);
        bits[word(bit)] &= ~mask(bit);
    }
    
    void union(LocationSet locs) {
        int[] b = bits;
        int[] v = locs.bits;
        // Lengths can only differ when the two sets were built for pools whose sizes differ.
        if (v.length != b.length) throw new InternalCompilerError("incompatiable lengths");
        for (int i = 0; i < b.length; ++i) b[i] |= v[i];
    }
    
    void intersect(LocationSet locs) {
        int[] b = bits;
        int[] v = locs.bits;
        if (v.length != b.length) throw new InternalCompilerError("incompatiable lengths");
        for (int i = 0; i < b.length; ++i) b[i] &= v[i];
    }
    
    void subtract(LocationSet locs) {
        int[] b = bits;
        int[] v = locs.bits;
        if (v.length != b.length) throw new InternalCompilerError("incompatiable lengths");
        for (int i = 0; i < b.length; ++i) b[i] &= ~v[i];
    }
    
    int firstIndex() {
        return nextIndex(-1);
    }
    
    /**
     * Returns the smallest set index greater than the given one, or -1 if there is none, so
     * passing -1 starts at bit 0.
     */
    int nextIndex(int index) {
        ++index;
        int start = word(index);
        
        // Do we need to examine part of the first word?
        if ((index & INT_MASK) != 0) {
            // The unsigned shift drops the bits below index without copying the sign bit, so a
            // nonzero result means a set bit at or after index in this word.
            int word = bits[start] >>> (index & INT_MASK);
            if (word != 0) {
                // The next set bit must occur here:
                while ((word & 1) == 0) {
                    ++index;
                    word >>>= 1;
                }
                return index;
            }
            
            // Continue from second word:
            ++start;
        }
        
        // Note that we're not looking at the first word again...
        for (int w = start; w < bits.length; ++w) {
            int word = bits[w];
            
            // If there is a set bit in this word, return it:
            if (word != 0) {
                // This is a binary search for the lowest set bit over shifts of 16, 8, 4, 2 and 1.
                // For word 0x100, the low 16 bits are nonzero so there is no shift; the low 8 bits
                // are zero, so it shifts 8 and sets bit to 8; the remaining shifts see a low 1 and
                // stop at 8.
                int bit = 0;
                for (int scan = BITS_PER_INT / 2; scan != 0; scan = scan >> 1) {
                    if ((word & ((1 << scan) - 1)) == 0) {
                        word = word >>> scan;
                        bit += scan;
                    }
                }
                CompilerObject.assert_((word & 1) == 1);
                // Shifting w left by 5 converts the word number to its first bit, so bit 3 of word
                // 2 gives 67.
                return bit + (w << INT_SHIFT);
            }
        }
        
        return -1;
    }
    
    LiveRange first() {
        return location(firstIndex());
    }
    
    LiveRange next(LiveRange loc) {
        return location(nextIndex(index(loc)));
    }
    
    boolean isEmpty() {
        return firstIndex() < 0;
    }
    
    /**
     * Prints the set as "{ a, b }", or "{ }" when it is empty.
     */
    public void printTo(PrintWriter stream) {
        stream.print("{");
        boolean printSep = false;
        for (LiveRange loc = first(); loc != null; loc = next(loc)) {
            if (printSep) {
                stream.print(",");
            } else {
                printSep = true;
            }
            stream.print(" " + loc);
        }
        stream.print(" }");                    
    }
}
