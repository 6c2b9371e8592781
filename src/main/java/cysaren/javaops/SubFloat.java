/*
 * Float subtraction op: it keeps its result and two operands in BinaryFloatOp, prints as "-", and
 * emits through the Java op emitter with the result location first, then both operands.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class SubFloat extends BinaryFloatOp {

    public SubFloat(Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }
    
    public String getName() {
	return "-";
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter) emitter).subFloat(dest.getLocation(), source1.getLocation(), source2.getLocation());
    }
}
