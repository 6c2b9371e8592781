/*
 * Represents int division as a binary op named "/". The operand checks and typing come from
 * BinaryIntOp, and emit passes the destination, dividend and divisor locations to the Java op
 * emitter.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class DivInt extends BinaryIntOp {
    public DivInt (Variable dest, Value source1, Value source2) {
	super(dest, source1, source2);
    }

    public String getName () {
	return "/";
    }
    
    /**
     * The operand order matters because division is not commutative. source1 is divided by
     * source2.
     */
    public void emit (Emitter emitter)
	throws CodeGenerationException {
	((JavaOpEmitter) emitter).divInt(dest.getLocation(),
					 source1.getLocation(),
					 source2.getLocation());
    }
}
