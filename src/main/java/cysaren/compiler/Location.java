package cysaren.compiler;

/*
 * Abstract base class for all locations (variables and constants).
 * Provides a name for the location that may be printed for
 * debugging, etc.
 */
public abstract class Location {
  public boolean isImmediate () {
    return false;
  }

  public boolean isRegister () {
    return false;
  }
  
  public int getRegCode () {
    return regCode;
  }

  public Location (String name, int code, int allocSize) {
    this.name = name;
    regCode = code;
    this.allocSize = allocSize;
  }

  public int getAllocSize () {
    return allocSize;
  }

  /**
   * The defaults are regCode 0 and allocSize 1. isRegister() stays false unless overridden, so
   * getRegCode() alone cannot tell a real code 0 from this default.
   */
  public Location () {    // used by subclasses only
    name = "anonymous";
    regCode = 0;
    allocSize = 1;
  }

  private int allocSize;

  protected String name;
  protected int regCode;
}
