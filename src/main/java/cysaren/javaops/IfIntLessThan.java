/*
 * Represents a two-operand branch that goes to the then successor when the first int is less than
 * the second. The true case is emitted as a less-than jump and the false case as its complement,
 * greater-than-or-equal, through a JavaOpEmitter. setSource folds the test when both operands
 * become the same Value.
 */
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

public class IfIntLessThan extends DoubleValueIf {
    public IfIntLessThan(Value src1, Value src2,
                         Node fBranch, Node tBranch) {
        super(src1, src2, fBranch, tBranch);
    }

    public String getName() {
        return "<";
    }

    // x < x is always false, so equal sources select the else branch.
    protected void setSource(int index, Value value) {
        // selectElseBranch is tried only when the new source is the other operand. The field is
        // written if the operands differ or if that attempt returns false, so a failed fold leaves
        // an ordinary comparison of x with itself.
        if(index == 0) {
            if(value != value2 || ! selectElseBranch())
                value1 = value;
        }
        else {
            CompilerObject.assert_(index == 1);
            if(value != value1 || ! selectElseBranch())
                value2 = value;
        }
    }

    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntLessThanJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    /**
     * Emits the complement of <, so the jump to target is taken when value1 >= value2.
     */
    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntGreaterThanOrEqualJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    public final void verify() throws VerificationException {
        if(value1.getType() != JavaType.INT
           || value2.getType() != JavaType.INT)
            throw new VerificationException(this);
    }
}
