/*
 * An SSA instruction that sets a variable to a fixed int. It prints as the bare number, emits a
 * constant load through the fake emitter, and asks the target for an immediate location. Its value
 * also feeds hashing and equality, so value partitioning tells loads of different constants apart.
 */
package cysaren.compiler.fake;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

/**
 * LoadConstant implementation for FakeMachine.
 */

class FakeLoadConstant
   extends cysaren.ssakit.LoadConstant
{
    private int value;

    public FakeLoadConstant(Variable dest, int value)
    {
	super(dest);
	this.value = value;
    }

    /** Print 'rhs' of statement without assignment or trailing reference
        edges. */
    public void printExpression(java.io.PrintWriter stream) {
	stream.print(value);
    }

    /** Generate a machine-specific LOAD instruction. */
    public void emitLoad(Emitter e, Location dest)
	throws CodeGenerationException
    {
	((FakeEmitter) e).loadConstant(dest, value);
    }

    /** Allocate an immediate location, if available. */
    protected Location getImmediateLocation(TargetMachine target) {
		// FakeMachine answers with a FakeImmediate for any int, printed as #value.
		return target.immediateValue(value);
    }

    protected PotentialType computeType() {
		return FakeIntType.INT;
    }
    
    //---------------------------------------------------------------
    // Subclass visible
    //---------------------------------------------------------------
    
    protected int valueHash(ValuePartition partition) {
		// Mixes the constant into the inherited hash, so loads of 1 and 2 usually land in
		// different buckets.
		return ValuePartition.combineHash(super.valueHash(partition), value);
    }
    
    /**
     * Thanks to short-circuit &&, the cast runs only after the inherited test passes; then loads
     * of 1 and 1 match while 1 and 2 do not.
     */
    protected boolean equalsInPartition(Op x, ValuePartition partition) {
    	return super.equalsInPartition(x, partition) &&
    		value == ((FakeLoadConstant) x).value;
    }
}
