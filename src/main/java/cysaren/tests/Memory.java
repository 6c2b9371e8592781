package cysaren.tests;

/**
 * Utility-class for testing various Java VMs, compilers,
 * and analysers.  Not part of the cysaren.ssakit.* tests.
 *
 */

public class Memory {

    /**
     * The five doubles enlarge each node, so the heap fills with fewer allocations.
     */
    double d;
    double e;
    double f;
    double g;
    double h;

    Memory ll;

    public static void main(String[] args) {
        int count = 0;
        try {
            Memory list = null;
            while (true) {
                Memory newnode = new Memory();
                // Each new node links to the previous head, so the whole list stays reachable and
                // none of it can be collected.
                newnode.ll = list;
                list = newnode;
                count += 1;
            }
        }
        catch (OutOfMemoryError error) {
            // The count tells how many nodes fit before the heap ran out.
            System.out.println("Object allocation count " + count);
        }
    }
}
