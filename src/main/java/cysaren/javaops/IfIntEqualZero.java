/*
 * Represents a branch on whether one int value equals zero, taking the then successor when it does
 * and the else successor otherwise. Both jumps are emitted through a JavaOpEmitter, which receives
 * the value's location and the target label. As a ZeroCheckOp it can be folded when an enclosing
 * test has already decided the value. As a CheckEliminator it passes its own outcome down to zero
 * checks on the same value inside its branches.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class IfIntEqualZero extends SingleValueIf
                            implements ZeroCheckOp, CheckEliminator {
    public IfIntEqualZero(Value src, Node fBranch, Node tBranch) {
        super(src, fBranch, tBranch);
    }

    public String getName() {
        return "== 0";
    }

    /**
     * Requires a JavaOpEmitter; any other Emitter fails the cast with a ClassCastException.
     */
    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntEqualZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }

    /**
     * The false jump uses the complementary test, not-equal-to-zero, so either successor can be
     * the one reached by a jump.
     */
    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntNotEqualZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }

    public final void verify() throws VerificationException {
        if(value.getType() != JavaType.INT)
            throw new VerificationException(this);
    }

    /**
     * Called when the value is already known to be zero at this op, so the test is certainly true
     * and the then branch is chosen; the assert requires that the value passed in is this op's own
     * source.
     */
    public void valueIsZero(Value value) {
        CompilerObject.assert_(value == this.value);
        selectThenBranch();
    }

    public void valueIsNonZero(Value value) {
        CompilerObject.assert_(value == this.value);
        selectElseBranch();
    }

    /**
     * The then branch is checked before the else branch, so a node that both report as containing
     * is told the value is zero. Readers that are not ZeroCheckOps, or that lie in neither branch,
     * are ignored. For example, with reader r1 in the then branch and r2 in the else branch, r1
     * gets valueIsZero and r2 gets valueIsNonZero.
     */
    public void propagateCheckElimination() {
        // Collect zero checks on the same value that lie in either branch,
        // then tell each one what the value is known to be there.
        Vector thenZeros = null;
        Vector elseZeros = null;
        int readerCount = value.getReaderCount();
        for(int i = 0; i < readerCount; i++) {
            Reader reader = value.getReader(i);
            Node node = reader.getNode();
            if(reader instanceof ZeroCheckOp) {
                if(thenBranchContains(node)) {
                    if(thenZeros == null)
                        thenZeros = new Vector();
                    thenZeros.add(reader);
                }
                else if(elseBranchContains(node)) {
                    if(elseZeros == null)
                        elseZeros = new Vector();
                    elseZeros.add(reader);
                }
            }
        }

        // Notification starts only after the reader scan has ended, so nothing done by valueIsZero
        // or valueIsNonZero runs while the getReader indices are still being walked.
        if(thenZeros != null) {
            int thenZeroCount = thenZeros.size();
            for(int i = 0; i < thenZeroCount; i++)
                ((ZeroCheckOp) thenZeros.get(i)).valueIsZero(value);
        }
        if(elseZeros != null) {
            int elseZeroCount = elseZeros.size();
            for(int i = 0; i < elseZeroCount; i++)
                ((ZeroCheckOp) elseZeros.get(i)).valueIsNonZero(value);
        }
    }
}
