package cysaren.metajava;

import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;

/**
 * A non-reference type named by a one-character signature tag.
 */
public abstract class PrimitiveType extends JavaType
{

    // class name encoding
    public final String getInternalClassName()
    {
        // The internal class name is the tag as a one-character string. For example, void's tag
        // 'V' gives "V".
        return String.valueOf((char) this.getSignatureTypeTag());
    }

    // primitive type signature encoding
    public abstract int getSignatureTypeTag();

    // primitive array encoding
    public abstract int getArrayTypeTag();

    // the value size is the primitive's own size
    public int getValueSize(TargetMachine machine)
    {
        return getSize();
    }

    public abstract int getSize();

    // type name
    private String name;

    public PrimitiveType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    // a primitive type is a supertype only if it is identical to its subtype
    public boolean isSupertype(Type sub)
    {
        // No widening between distinct primitives is modelled here. Only the same type counts.
        return equals(sub);
    }

    // primitive types are not pointers
    public boolean isReference()
    {
        return false;
    }
}
