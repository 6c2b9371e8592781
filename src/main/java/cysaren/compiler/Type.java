package cysaren.compiler;

/**
 * The most basic class for Type-related objects used by the Compiler interface.
 * A <b/>Type</b> represents a type and <code>toString()</code> in a
 * unique formatting method that allows equality checking between Objects.
 * Subclasses must override <code>toString()</code> so that it presents
 * a unique formatting (where <code>name1.equals(name2)</code> is equivalent
 * to <code>name1 == name2</code>).
 * <br> <b/>Warning:</b> subclasses may be unable to reliably check on
 * the internal structure of subclasses by comparing canonical formats,
 * so they should override isCompatible()
 * @see PotentialType
 *
 */
public abstract class Type extends PotentialType {
  //
  // management methods
  //

  public abstract AllocationProxy getAllocationProxy (TargetMachine target);

  /**
   * Compatible when equal, or when a UnionType argument accepts this. The union side is asked
   * because UnionType.isCompatible defers to its first component.
   */
  public boolean isCompatible (Type type) {
    return equals(type)
            || ((type instanceof UnionType) && ((UnionType)type).isCompatible(this));
  }

  /**
   * Inverted onto isSupertype, so each subclass defines the relation only once.
   */
  public boolean isSubtype (Type sup) {
    return sup.isSupertype(this);
  }

  public abstract boolean isSupertype (Type sub);

  /**
   * A null argument means no type, so a.union(null) returns a unchanged. Incompatible types give
   * InvalidType.INVALID.
   */
  public final Type union (Type type) {
    if (type == null) return this;
    return UnionType.union(this, type);
  }
}	// END-CLASS
