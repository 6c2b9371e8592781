package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Branches on a long being zero; the then branch is taken when the value is 0L.
 */
public class IfLongEqualZero extends SingleValueIf {
    public IfLongEqualZero(Value src, Node fBranch, Node tBranch) {
        super(src, fBranch, tBranch);
    }
    
    public String getName() {
        return "== 0";
    }
    
    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifLongEqualZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }
    
    /**
     * The false jump uses != 0, the exact inverse, so every long takes exactly one jump.
     */
    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifLongNotEqualZeroJump
            (value.getLocation(), target.getLabel(emitter));
    }
    
    public final void verify() throws VerificationException {
        if(value.getType() != JavaType.LONG)
            throw new VerificationException(this);
    }
}
