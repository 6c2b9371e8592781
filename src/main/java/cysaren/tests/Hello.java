/*
 * Prints a single greeting line to standard output and exits.
 */
package cysaren.tests;

public class Hello {
    public static void main(String[] args) {
        System.out.println("hello, world");
    }
}
