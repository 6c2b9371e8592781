package cysaren.tests;

/**
 * Utility-class for testing various Java VMs, compilers,
 * and analysers.  Not part of the cysaren.ssakit.* tests.
 *
 */

class Adder {

    private Long x;
    private Long y;

    /**
     * The operands are boxed, so getValue unboxes both before adding.
     */
    public Adder(long a, long b) {
        x = new Long(a);
        y = new Long(b);
    }

    public long getValue() {
        return x.longValue() + y.longValue();
    }
}
