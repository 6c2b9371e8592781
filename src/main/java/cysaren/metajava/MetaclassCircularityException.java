/*
 * A MetaclassLoaderException subtype carrying an optional message; it adds no state.
 */
package cysaren.metajava;

public
class MetaclassCircularityException extends MetaclassLoaderException {
    public MetaclassCircularityException()
    {}

    public MetaclassCircularityException(String message) {
	super(message);
    }
}
