/*
 * Models a long remainder in the SSA op graph; BinaryLongOp holds the destination and two sources,
 * and emission passes their locations to the Java emitter's remLong.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * Compute the remainder of a (long, long) pair.
 */
public class RemLong extends BinaryLongOp {

    public RemLong(Variable dest, Value source1, Value source2) {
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
        ((JavaOpEmitter)code).remLong(dest.getLocation(),
            source1.getLocation(), source2.getLocation());
    }

}
