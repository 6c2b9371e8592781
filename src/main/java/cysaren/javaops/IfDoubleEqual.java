/*
 * A conditional branch on two double values being equal. verify requires both values to be typed
 * exactly as double, and the emitter can jump either on equality or on its absence.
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

public class IfDoubleEqual extends DoubleValueIf {
    public IfDoubleEqual(Value value1, Value value2,
			 Node thenNode, Node elseNode) {
	super(value1, value2, thenNode, elseNode);
    }

    public String getName() { return "=="; }

    public void verify() throws VerificationException {
	// Compared by identity with JavaType.DOUBLE, so only values typed exactly as double pass.
	if(! (value1.getType() == JavaType.DOUBLE &&
	      value2.getType() == JavaType.DOUBLE))
	    throw new VerificationException(this);
    }

    public void emitTrueJump(Emitter emitter, Node dest)
	    throws CodeGenerationException {
	((JavaOpEmitter)emitter)
		.ifDoubleEqualJump(value1.getLocation(),
				   value2.getLocation(),
				   dest.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node dest)
	    throws CodeGenerationException {
	((JavaOpEmitter)emitter)
		.unlessDoubleEqualJump(value1.getLocation(),
				       value2.getLocation(),
				       dest.getLabel(emitter));
    }
}
