/*
 * Checks that TriangularBitSet stores (i, j) and (j, i) as one bit, compares and prints by
 * content, and refuses pairs on the diagonal or outside the size.
 */
package cysaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the symmetric bit matrix that the harness exercises.
 */
public class TriangularBitSetTest {

    @Test
    public void pairsAreSymmetric() {
        TriangularBitSet a = new TriangularBitSet(40);
        // Pairs are set in either order and read back in the other.
        a.set(3, 1);
        a.set(38, 39);
        a.set(0, 33);
        assertTrue(a.get(1, 3) && a.get(39, 38) && a.get(33, 0));
        assertFalse(a.get(1, 2) || a.get(0, 32));
        a.clear(39, 38);
        assertFalse(a.get(38, 39));
        // (38,39) was cleared through its reverse order. The rest print smaller index first, with
        // (0,33) before (1,3).
        assertEquals("{(0,33),(1,3)}", a.toString());
        TriangularBitSet b = new TriangularBitSet(40);
        b.set(1, 3);
        b.set(33, 0);
        // b was set with the orders reversed, yet equals holds because the same pairs are stored.
        assertEquals(a, b);
    }

    @Test
    public void indicesOutsideTheTriangleAreRefused() {
        TriangularBitSet a = new TriangularBitSet(4);
        // (2,2) is on the diagonal, -1 is negative, and 4 equals the size, one past the last index
        // 3.
        int[][] bad = {{2, 2}, {-1, 2}, {1, 4}};
        for (int i = 0; i < bad.length; i++) {
            try {
                a.set(bad[i][0], bad[i][1]);
                // Reached only if set doesn't throw; an AssertionError isn't caught below, so the
                // test fails.
                throw new AssertionError("set " + bad[i][0] + "," + bad[i][1]);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }
}
