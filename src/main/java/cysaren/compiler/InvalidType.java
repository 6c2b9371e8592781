package cysaren.compiler;

/**
 * Singleton class representing an invalid <code>Type</code>.  An
 * invalid type represents a value not reachable because of an
 * inconsistent program, for example reading an uninitialized
 * affine value.
 *
 */
public final class InvalidType extends Type {
  private InvalidType () {
  }

  public static final InvalidType INVALID = new InvalidType();

  /**
   * An identity test. The private constructor leaves INVALID as the only instance.
   */
  public boolean isSupertype (Type sub) {
    return sub == this;
  }

  public String toString () {
    return "invalid";
  }

  public AllocationProxy getAllocationProxy (TargetMachine target) {
    // Reaching allocation with this type means inconsistent code reached emission. The Error is
    // unchecked.
    throw new Error("invalid type in live code");
  }
}
