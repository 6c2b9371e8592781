/*
 * Represents a branch on whether two references are the same, with the then successor taken when
 * they are. setSource folds the test toward the then branch when both operands become one Value.
 * propagateCheckElimination does the same for operands that are already identical when that pass
 * runs. Jumps go through a JavaOpEmitter as reference equal or not-equal comparisons.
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

public class IfRefEqual extends DoubleValueIf
                        implements CheckEliminator {
    public IfRefEqual(Value src1, Value src2,
                      Node fBranch, Node tBranch) {
        super(src1, src2, fBranch, tBranch);
    }

    public String getName() {
        return "==";
    }

    // x == x is always true, so equal sources select the then branch.
    protected void setSource(int index, Value value) {
        // The field is left unassigned only when the new source matches the other operand and
        // selectThenBranch returns true.
        if(index == 0) {
            if(value != value2 || ! selectThenBranch())
                value1 = value;
        }
        else {
            CompilerObject.assert_(index == 1);
            if(value != value1 || ! selectThenBranch())
                value2 = value;
        }
    }

    /**
     * Only identical Value objects are folded; two different Values that might refer to the same
     * object at run time keep the test.
     */
    public void propagateCheckElimination() {
        if(value1 == value2)
            selectThenBranch();
    }

    public void emitTrueJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifRefEqualJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifRefNotEqualJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    /**
     * Each operand must have a type that JavaType.isReference accepts; a primitive on either side
     * fails verification.
     */
    public void verify() throws VerificationException {
        if(! (JavaType.isReference(value1.getType())
              && JavaType.isReference(value2.getType())))
            throw new VerificationException(this);
    }
}
