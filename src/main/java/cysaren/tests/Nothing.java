/*
 * Empty program: main does nothing and returns immediately.
 */
package cysaren.tests;

public class Nothing {
    public static void main(String[] args) {
    }
}
