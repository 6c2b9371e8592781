package cysaren.ssakit;

/**
 * Constants used when estimating relative block frequencies.
 * Frequency is estimated using fixed-point arithmetic, with
 * rounding, to preserve precision when repeatedly multiplying
 * or dividing a value.
 *
 */

public interface Weight {
    /** Weight of entry dominator block */
    int ENTRY = 100;

    /** Minimum (non-exceptional) block frequency */
    int MINIMUM = 1;

    /** Maximum block frequency */
    int MAXIMUM = 0x7fffffff;

    /** Weight of exceptional path */
    int EXCEPTIONAL = 0;

    /** Weight of unknown flow */
    int UNWEIGHTED = -1;

    /** Multiplier to compensate for loops */
    int LOOP_MULTIPLIER = 3;

    /**
     * Weight = 1 : Penalty of branching - conditional branches
     * have a lower frequency than straight-line code.  This
     * factor is here to ensure that the heuristic prefers
     * straight-line code to sidetrips through branch blocks
     * in those circumstances where it is supposed to create
     * "paths of general flow".
     */
    int BRANCH_PENALTY = 1;
};
