/*
 * Hands out stack slots for a procedure's locals and parameters from two running offsets, one per
 * area. Each allocation returns a location at the current offset and then advances that offset by
 * the size the fake target reports for the kind, so slots in one area never overlap. Every
 * register count is zero.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Frame;
import cysaren.compiler.Location;

/**
 * Frame implementation for FakeMachine.
 */

public final class FakeFrame
   extends Frame
{
	/**
	 * Next free offset in the local area; starts at zero and only grows.
	 */
	private int sp;
	/**
	 * Next free offset in the argument area, kept apart from sp so locals and parameters both
	 * start at offset zero.
	 */
	private int argp;
	
	public FakeFrame() {
		super (FakeMachine.TARGET);
	}
	
	/**
	 * For example, if intSize were 4, two calls would return local@0 and then local@4.
	 */
	public Location allocateIntLocal () {
		Location loc = new FakeLocation ("local", sp);
		sp += target.intSize();
		return loc;
	}

	public Location allocateIntParameter () {
		Location loc = new FakeLocation ("arg", argp);
		argp += target.intSize();
		return loc;
	}

	public int availableIntRegisters() {
		return 0;
	}

	public Location allocateLongLocal () {
		Location loc = new FakeLocation ("local", sp);
		sp += target.longSize();
		return loc;
	}

	public Location allocateLongParameter () {
		Location loc = new FakeLocation ("arg", argp);
		argp += target.longSize();
		return loc;
	}


	public int availableLongRegisters() {
		return 0;
	}

	public Location allocateFloatLocal () {
		Location loc = new FakeLocation ("local", sp);
		sp += target.floatSize();
		return loc;
	}

	public Location allocateFloatParameter () {
		Location loc = new FakeLocation ("arg", argp);
		argp += target.floatSize();
		return loc;
	}

	public int availableFloatRegisters() {
		return 0;
	}

	public Location allocateDoubleLocal () {
		Location loc = new FakeLocation ("local", sp);
		sp += target.doubleSize();
		return loc;
	}

	public Location allocateDoubleParameter () {
		Location loc = new FakeLocation ("arg", argp);
		argp += target.doubleSize();
		return loc;
	}

	public int availableDoubleRegisters() {
		return 0;
	}

	public Location allocateRefLocal () {
		Location loc = new FakeLocation ("local", sp);
		sp += target.refSize();
		return loc;
	}

	public Location allocateRefParameter () {
		Location loc = new FakeLocation ("arg", argp);
		argp += target.refSize();
		return loc;
	}

	public int availableRefRegisters() {
		return 0;
	}
}
