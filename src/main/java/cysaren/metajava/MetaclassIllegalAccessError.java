/*
 * Loader exception whose message names the accessing method, the used metaobject and its access
 * level; both objects are kept in fields.
 */
package cysaren.metajava;

public
class MetaclassIllegalAccessError extends MetaclassLoaderException {
    public MetaclassIllegalAccessError(Method accessor, Metaobject metaobject) {
	super(accessor.getQualifiedName() + ": use of "
	      + metaobject.getQualifiedName() + " violates "
	      + metaobject.accessLevel() + " access");

	this.accessor = accessor;
	this.metaobject = metaobject;
    }

    private final Method accessor;
    private final Metaobject metaobject;
}
