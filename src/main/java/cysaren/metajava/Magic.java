package cysaren.metajava;

/**
 * MAGIC_NUMBER exceeds Integer.MAX_VALUE, so it is stored as a negative int.
 */
public
interface Magic {
    // class file magic number
    int MAGIC_NUMBER 	= 0xcafebabe;
    int MAJOR_VERSION	= 45;
    int	MINOR_VERSION	= 3;
}
