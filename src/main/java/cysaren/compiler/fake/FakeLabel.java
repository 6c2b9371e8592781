package cysaren.compiler.fake;

import cysaren.compiler.Label;

/**
 * A label for the fake architecture.
 */

public class FakeLabel
   extends Label
{
	public FakeLabel(String name) {
		super(name);
	}
}
