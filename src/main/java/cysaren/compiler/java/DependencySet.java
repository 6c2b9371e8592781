package cysaren.compiler.java;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.util.HashSet;

/**
 * An instance of this class receives and accumulates dependencies in its
 * embedded collections.  It removes from the signature dependencies any
 * class whose implementation is also used, and removes from the signature
 * and implementation dependencies any class covered by a package access
 * dependency. This information is accessible using the
 * enumerate[Signature|Implementation|PackageAccess]Dependencies methods.
 */
public final class DependencySet
  extends DependencyRecorder
{
  /**
   * The Metaclass 'definer' is that which defines all of the classes sent to
   * me.  Therefore, I simply ignore any class defined by 'definer' and do not
   * include it in my output dependency sets.
   */
  public DependencySet(Metaclass definer)
  {
    this.definer = definer;
  }

  /**
   * All classes sent to me are defined by the null Metaclass.
   */
  public DependencySet()
  {
  }

  public void useSignature(Metaclass c)
  {
    // Classes are compared by identity. With the no-argument constructor definer is null, so only
    // a null class is ignored.
    if (c == definer)
      return;

    usedSignatures.add(c);
    dirty = true;
  }

  public void useImplementation(Metaclass c)
  {
    if (c == definer)
      return;

    usedImplementations.add(c);
    dirty = true;
  }

  public void usePackageAccess(Metaclass c1, Metaclass c2)
  {
    // Package accesses are not filtered by definer. c1 becomes the implementation side of the pair
    // and c2 the signature side.
    usedPackageAccesses.add(new PackageAccess(c1, c2));
    dirty = true;
  }

  /**
   * The sets start empty and clean. Each use method sets dirty so that the next read runs simplify
   * first.
   */
  private boolean dirty = false;
  private final HashSet usedSignatures = new HashSet();
  private final HashSet usedImplementations = new HashSet();
  private final HashSet usedPackageAccesses = new HashSet();

  /**
   * Every reader calls simplify first, so the enumeration reflects all removals made so far.
   */
  public Enumeration enumerateSignatureDependencies()
  {
    simplify();
    return usedSignatures.elements();
  }

  public Enumeration enumerateImplementationDependencies()
  {
    simplify();
    return usedImplementations.elements();
  }

  public Enumeration enumeratePackageAccessDependencies()
  {
    simplify();
    return usedPackageAccesses.elements();
  }

  /**
   * Removal is destructive. The implementation side of a package access leaves both the
   * implementation and signature sets; the signature side leaves only the signature set. Any class
   * still in the implementation set is then dropped from the signature set. Re-adding a covered
   * class is undone by the next simplify.
   */
  private void simplify()
  {
    if (dirty) {
      for (Enumeration e = usedPackageAccesses.elements();
           e.hasMoreElements();) {
        PackageAccess pair = (PackageAccess)e.nextElement();

        Metaclass imp = pair.getImplementation();
        usedImplementations.remove(imp);
        usedSignatures.remove(imp);

        Metaclass sig = pair.getSignature();
        usedSignatures.remove(sig);
      }

      for (Enumeration e = usedImplementations.elements();
           e.hasMoreElements();) {
        Metaclass c = (Metaclass)e.nextElement();
        usedSignatures.remove(c);
      }

      dirty = false;
    }
  }

  private Metaclass definer;

  /**
   * Equality compares both classes by identity and depends on order, so (a, b) differs from (b,
   * a). The XOR hash gives those two the same value, and a pair of a class with itself hashes to
   * 0. Both classes must be non-null, since hashCode calls hashCode on each.
   */
  public static class PackageAccess
  {
    PackageAccess(Metaclass implementation, Metaclass signature)
    {
      this.implementation = implementation;
      this.signature = signature;
    }

    public Metaclass getImplementation()
    {
      return implementation;
    }

    public Metaclass getSignature()
    {
      return signature;
    }

    public boolean equals(Object object)
    {
      if (object instanceof PackageAccess) {
        PackageAccess other = (PackageAccess)object;
        return (implementation == other.implementation) &&
               (signature == other.signature);
      }
      return false;
    }

    public int hashCode()
    {
      return (implementation.hashCode() ^ signature.hashCode());
    }

    private Metaclass implementation;
    private Metaclass signature;
  }

  /**
   * Prints implementations first, then signatures, then package accesses, after simplifying.
   */
  public void print(PrintStream stream)
  {
    simplify();

    for (Enumeration e = usedImplementations.elements();
         e.hasMoreElements();) {
      Metaclass c = (Metaclass)e.nextElement();
      stream.println("# useImplementation(" + c + ")");
    }

    for (Enumeration e = usedSignatures.elements(); e.hasMoreElements();) {
      Metaclass c = (Metaclass)e.nextElement();
      stream.println("# useSignature(" + c + ")");
    }

    for (Enumeration e = usedPackageAccesses.elements(); e.hasMoreElements();) {
      PackageAccess pair = (PackageAccess)e.nextElement();
      stream.println("# usePackageAccess(" + pair.getImplementation() +
                     ", " + pair.getSignature() + ")");
    }
  }
}
