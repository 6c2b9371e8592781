/*
 * The single integer type of the fake target: only FakeIntType instances count as its subtypes,
 * and allocation goes through the machine's fake proxy.
 */
package cysaren.compiler.fake;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;

/**
 * Simple integer type implementation for FakeMachine.
 */

class FakeIntType
   extends Type
{
	public static final FakeIntType INT = new FakeIntType();
    
    public boolean isSupertype(Type sub) {
       return sub instanceof FakeIntType;
    }

    public final String toString() {
        return "int";
    }
	
	/**
	 * target must be a FakeMachine.
	 */
	public AllocationProxy getAllocationProxy(TargetMachine target) {
		return ((FakeMachine) target).getFakeAllocationProxy();
	}
}
