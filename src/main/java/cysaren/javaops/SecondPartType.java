package cysaren.javaops;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.metajava.PrimitiveType;

/**
 * Represents the type of the second part of a double or long value.
 */
public final class SecondPartType extends Type {

    /**
     * Create a second part type.
     */
    private SecondPartType(PrimitiveType type) {
        this.type = type;
    }

    /** The type of the second part */
    private Type type;

    public String toString() {
        // A null type is UNKNOWN, printed as "unknown:2".
        if (type == null) {
            return "unknown:2";
        }
        return type + ":2";
    }

    public boolean isSupertype(Type t) {
        // UNKNOWN accepts any second part. A typed one accepts only a second part whose type is
        // the same object.
        return t instanceof SecondPartType && 
            (type == null || type == ((SecondPartType)t).type);
    }

    public AllocationProxy getAllocationProxy(TargetMachine target) {
        // Second parts have no storage of their own, so reaching allocation is an error.
        throw new Error("second part type in live code");
    }

    public static final SecondPartType LONG =
        new SecondPartType(JavaType.LONG);
    public static final SecondPartType DOUBLE =
        new SecondPartType(JavaType.DOUBLE);
    public static final SecondPartType UNKNOWN =
        new SecondPartType(null);

}
