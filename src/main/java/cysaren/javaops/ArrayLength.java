/*
 * Represents reading an array's length as a single-source SSA op that produces an int. emit passes
 * the result and array locations to JavaOpEmitter.arrayLength, and verify rejects a source whose
 * type is not an array type.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * A class that loads the length of an array.
 */
public class ArrayLength extends UnaryOp {
    //
    // Constructors
    //

    public ArrayLength(Variable dest, Value array) {
        super(dest, array);
    }

    //
    // Accessors
    //

    public boolean isSideEffectFree() {
        // The op reports itself as both side-effect free and pure.
        return true;
    }

    public boolean isPure() {
        return true;
    }

    //
    // Code generation
    //

    public void emit(Emitter em) throws CodeGenerationException {
        ((JavaOpEmitter) em).arrayLength(
            dest.getLocation(),
            source.getLocation());
    }

    /**
     * The result is int whatever the array's element type.
     */
    protected PotentialType computeType() {
        return JavaType.INT;
    }

    //
    // Verification
    //

    public void verify() throws VerificationException {
        // Verification fails with the offending type in the message whenever the source is not an
        // array.
        if (!JavaType.isArrayType(source.getType())) {
            throw new VerificationException(this,
                source.getType() + " is not an array type");
        }
    }

    //
    // Printing operations
    //

    public void printExpression(PrintWriter out) {
        // The op prints as the source's string form followed by ".length".
        out.print(source + ".length");
    }
}
