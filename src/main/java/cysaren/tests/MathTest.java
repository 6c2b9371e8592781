/*
 * Prints the outcome of every double comparison operator, and of its negation, for each ordered
 * pair drawn from a fixed table of special and ordinary values. main feeds all pairs to dcmp,
 * which writes one line per expression to standard output.
 */
package cysaren.tests;

/**
 * Utility-class for testing various Java VMs, compilers,
 * and analysers.  Not part of the cysaren.ssakit.* tests.
 *
 */

public class MathTest {

    /**
     * Entries mix ordinary values and NaN, made both by sqrt(-1) and by infinity times zero. They
     * also include infinities of both signs, some reached by dividing by zero, and products or
     * quotients that underflow to zero. MIN_VALUE * MIN_VALUE underflows to 0.0, and the sign
     * follows the operands, so entry 34 is -0.0.
     */
    public static final double[] doubles = {
/* 0 */  0.0,
/* 1 */  1.0,
/* 2 */  2.0,
/* 3 */ -1.0,
/* 4 */  2.718281828459045,
/* 5 */  3.141592653589793,
/* 6 */  Math.sqrt(-1.0),
/* 7 */  Double.MIN_VALUE,
/* 8 */  Double.MAX_VALUE,
/* 9 */  -Double.MIN_VALUE,
/* 10 */ -Double.MAX_VALUE,
/* 11 */  Double.POSITIVE_INFINITY * 0.0,
/* 12 */ -Double.POSITIVE_INFINITY,
/* 13 */  Double.POSITIVE_INFINITY,
/* 14 */  Double.NaN,
/* 15 */ -Double.NEGATIVE_INFINITY,
/* 16 */  Double.NEGATIVE_INFINITY,
/* 17 */  Double.MIN_VALUE / 0.0,
/* 18 */ -Double.MAX_VALUE / 0.0,
/* 19 */ -Double.MIN_VALUE / 0.0,
/* 20 */  Double.MAX_VALUE / 0.0,
/* 21 */  Double.NEGATIVE_INFINITY,
/* 22 */  Double.POSITIVE_INFINITY,
/* 23 */  Double.POSITIVE_INFINITY,
/* 24 */  Double.NEGATIVE_INFINITY,
/* 25 */  Double.MIN_VALUE * Double.MAX_VALUE,
/* 26 */  Double.MIN_VALUE * -Double.MAX_VALUE,
/* 27 */ -Double.MIN_VALUE * Double.MAX_VALUE,
/* 28 */ -Double.MIN_VALUE * -Double.MAX_VALUE,
/* 29 */ -(Double.MIN_VALUE * Double.MAX_VALUE),
/* 30 */ -(Double.MIN_VALUE * -Double.MAX_VALUE),
/* 31 */ -(-Double.MIN_VALUE * Double.MAX_VALUE),
/* 32 */ -(-Double.MIN_VALUE * -Double.MAX_VALUE),
/* 33 */  Double.MIN_VALUE * Double.MIN_VALUE,
/* 34 */  Double.MIN_VALUE * -Double.MIN_VALUE,
/* 35 */ -Double.MIN_VALUE * Double.MIN_VALUE,
/* 36 */ -Double.MIN_VALUE * -Double.MIN_VALUE,
/* 37 */ -(Double.MIN_VALUE * Double.MIN_VALUE),
/* 38 */ -(Double.MIN_VALUE * -Double.MIN_VALUE),
/* 39 */ -(-Double.MIN_VALUE * Double.MIN_VALUE),
/* 40 */ -(-Double.MIN_VALUE * -Double.MIN_VALUE),
/* 41 */  Double.MIN_VALUE / Double.MAX_VALUE,
/* 42 */  Double.MIN_VALUE / -Double.MAX_VALUE,
/* 43 */  -Double.MIN_VALUE / Double.MAX_VALUE,
/* 44 */  -Double.MIN_VALUE / -Double.MAX_VALUE,
/* 45 */ -(Double.MIN_VALUE / Double.MAX_VALUE),
/* 46 */ -(Double.MIN_VALUE / -Double.MAX_VALUE),
/* 47 */ -(-Double.MIN_VALUE / Double.MAX_VALUE),
/* 48 */ -(-Double.MIN_VALUE / -Double.MAX_VALUE),
    };

    public static void main(String[] args) {
        MathTest test = new MathTest();
        // Both loops span the whole table, so each value meets itself and every pair is tried in
        // both orders: 49 entries give 2401 calls, each printing twelve lines.
        for (int i = 0; i < doubles.length; i++) {
            for (int j = 0; j < doubles.length; j++) {
                test.dcmp(doubles[i], doubles[j]);
            }
        }
    }

    /**
     * Every comparison involving NaN is false except !=, so a negated operator can differ from its
     * opposite: for NaN and 1.0, !(x < y) prints true while x >= y prints false.
     */
    public void dcmp(double x, double y) {
        // -0.0 and 0.0, from entries 34 and 0, compare equal here even though they print
        // differently.
        System.out.println("(" + x + " == " + y + ") = " + (x == y));
        System.out.println("!(" + x + " == " + y + ") = " + !(x == y));
        System.out.println("(" + x + " != " + y + ") = " + (x != y));
        System.out.println("!(" + x + " != " + y + ") = " + !(x != y));
        System.out.println("(" + x + " < " + y + ") = " + (x < y));
        System.out.println("!(" + x + " < " + y + ") = " + !(x < y));
        System.out.println("(" + x + " <= " + y + ") = " + (x <= y));
        System.out.println("!(" + x + " <= " + y + ") = " + !(x <= y));
        System.out.println("(" + x + " > " + y + ") = " + (x > y));
        System.out.println("!(" + x + " > " + y + ") = " + !(x > y));
        System.out.println("(" + x + " >= " + y + ") = " + (x >= y));
        System.out.println("!(" + x + " >= " + y + ") = " + !(x >= y));
    }

}
