package cysaren.metajava;

/**
 * A {@link Metaobject} is any kind of object that can be 
 * encountered as source code.  Elements such as {@link Metaclass}, 
 * {@link Method}, and {@link Field}
 * all count as {@link Metaobject}s.
 */
public 
interface Metaobject {
    /**
     * Returns the name of the {@link Metaobject}.
     */
    public String getName();

    /**
     * Returns the fully-qualified name of the {@link Metaobject}.
     */
    public String getQualifiedName();

    /**
     * Returns the {@link Metaclass} (if any) in which this
     * {@link Metaobject} is declared.
     */
    public Metaclass /* may return null */ getDefiningClass();

    /**
     * Returns the {@link World} to which this {@link Metaobject}
     * belongs.
     */
    public World getWorld();

    /**
     * Returns the Java access specifier as a string.
     */
    public String accessLevel();

    /**
     * Returns true if this {@link Metaobject} is declared final.
     */
    public boolean isFinal();

    /**
     * Returns true if this {@link Metaobject} is declared abstract.
     */
    public boolean isAbstract();

    /**
     * Returns true if this {@link Metaobject} is declared public.
     */
    public boolean isPublic();
}
