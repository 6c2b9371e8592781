/*
 * A two-operand branch node whose condition is value1 <= value2 over double values. The code
 * generator asks for a true or a false jump toward a destination node. Each request goes to the
 * matching JavaOpEmitter jump, built from both operands' locations and the destination's label.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.DoubleValueIf;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class IfDoubleLessThanOrEqual extends DoubleValueIf
{
    public IfDoubleLessThanOrEqual(Value value1, Value value2, Node next1, Node next2) {
        super(value1, value2, next1, next2);
    }

    @Override
    public String getName() {
        return "<=";
    }

    @Override
    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifDoubleLessThanOrEqualJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }

    /**
     * The inverse of emitTrueJump: the jump to dest is taken when value1 <= value2 does not hold.
     */
    @Override
    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).unlessDoubleLessThanOrEqualJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }

    /**
     * Both operands must be exactly JavaType.DOUBLE, compared by identity; any other operand type
     * makes verification throw with this node as the culprit.
     */
    @Override
    public final void verify() throws VerificationException {
        if (value1.getType() != JavaType.DOUBLE || value2.getType() != JavaType.DOUBLE) {
            throw new VerificationException(this);
        }
    }
}
