package cysaren.metajava;

/**
 * Describes a field of a {@link Metaclass}.
 */
public 
interface Field extends Member  {
    /**
     * Returns the {@link JavaType} of this {@link Field}.
     */
    public JavaType getType() throws MetaclassLoaderException;

    /**
     * Returns the instance offset in bytes for this {@link Field}.
     */
    public int getInstanceOffset() throws MetaclassLoaderException;

    /**
     * Returns true if this {@link Field} has an initial constant value.
     */
    public boolean hasConstantValue();

    /**
     * If this {@link Field} has a constant value, return it.
     */
    public Object getConstantValue();
}
