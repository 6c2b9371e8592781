package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.metajava.PrimitiveType;
import cysaren.ssakit.NullaryOp;
import cysaren.ssakit.Variable;

/**
 * Set the second part of a two-word value.
 */
public class SetSecondPart extends NullaryOp {

    /** The type of the operation */
    private PrimitiveType type;

    /**
     * Create an instruction to set the second part of a two-
     * word value of unknown type.
     */
    public SetSecondPart(Variable dest) {
        super(dest);
        // A null type means unknown, and computeType maps it to UNKNOWN.
        this.type = null;
    }

    /**
     * Create an instruction to set the second part of a two-
     * word value, explicitly having only the specified type.
     */
    public SetSecondPart(Variable dest, PrimitiveType type) {
        super(dest);
        this.type = type;
    }

    public void printExpression(PrintWriter out) {
        // An unknown part prints as "<:2>".
        out.print("<");
        if (type != null) {
            out.print(type);
        }
        out.print(":2>");
    }

    /**
     * The second part produces no code. It only gives the second word a type.
     */
    public final void emit(Emitter code) {
        /* no op */
    }

    protected PotentialType computeType() {
        if (type == JavaType.LONG) {
            return SecondPartType.LONG;
        } else if (type == JavaType.DOUBLE) {
            return SecondPartType.DOUBLE;
        } else {
            // Only LONG, DOUBLE or null are accepted. Any other primitive type trips this
            // assertion.
            CompilerObject.assert_(type == null);
            return SecondPartType.UNKNOWN;
        }
    }

    public void verify() {
        // no verification to perform
    }

}
