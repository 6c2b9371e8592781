/*
 * Minimal program whose main calls a method that returns the callee's 42, or 0 if anything is
 * thrown.
 */
package cysaren.tests;

public class AlmostNothing {
    public static void main(String[] args) {
        new AlmostNothing().nothing("hello, world");
    }

    int nothing(String s) {
        try {
            return moreNothing();
        }
        catch (Throwable e) {
            return 0;
        }
    }

    int moreNothing() {
        return 42;
    }
}
