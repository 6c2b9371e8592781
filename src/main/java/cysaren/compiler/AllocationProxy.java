package cysaren.compiler;

import java.io.PrintWriter;

/**
 * Specifies an object that is capable of allocating (or helping to
 * allocate), resources on a target machine for the compiler: registers
 * on the target machine where a variable may be placed, stack locations, etc.
 * <p> AllocationProxy objects represent each data type supported
 * by the compiler on a given target machine environment (since allocation
 * strategies may differ from one platform to another). Each allocation proxy
 * formulates specific resource objects (subclasses of {@link Location})
 * that are appropriate for the type represented for that platform.
 * <p> A set of backend variables (see SSAKit) may be bound to a single
 * allocation proxy (supplied by the frontend for that specific type)
 * in order to acquire a place in a register to be allocated in.
 *
 */
public abstract class AllocationProxy extends CompilerObject {
  //
  // used only in constructors of the subclasses
  //

  protected AllocationProxy () {
  }

  //
  // public interface
  //

  /**
   * This method is invoked when a local variable (in the traditional
   * sense, meaning virtually any variable except method arguments)
   * needs to be allocated. This method is expected to return a Location
   * object which formulates the register or stack resource that an instance
   * of this type may be assigned to.
   * @param frame The current frame in which this allocation is
   * taking place; this can serve to hold any extra information over different
   * allocation requests for locations of this type
   * @return Location object representing the location of the resource
   * that should be associated with that location (NULL if allocation fails)
   */
  public abstract Location allocateLocal (Frame frame);
  /**
   * This method is invoked when a method argument needs to be
   * allocated a location.  This method is expected to return a Location
   * object which formulates the register or stack resource that an instance
   * of this type may be assigned to.
   * @param frame The current frame in which this allocation is
   * taking place; this can serve to hold any extra information over different
   * allocation requests for locations of this type
   * @return Location object representing the location of the resource
   * that that parameter is assigned to (NULL if allocation fails)
   */
  public abstract Location allocateParameter (Frame frame);
  /**
   * This method is used by the register allocator to determine the
   * number of registers available on the target environment. In the
   * case of register allocation, the register allocator expects the
   * number of registers that is supported (regardless of parameter-reserved
   * registers, so the frame object must be called with the
   * <b/>availableRegisters</b> method invocation rather than expecting
   * the value given by this method).
   * @return Non-negative integer value representing the total number
   * of registers possible (with respect to the type of data it represents)
   */
  public abstract int totalRegisters ();
  /**
   * Queries the frame object associated with this compiler instance
   * to obtain the number of non-reserved registers for caller use.
   * @param frame The frame in which this query is being done
   * @return The number of available registers (for allies of this type),
   * whether reserved (as in the case of register-parameter call) or not
   */
  public abstract int availableRegisters (Frame frame);

  /**
   * Checks to see if two allocation proxies
   * make use of shared resources (so that AllocationProxy objects
   * that create Location objects which use the same registers or stack
   * locations return a true value for this method). This is especially
   * valuable since two resource pools may look very different in allocation
   * strategies yet still overlap in register usage
   * @param otherProxy The AllocationProxy to test with
   * @return True if these two proxy objects draw from the same resource
   * pool (e.g. same register or stack locations)
   */
  public abstract boolean sharesResources (AllocationProxy otherProxy);

  /**
   * Checks to see if two allocation proxies represent types
   * which may be expected to be valid in the same locations (for example,
   * if this proxy uses locations only of type <b/>int</b> and a second
   * uses locations which are also only of type <b/>int</b>, they should
   * be allowed to merge for the register allocator in many circumstances.
   *
   * @param otherProxy The AllocationProxy to test with
   * @return True if the data types represented by this proxy and the
   * otherProxy can use the same Allocation requests in allocation methods
   */
  public abstract boolean canMerge (AllocationProxy otherProxy);

  /**
   * Provides the name of this AllocationProxy for reporting/debugging
   * purposes (does not have to be unique).
   * @return The name of this AllocationProxy to be used during error
   * and tracing/debugging output.
   */
  public String getName () {
    // Overrides CompilerObject.getName, which would give the class's short name. Proxies are named
    // by their resource instead, so two proxy classes may print the same name.
    return getResourceName();
  }

  /**
   * Both getName and printTo route through this, so whatever it returns is the text seen in error,
   * tracing and debugging output.
   */
  public abstract String getResourceName();

  /**
   * Prints only the name, so the inherited CompilerObject.toString of a proxy yields exactly
   * getResourceName().
   */
  public void printTo (PrintWriter stream) {
    stream.print(getName());
  }
}
