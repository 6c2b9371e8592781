/*
 * Represents a branch that goes to the then successor when the first int lies between zero
 * inclusive and the second int exclusive. The true and false jumps pass both locations to the
 * in-bounds and not-in-bounds emitter calls, and verify requires both operands to be ints.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.DoubleValueIf;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class IfIntInBounds extends DoubleValueIf {
    public IfIntInBounds(Value src1, Value src2,
                         Node fBranch, Node tBranch) {
        super(src1, src2, fBranch, tBranch);
    }

    public String getName() {
        return "unsigned<";
    }

    /**
     * Prints the test as a range rather than the short name. For operands printing as i and n the
     * text is 0 <= i && i < n, so i = 3 with n = 5 holds, while i = -1 or i = 5 does not.
     */
    protected void printCondition(PrintWriter out) {
        out.print("0 <= " + value1 + " && " + value1 + " < " + value2);
    }

    public void emitTrueJump(Emitter emitter, Node target)
                                     throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntInBoundsJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node target)
                                      throws CodeGenerationException {
        ((JavaOpEmitter) emitter).ifIntNotInBoundsJump
            (value1.getLocation(), value2.getLocation(),
             target.getLabel(emitter));
    }

    public final void verify() throws VerificationException {
        if(value1.getType() != JavaType.INT
           || value2.getType() != JavaType.INT)
            throw new VerificationException(this);
    }
}
