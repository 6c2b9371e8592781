package cysaren.compiler.java;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;

/**
 * JavaMachine defines target machine properties and behavior required for
 * Java-specific compilation.
 */
public abstract class JavaMachine
  extends TargetMachine
{
  /**
   * This constructor always supplies fresh default options. The other constructor stores whatever
   * it is given, including null.
   */
  public JavaMachine()
  {
    this.options = new CompilerOptions();
  }

  public JavaMachine(CompilerOptions options)
  {
    this.options = options;
  }

  /**
   * Return the allocation proxy for reference values.
   */
  public abstract AllocationProxy getRefAllocationProxy();

  /**
   * Return the allocation proxy for int values.
   */
  public abstract AllocationProxy getIntAllocationProxy();

  /**
   * Return the allocation proxy for long values.
   */
  public abstract AllocationProxy getLongAllocationProxy();

  /**
   * Return the allocation proxy for float values.
   */
  public abstract AllocationProxy getFloatAllocationProxy();

  /**
   * Return the allocation proxy for double values.
   */
  public abstract AllocationProxy getDoubleAllocationProxy();

  /**
   * Return a constant NULL reference.
   */
  public Location immediateNullValue()
  {
    // This default returns null rather than a Location, so callers must cope with a null result
    // unless a subclass overrides the method.
    return null;
  }

  /**
   * Return a new frame for use in the current target architecture.
   */
  public final Frame newFrame()
  {
    // Passes null MethodProperties, so every implementation of the abstract overload must accept
    // null.
    return newFrame(null);
  }

  /**
   * Return a new frame for use in the current target architecture given
   * the MethodProperties (possibly null) of a method.
   */
  public abstract Frame newFrame(MethodProperties mp);

  /**
   * Return true iff the run-time system uses handles which point to the
   * location containing a pointer to an Object.
   */
  public abstract boolean usesHandles();

  /**
   * Return true iff target code should act as if constant handle pointers
   * comprise alive locations.
   */
  public abstract boolean retainHandles();

  /**
   * Return true iff the run-time system may lose class initializations.
   */
  public abstract boolean losesClassInitializations();

  /**
   * Set once by a constructor. Subclasses read it but cannot replace it.
   */
  protected final CompilerOptions options;

}
