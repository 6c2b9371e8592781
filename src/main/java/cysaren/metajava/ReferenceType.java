/*
 * Base for the reference types, including NullType. It fixes each value at one VM word and at the
 * target machine's reference size, and it defines the shared rules for supertypes and
 * compatibility.
 */
package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.compiler.UnionType;
import cysaren.compiler.java.JavaMachine;

public abstract class ReferenceType extends JavaType
{
    public final int getValueSize(TargetMachine machine)
    {
        return machine.refSize();
    }

    public final int vmWords()
    {
        return 1;
    }

    public abstract boolean implementsInterface(Metaclass metaclass);

    public boolean isReference()
    {
        return true;
    }

    public boolean isJavaLangObject()
    {
        return false;
    }

    public AllocationProxy getAllocationProxy(TargetMachine target)
    {
        // The cast requires the target to be a JavaMachine; any other TargetMachine causes a
        // ClassCastException here.
        return ((JavaMachine) target).getRefAllocationProxy();
    }

    public boolean isSupertype(Type type)
    {
        // A union type counts as a subtype only when its own isSubtype accepts this type.
        return (type.equals(this) || type instanceof NullType || (type instanceof UnionType && ((UnionType) type).isSubtype(this)));
    }


    public boolean isCompatible(Type type)
    {
        // Any two reference types count as compatible here; every other case falls back to the
        // JavaType rule.
        return (type instanceof ReferenceType || super.isCompatible(type));
    }

    public abstract ReferenceType commonSupertype(ReferenceType type) throws MetaclassLoaderException;
}
