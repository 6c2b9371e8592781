/*
 * Represents float addition: BinaryFloatOp holds the destination and two operands, and emit passes
 * their locations to JavaOpEmitter.addFloat, declaring CodeGenerationException in its signature.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A class that adds two operands of float type.
 */
public class AddFloat extends BinaryFloatOp {
    public AddFloat(Variable dest, Value arg1, Value arg2) {
        super(dest, arg1, arg2);
    }

    public String getName() {
        return "+";
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter) emitter).addFloat(
            dest.getLocation(),
            source1.getLocation(),
            source2.getLocation());
    }
}
