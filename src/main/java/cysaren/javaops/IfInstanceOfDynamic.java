/*
 * A branch on whether value1 is an instance of a type supplied at run time as value2, not fixed at
 * construction. Both operand locations go to the emitter's dynamic instanceof jumps.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.DoubleValueIf;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class IfInstanceOfDynamic extends DoubleValueIf
{
    public IfInstanceOfDynamic(Value value, Value type, Node next1, Node next2) {
        super(value, type, next1, next2);
    }

    protected void printCondition(PrintWriter stream) {
        stream.print(value1 + " instanceof " + value2);
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifInstanceOfDynamicJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }

    /**
     * The inverse of emitTrueJump: the jump to dest is taken when value1 is not an instance of the
     * type held in value2.
     */
    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifNotInstanceOfDynamicJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }

    public void verify() throws VerificationException {
    }

}
