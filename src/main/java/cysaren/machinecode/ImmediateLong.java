/*
 * Wraps a long constant as a Location of allocation size 2, printed with a trailing L, with its
 * 32-bit halves readable separately.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class ImmediateLong extends Location {
  private long value;

  public ImmediateLong (long value) {
    super ("", 0, 2);
    this.value = value;
  }

  public long getValue () {
    return value;
  }

  public String toString () {
    return "#"+value+"L";
  }

  /**
   * The shift keeps the sign: for -1L both halves are -1.
   */
  public int getValueHi () {
    return (int) (value >> 32);
  }

  public int getValueLo () {
    return (int) value;
  }

  public boolean isImmediate () {
    return true;
  }
}
