/*
 * A memory operand: a base register plus a signed byte offset, as a Location of the given
 * allocation size, printed like *(r-4):1.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class RegisterOffset extends Location {
  public int byteOffset;
  RegisterOffset secondHalf;
  public Register baseRegister;

  public RegisterOffset (int byteOffset, Register r, int allocSize) {
    super ("", 0, allocSize);
    this.byteOffset = byteOffset;
    this.baseRegister = r;
  }

  /**
   * For allocation size 2, lazily builds and caches a size-1 operand 4 bytes further on; otherwise
   * returns the field unchanged.
   */
  public RegisterOffset getSecondHalf () {
    if (getAllocSize () == 2 && secondHalf == null) {
      secondHalf = new RegisterOffset (byteOffset + 4, baseRegister, 1);
    }
    return secondHalf;
  }

  public String toString () {
    String offset;
    if (byteOffset >= 0) {
      offset = "+" + byteOffset;
    } else {
      offset = "" + byteOffset;
    }
    return "*(" + baseRegister + offset + "):" + getAllocSize ();
  }

}
