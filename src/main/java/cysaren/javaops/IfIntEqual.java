package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.DoubleValueIf;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Branches to the then node when two int operands are equal. Comparing a value with itself is
 * folded into the then branch.
 */
public class IfIntEqual extends DoubleValueIf implements CheckEliminator
{
    public IfIntEqual(Value value1, Value value2, Node next1, Node next2) {
        super(value1, value2, next1, next2);
    }

    public String getName() {
        return "==";
    }

    /**
     * Replaces operand n; if the new value is the other operand,
     * the "then" branch is selected instead.
     */
    protected void setSource(int n, Value value) {
        // n must be 0 or 1; any other index fails the assertion.
        if (n == 0) {
            // When the new operand is the other operand and selectThenBranch returns true, the
            // field is left as it was. Otherwise the operand is stored.
            if (value != value2 || !selectThenBranch()) {
                value1 = value;
            }
        }
        else {
            CompilerObject.assert_(n == 1);
            if (value != value1 || !selectThenBranch()) {
                value2 = value;
            }
        }
    }

    public void propagateCheckElimination() {
        /* If the same value is compared against itself, it must be equal
         * to itself so the "then" branch is selected.
         */
        if (value1 == value2) {
            selectThenBranch();
        }
    }

    public void verify() throws VerificationException {
        // Both operands must be exactly INT.
        if (value1.getType() != JavaType.INT || value2.getType() != JavaType.INT) {
            throw new VerificationException(this);
        }
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifIntEqualJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }

    /**
     * The false case is emitted as a not-equal jump to dest.
     */
    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifIntNotEqualJump(value1.getLocation(), value2.getLocation(), dest.getLabel(emitter));
    }
}
