/*
 * An SSA binary operation that keeps its operator as plain text, which the emitter prints
 * verbatim; its result is always typed as the fake int type.
 */
package cysaren.compiler.fake;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * BinaryOp implementation for FakeMachine.
 */

class FakeBinaryOp
   extends cysaren.ssakit.BinaryOp
{
	String name;
	
	public FakeBinaryOp (Variable dest, String name,
			Value source1, Value source2)
	{
		super (dest, source1, source2);
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Writes dest := source1 name source2 using the locations already assigned to the three
	 * values, e.g. local@8 := local@0 + #1.
	 */
	public void emit(Emitter emitter)
		throws CodeGenerationException
	{
		((FakeEmitter) emitter).binaryOp(dest.getLocation(),
				source1.getLocation(), name, source2.getLocation());
	}
	
	public void verify() {}

	protected PotentialType computeType() {
		return FakeIntType.INT;
	}
}
