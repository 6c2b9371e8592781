/*
 * Models a float remainder in the SSA op graph; BinaryFloatOp holds the destination and two
 * sources, and emission passes their locations to the Java emitter's remFloat.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Compute the remainder of a (float, float) pair.
 */
public class RemFloat extends BinaryFloatOp {

    public RemFloat(Variable dest, Value source1, Value source2) {
        super(dest, source1, source2);
    }

    public String getName() {
        return "%";
    }

    /**
     * The cast fails unless the emitter is a JavaOpEmitter; the locations go in as destination,
     * first source, second source.
     */
    public void emit(Emitter code) throws CodeGenerationException {
        ((JavaOpEmitter)code).remFloat(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }
}
