/*
 * Tries to allocate a five-dimensional array, 500 per dimension, and reports when memory runs out.
 */
package cysaren.tests;

public class BigArray {
    public static void main(String[] args) {
        try {
            double[][][][][] d = new double[500][500][500][500][500];
            d[499][499][499][499][499] = 1.0;
        }
        catch (OutOfMemoryError e) {
            System.out.println("Memory exceeded");
        }
    }
}
