package cysaren.compiler.fake;

import cysaren.compiler.Location;

/**
 * An immediate value for the fake architecture.
 */

public class FakeImmediate
   extends Location
{
	private int value;
	
	public FakeImmediate(int value) {
		this.value = value;
	}
	
	/**
	 * Printed as "#value", for example #6, which sets it apart from frame slots.
	 */
	public String toString() {
		return "#" + value;
	}
	
	public boolean isImmediate() {
		return true;
	}
}
