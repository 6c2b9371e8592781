/*
 * Represents the void return type as one shared primitive-like type with zero size and zero VM
 * words, tagged 'V' in signatures. Asking for its array tag or its allocation proxy raises an
 * internal compiler error.
 */
package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;

public final class VoidType extends PrimitiveType
{
    private VoidType(String name)
    {
        super(name);
    }

    public static VoidType VOID = new VoidType("void");

    public int getSize()
    {
        return 0;
    }

    public int vmWords()
    {
        return 0;
    }

    public int getSignatureTypeTag()
    {
        return 'V';
    }

    public int getArrayTypeTag()
    {
        // Signatures never contain an array of void, so reaching this means a caller made an
        // error.
        throw new InternalCompilerError("void type has no array tag");
    }

    public AllocationProxy getAllocationProxy(TargetMachine target)
    {
        throw new InternalCompilerError("void type for live value");
    }
}
