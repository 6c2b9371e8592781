/*
 * Places every local and parameter in int-sized slots of a FakeFrame and reports zero registers;
 * PROXY merges and shares resources only with itself.
 */
package cysaren.compiler.fake;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;

/**
 * A fake AllocationProxy; has no registers and allocates everything in the frame.
 */

public class FakeAllocationProxy extends AllocationProxy
{
	/**
	 * Private, so PROXY is the sole instance and the identity checks below hold.
	 */
	private FakeAllocationProxy() {}
	
	public static final FakeAllocationProxy PROXY =
			new FakeAllocationProxy();

	/**
	 * The frame must be a FakeFrame, or the cast throws ClassCastException.
	 */
	public Location allocateLocal (Frame frame) {
		return ((FakeFrame) frame).allocateIntLocal();
	}

	public Location allocateParameter (Frame frame) {
		return ((FakeFrame) frame).allocateIntParameter();
	}

	public int totalRegisters() {
		return 0;
	}

	public int availableRegisters(Frame frame) {
		return 0;
	}

	public boolean canMerge (AllocationProxy other) {
		return this == other;
	}
	
	public boolean sharesResources(AllocationProxy other) {
		return this == other;
	}

	public String getResourceName() {
		return "fake";
	}
}
