/*
 * Represents a branch on whether one int value is greater than zero, with the then successor taken
 * when it is. The true jump tests greater-than-zero and the false jump tests the complement,
 * less-than-or-equal-to-zero, each emitted by a JavaOpEmitter at the value's location.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class IfIntGreaterThanZero extends SingleValueIf {
    public IfIntGreaterThanZero(Value src, Node fBranch, Node tBranch) {
        super(src, fBranch, tBranch);
    }
    
    public String getName() {
        return "> 0";
    }
    
    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntGreaterThanZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }
    
    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntLessThanOrEqualZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }
    
    /**
     * Rejects any source whose type is not JavaType.INT; the types are compared by identity.
     */
    public final void verify() throws VerificationException {
        if(value.getType() != JavaType.INT)
            throw new VerificationException(this);
    }
}
