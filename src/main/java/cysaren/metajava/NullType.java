/*
 * Models the type of the null literal as one shared instance that fits wherever a reference is
 * expected: it implements every interface, is a subtype of any reference type, and merges into the
 * other side of a common-supertype query.
 */
package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;

public final class NullType extends ReferenceType
{
    private NullType()
    {
    }

    public static final NullType TYPE = new NullType();

    public boolean implementsInterface(Metaclass metaclass)
    {
        return true;
    }

    public boolean isSubtype(Type type)
    {
        // Also accepts a non-reference type that lists null as its subtype through its own
        // isSupertype.
        return (type instanceof ReferenceType || type.isSupertype(this));
    }

    public String toString()
    {
        return "nulltype";
    }

    public String getInternalClassName()
    {
        throw new InternalCompilerError();
    }

    public ReferenceType commonSupertype(ReferenceType type)
    {
        return type;
    }
}
