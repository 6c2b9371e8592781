/*
 * A CompilationException subtype that the other loader exceptions here extend; the message is
 * optional.
 */
package cysaren.metajava;

import cysaren.compiler.CompilationException;

public
class MetaclassLoaderException extends CompilationException {
    public MetaclassLoaderException()
    {}

    public MetaclassLoaderException(String message) {
	super(message);
    }
}
