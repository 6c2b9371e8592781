package cysaren.metajava.standalone;

/**
 * Interface for callback during attribute installation.
 */
interface AttributeReader
{
	/**
	 * Returns null for an attribute name with no handler, as StandaloneCode's table lookup does.
	 */
	AttributeHandler attributeHandler(String attributeName);
}
