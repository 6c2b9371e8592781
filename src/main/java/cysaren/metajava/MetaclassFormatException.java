/*
 * Loader exception for malformed input, such as ArrayType.forPrimitive's illegal type tags.
 */
package cysaren.metajava;

public
class MetaclassFormatException extends MetaclassLoaderException {
    public MetaclassFormatException()
    {}

    public MetaclassFormatException(String message) {
	super(message);
    }
}
