/*
 * A branch on one value that takes the true successor when the value is nonzero; the true jump
 * tests != 0 and the false jump tests == 0, both on the value's assigned location.
 */
package cysaren.compiler.fake;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

class IfNotZero
    extends cysaren.ssakit.SingleValueIf
{
    public IfNotZero(Value value, Node trueSuccessor, Node falseSuccessor)
    {
	super(value, trueSuccessor, falseSuccessor);
    }

    public String getName() {
	return "!= 0";
    }

    public void emitTrueJump(Emitter e, Node dest)
	throws CodeGenerationException
    {
	((FakeEmitter) e).ifNotZeroJump(value.getLocation(), dest);
    }

    public void emitFalseJump(Emitter e, Node dest)
	throws CodeGenerationException
    {
	((FakeEmitter) e).ifZeroJump(value.getLocation(), dest);
    }

    public void verify() {}
}
