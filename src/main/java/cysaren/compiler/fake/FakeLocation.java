/*
 * A named area plus an offset, printed as base@offset, e.g. local@8 or arg@0.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Location;

/**
 * Simple location for the fake architecture.
 */

public class FakeLocation
    extends Location
{
    private String base;
    private int offset;

    public FakeLocation(String base, int offset) {
	this.base = base;
	this.offset = offset;
    }

    public String toString() {
	return base + "@" + offset;
    }
}
