/*
 * Defines a constant load whose value is an int but whose type is the return-address type. It is
 * emitted as an ordinary int constant load while keeping its own type in the graph.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Variable;

/**
 * Indicates that a return address value is to be pushed into a local
 * variable.
 */
public final class SetReturnAddress extends LoadConstant {

    public SetReturnAddress(Variable dest, int value) {
        super(dest);
        this.value = value;
    }

    private int value;

    /**
     * Get the value that's being set.
     */
    public int getValue() {
        return value;
    }

    /**
     * Emitted through the JavaOpEmitter's int constant load; the cast fails for other emitters.
     */
    public void emitLoad(Emitter code, Location location) throws CodeGenerationException {
        ((JavaOpEmitter)code).loadIntConstant(location, value);
    }

    /**
     * The immediate operand is whatever the target builds from the stored int.
     */
    public Location getImmediateLocation(TargetMachine target) {
        return target.immediateValue(value);
    }

    protected PotentialType computeType() {
        return ReturnAddressType.TYPE;
    }

    /**
     * Printed as, for example, returnAddress(7) for a stored value of 7.
     */
    public void printExpression(PrintWriter out) {
        out.print("returnAddress(" + value + ")");
    }

}
