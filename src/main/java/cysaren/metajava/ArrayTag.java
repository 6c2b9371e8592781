/*
 * Holds the newarray type tag codes, 4 through 11, that ArrayType.forPrimitive maps back to the
 * array type of each primitive element type.
 */
package cysaren.metajava;

public interface ArrayTag {
    public static final char BOOLEAN  = 4;	// T_BOOLEAN
    public static final char CHAR     = 5;	// T_CHAR
    public static final char FLOAT    = 6;	// T_FLOAT
    public static final char DOUBLE   = 7;	// T_DOUBLE
    public static final char BYTE     = 8;	// T_BYTE
    public static final char SHORT    = 9;	// T_SHORT
    public static final char INT      = 10;	// T_INT
    public static final char LONG     = 11;	// T_LONG
}
