/*
 * Lists the single-character tags of JVM type and method descriptors; for example,
 * (I[Ljava/lang/String;)V reads as BEGIN_METHOD, INT, ARRAY, BEGIN_CLASS, the name, END_CLASS,
 * END_METHOD, VOID.
 */
package cysaren.metajava;

public interface Signature
{
    // void return type
    static final char VOID = 'V';

    // primitive types
    static final char BOOLEAN = 'Z';
    static final char BYTE = 'B';
    static final char CHAR = 'C';
    static final char SHORT = 'S';
    static final char INT = 'I';
    static final char LONG = 'J';
    static final char FLOAT = 'F';
    static final char DOUBLE = 'D';

    static final char ARRAY = '[';
    static final char BEGIN_CLASS = 'L';
    static final char END_CLASS = ';';

    static final char BEGIN_METHOD = '(';
    static final char END_METHOD = ')';

    static final char PACKAGE_SEPARATOR = '/';
}
