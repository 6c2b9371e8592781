package cysaren.metajava;

/**
 * Constant-pool tags, with their values in the class-file format.
 */
public interface Constant
{
    static final int CONSTANT_INTEGER = 3;
    static final int CONSTANT_FLOAT = 4;
    static final int CONSTANT_LONG = 5;
    static final int CONSTANT_DOUBLE = 6;
    static final int CONSTANT_STRING = 8;
}
