/*
 * Models a double remainder in the SSA op graph; BinaryDoubleOp holds the destination and two
 * sources, and emission passes their locations to the Java emitter's remDouble.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Compute the remainder of a (double, double) pair.
 */
public class RemDouble extends BinaryDoubleOp {

    public RemDouble(Variable dest, Value source1, Value source2) {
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
        ((JavaOpEmitter)code).remDouble(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
