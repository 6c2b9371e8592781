/*
 * Wraps an int constant as a Location of allocation size 1, printed as '#' plus the value, and
 * reports itself immediate.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class Immediate extends Location {
  private int value;

  public Immediate (int value) {
    super ("", 0, 1);
    this.value = value;
  }

  public int getValue () {
    return value;
  }

  public String toString () {
    return "#"+value;
  }

  public boolean isImmediate () {
    return true;
  }
}
