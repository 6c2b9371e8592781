/*
 * An SSA op that reads the element class of an array value into dest. It has no side effects,
 * counts as pure, and its result is typed as the world's class Class.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class GetArrayElementClass extends UnaryOp {
    public GetArrayElementClass(Variable dest,
				Value array) {
	super(dest, array);
    }

    public boolean isSideEffectFree() {
	return true;
    }

    public boolean isPure() {
	return true;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter)emitter)
		.getArrayElementClass(dest.getLocation(),
				      source.getLocation());
    }

    protected PotentialType computeType() {
	// The result type comes from the flowgraph's world, so the op must sit in a JavaFlowgraph.
	return ((JavaFlowgraph)getFlowgraph()).getWorld().getClassClass();
    }

    public void verify() throws VerificationException {
	// The source must be statically typed as an array, or be null as for other array ops.
	if(! JavaType.isArrayType(source.getType()))
	    throw new VerificationException(this);
    }

    public void printExpression(PrintWriter stream) {
	// Prints as the source followed by .elementClass; String.valueOf keeps a null source
	// printable.
	stream.print(new StringBuffer (String.valueOf(source))
		     .append(".elementClass").toString());
    }
}
