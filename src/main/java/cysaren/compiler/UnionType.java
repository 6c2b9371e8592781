/*
 * Represents a value that may hold any of several compatible types, kept as an array of
 * components. union is the entry point: it gives the invalid type for incompatible inputs, or the
 * wider input when one already covers the other, and otherwise builds a new union through
 * extendUnion or combineUnions, which drop components subsumed by another. Compatibility and
 * allocation queries defer to the first component.
 */
package cysaren.compiler;

/**
 * Generalized type for a value that can be of several compatible types.
 * The union of incompatible types yields the invalid type.
 *
 */
public final class UnionType extends Type {
  /**
   * Private, so instances are only made by the union helpers; the array is stored as given.
   */
  private UnionType (Type[] types) {
    this.types = types;
  }

  public int getComponentCount () {
    return types.length;
  }

  public Type getComponent (int n) {
    return types[n];
  }

  /**
   * The whole union is allocated with its first component's proxy.
   */
  public AllocationProxy getAllocationProxy (TargetMachine target) {
    return types[0].getAllocationProxy(target);
  }

  /**
   * The subtype tests run before any construction, so a type already covered by the other input is
   * returned unwrapped instead of being put in a new union.
   */
  static Type union (Type t1, Type t2) {
    if (! t1.isCompatible(t2))
      return InvalidType.INVALID;
    else if (t1.isSubtype(t2))
      return t2;
    else if (t2.isSubtype(t1))
      return t1;
    else if (t1 instanceof UnionType)
      if (t2 instanceof UnionType)
        return combineUnions((UnionType) t1, (UnionType) t2);
      else
        return extendUnion(t2, (UnionType) t1);
    else if (t2 instanceof UnionType)
      return extendUnion(t1, (UnionType) t2);
    else
      return new UnionType(new Type[] {t1, t2});
  }

  static UnionType extendUnion (Type t, UnionType u) {
    Type[] utypes = u.types;
    int count = utypes.length + 1;
    // A component that is already a subtype of t is covered by t and left out, and each such
    // exclusion lowers count by one; for u = {A, B} and t = C with A a subtype of C, count goes
    // from 3 to 2 and the result is {B, C}.
    boolean[] exclude = new boolean[utypes.length];
    for (int i = 0; i < utypes.length; i++)
      if (utypes[i].isSubtype(t)) {
        exclude[i] = true;
        count--;
      }
    Type[] types = new Type[count];
    int n = 0;
    for (int i = 0; i < utypes.length; i++)
      if (! exclude[i])
        types[n++] = utypes[i];
    // t always goes last, after the kept components.
    types[n++] = t;
    assert_(n == count);
    return new UnionType(types);
  }

  static UnionType combineUnions (UnionType u1, UnionType u2) {
    Type[] t1 = u1.types;
    Type[] t2 = u2.types;
    int count = t1.length + t2.length;
    boolean[] exclude1 = new boolean[t1.length];
    boolean[] exclude2 = new boolean[t2.length];
    // A pair is tested only while both members are still kept; when each is a subtype of the
    // other, the first branch wins and only the u1 copy is dropped.
    for (int i = 0; i < t1.length; i++)
      for (int j = 0; j < t2.length; j++)
        if (! exclude1[i] && ! exclude2[j])
          if (t1[i].isSubtype(t2[j])) {
            exclude1[i] = true;
            count--;
          }
          else if (t2[j].isSubtype(t1[i])) {
            exclude2[j] = true;
            count--;
          }
    Type[] types = new Type[count];
    int n = 0;
    for (int i = 0; i < t1.length; i++)
      if (! exclude1[i])
        types[n++] = t1[i];
    for (int i = 0; i < t2.length; i++)
      if (! exclude2[i])
        types[n++] = t2[i];
    assert_(n == count);
    return new UnionType(types);
  }

  /**
   * Compatibility is decided by the first component alone.
   */
  public boolean isCompatible (Type type) {
    return types[0].isCompatible(type);
  }

  /**
   * A union is a subtype only if every component is.
   */
  public boolean isSubtype (Type sup) {
    for (int i = 0; i < types.length; i++)
      if (! types[i].isSubtype(sup))
        return false;
    return true;
  }

  /**
   * The union is a supertype if any component accepts sub.
   */
  public boolean isSupertype (Type sub) {
    for (int i = 0; i < types.length; i++)
      if (types[i].isSupertype(sub))
        return true;
    return false;
  }

  /**
   * Lists the components in stored order, for example {A, B}.
   */
  public final String toString () {
    StringBuffer name = new StringBuffer("{");
    for (int i = 0; i < types.length; i++) {
      if (i > 0)
        name.append(", ");
      name.append(types[i]);
    }
    name.append("}");
    return name.toString();
  }

  //
  // members
  //

  private Type[] types;
}	// END-CLASS
