package cysaren.machinecode;

import cysaren.compiler.Location;

/**
 * A machine register. When it holds a handle, unhandRef is the word the handle points at: the
 * object's address (dereferenceHandle). FP registers hold no handles and clear it.
 */
public class Register extends Location {
  public RegisterOffset unhandRef;
  private boolean allocated;

  public Register (String name, int regCode, int allocSize) {
    super (name, regCode, allocSize);
    unhandRef = new RegisterOffset (0, this, allocSize);
  }

  public boolean isAllocated () {
    return allocated;
  }

  public void setAllocated (boolean allocated) {
    this.allocated = allocated;
  }

  public String toString () {
    return name;
  }
}
