/*
 * Represents a branch on whether one reference is null, with the then successor taken when it is.
 * Both jumps are emitted through a JavaOpEmitter at the value's location. As a NullCheckOp it can
 * be folded when an enclosing test already decided nullness. As a CheckEliminator it tells null
 * checks on the same value in each branch what they may assume there.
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

public class IfRefEqualNull extends SingleValueIf
                            implements NullCheckOp, CheckEliminator {
    public IfRefEqualNull(Value src, Node fBranch, Node tBranch) {
        super(src, fBranch, tBranch);
    }

    public String getName() {
        return "== null";
    }

    /**
     * Requires a JavaOpEmitter; any other Emitter fails the cast with a ClassCastException.
     */
    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifRefEqualNullJump
            (value.getLocation(), target.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifRefNotEqualNullJump
            (value.getLocation(), target.getLabel(emitter));
    }

    public void verify() throws VerificationException {
        if(! JavaType.isReference(value.getType()))
            throw new VerificationException(this);
    }

    /**
     * Called when the value is already known to be null at this op, so the test is certainly true
     * and the then branch is chosen; the assert requires that the value passed in is this op's own
     * source.
     */
    public void valueIsNull(Value value) {
        CompilerObject.assert_(value == this.value);
        selectThenBranch();
    }

    /**
     * Known non-null means the test is certainly false, so the else branch is chosen.
     */
    public void valueIsNotNull(Value value) {
        CompilerObject.assert_(value == this.value);
        selectElseBranch();
    }

    /**
     * The then branch is checked before the else branch, so a node that both report as containing
     * is told the value is null. Readers that are not NullCheckOps, or that lie in neither branch,
     * are ignored. For example, a null check r1 in the then branch gets valueIsNull, and r2 in the
     * else branch gets valueIsNotNull.
     */
    public void propagateCheckElimination() {
        // Collect null checks on the same value that lie in either branch,
        // then tell each one what the value is known to be there.
        Vector thenNulls = null;
        Vector elseNulls = null;
        int readerCount = value.getReaderCount();
        for(int i = 0; i < readerCount; i++) {
            Reader reader = value.getReader(i);
            Node node = reader.getNode();
            if(reader instanceof NullCheckOp) {
                if(thenBranchContains(node)) {
                    if(thenNulls == null)
                        thenNulls = new Vector();
                    thenNulls.add(reader);
                }
                else if(elseBranchContains(node)) {
                    if(elseNulls == null)
                        elseNulls = new Vector();
                    elseNulls.add(reader);
                }
            }
        }

        // Notification starts only after the reader scan has ended, so nothing done by valueIsNull
        // or valueIsNotNull runs while the getReader indices are still being walked.
        if(thenNulls != null) {
            int thenNullCount = thenNulls.size();
            for(int i = 0; i < thenNullCount; i++)
                ((NullCheckOp) thenNulls.get(i)).valueIsNull(value);
        }
        if(elseNulls != null) {
            int elseNullCount = elseNulls.size();
            for(int i = 0; i < elseNullCount; i++)
                ((NullCheckOp) elseNulls.get(i)).valueIsNotNull(value);
        }
    }
}
