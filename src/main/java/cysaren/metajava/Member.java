package cysaren.metajava;

/**
 * A {@link Member} in the {@link cysaren.metajava} meta family is
 * a {@link Field} or a {@link Method}.
 */
public 
interface Member extends Metaobject {
    /**
     * Returns true if this {@link Member} is static.
     */
    public boolean isStatic();

    /**
     * Returns true if this {@link Member} is volatile.
     */
    public boolean isVolatile();

    /**
     * Returns true if this {@link Member} is transient.
     */
    public boolean isTransient();

    /**
     * Returns true if this {@link Member} is synchronized.
     */
    public boolean isSynchronized();

    /**
     * Returns true if this {@link Member} is native.
     */
    public boolean isNative();

    /** 
     * Returns true if this {@link Member} is private.
     */
    public boolean isPrivate();

    /**
     * Returns true if this {@link Member} is protected.
     */
    public boolean isProtected();

    /**
     * Returns true if this {@link Member} is not public, protected,
     * or private.
     */
    public boolean isDefaultAccess();

    /**
     * Returns the Java access modifier as a string.
     */
    public String accessibility();
}
