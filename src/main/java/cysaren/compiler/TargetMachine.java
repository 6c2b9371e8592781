package cysaren.compiler;

import cysaren.ssakit.Flowgraph;

/**
 * Represents the target machine for the compiler, containing one or
 * more types of resources to allocate to each of the data types known
 * by symbolic tables in the front end core.
 * This target machine specifies a model which yields Frame and Emitter
 * implementations, using the targeted platform's registers and codebases
 * appropriately for each compilation unit.
 *
 */
public abstract class TargetMachine {
  /**
   * Only subclasses construct targets. Each supplies its name, frames, emitters and immediate
   * encodings.
   */
  protected TargetMachine () {
  }

  /**
   * A short name for this target machine (not guaranteed to be unique)
   * such as "IA32-Linux" for an Intel platform-specific code generator.
   * @return The name of this TargetMachine (does not have to be unique)
   */
  public abstract String getName ();

  /**
   * Returns an instance of a Frame object, used in the target machine's
   * emit stage to map variables onto animate entities. Each method call
   * should yield a new Frame object, to be used between methods, threads
   * and/or invocations.
   * <br>
   * <b/>Warning:</b> a Frame may
   * or may not handle proper invocation of multiple threads on different
   * processor stacks.
   * @return A new Frame object containing variable mappings for one
   * compilation unit
   */
  public abstract Frame newFrame ();

  /**
   * Returns an object implementing the Emitter interface, which can create
   * native machine code for the SSAKit flow graph on the target machine
   * given a complete set of allocation mappings.
   * @param graph SSAKit flow graph containing the code to emit
   * @return An implementation of the Emitter interface
   */
  public abstract Emitter newEmitter (Flowgraph graph);

  /**
   * Obtains a Location for an immediate value of that type. This is useful for
   * referencing constant values in the Emitter on the target machine whenever
   * they fit into the necessary underlying resource.
   * @param value The value to hold in the immediate location
   * @return A Location for that value on this target machine, or null if an immediate
   * value of that type cannot be used on this target machine (for example, 32-bit
   * machines may not support Location longs)
   */
  public abstract Location immediateValue (int value);
  /**
   * Overloads are chosen by the static argument type: 5 reaches the int form, 5L the long form and
   * 5.0f the float form. Each may return null when the target cannot encode that kind of constant
   * immediately, so callers must be ready to fall back to a register or stack location.
   */
  public abstract Location immediateValue (long value);
  /**
   * An int-typed argument binds to the int overload, never to this one. A float-typed expression
   * is needed to reach it.
   */
  public abstract Location immediateValue (float value);
  /**
   * A double constant such as 2.5 comes here. Narrowing it to float first would select the float
   * overload and may lose precision.
   */
  public abstract Location immediateValue (double value);

  /**
   * Obtains an AllocationProxy for a specific Type on this target machine. This
   * is useful to allow the Allocator to request resource objects directly
   * for a given type (see {@link Type#getAllocationProxy}).
   * @param type Type object to get a proxy for
   * @return An AllocationProxy object representing resource objects
   * (Location objects, as an example) returned whenever an object of that type is
   * requested to be allocated
   */
  public final AllocationProxy getAllocationProxy (Type type) {
    // Dispatches through the Type, so the choice of proxy lives with each type. A UnionType
    // answers with its first component's proxy, and InvalidType throws an Error. The method is
    // final, so a target cannot override this mapping; it only supplies what the type's
    // getAllocationProxy returns.
    return type.getAllocationProxy(this);
  }

  //
  // memory allocation size methods
  //

  /**
   * Returns the number of bits per allocation unit on this target machine
   * (for example, 8 on a byte-addressed machine or intel-based platform.
   * @return Size in bits of one allocation block
   */
  public int  bitsPerUnit ()    { return 8; }

  /**
   * Returns the number of allocation units per int (32-bit for Java,
   * but may vary by TargetMachine).
   * @return Number of allocation units per integer
   */
  public int  intSize ()        { return 4; }

  /**
   * Returns the memory alignment in allocation units for an int.
   * @return Integer memory alignment in allocation units
   */
  public int  intAlignment ()   { return intSize(); }

  /**
   * Returns the number of allocation units per long (in some areas,
   * long and double are not byte-aligned on target machines).
   * @return Number of allocation units per long
   */
  public int  longSize ()       { return 8; }

  /**
   * Returns the memory alignment in allocation units for a long.
   * @return long memory alignment in allocation units
   */
  public int  longAlignment ()  { return longSize();  }

  /**
   * Returns the number of allocation units per float.
   * @return Number of allocation units per float
   */
  public int  floatSize ()      { return 4;  }

  /**
   * Returns the memory alignment in allocation units for a float.
   * @return Float memory alignment in allocation units
   */
  public int  floatAlignment () { return floatSize();  }

  /**
   * Returns the number of allocation units per double-precision float.
   * @return Number of allocation units per double-precision float
   */
  public int  doubleSize ()       { return 8;  }

  /**
   * Returns the memory alignment in allocation units for a double.
   * @return Double-precision float memory alignment in allocation units
   */
  public int  doubleAlignment ()  { return doubleSize();  }

  /**
   * Returns the number of allocation units per reference pointer.
   * @return Number of allocation units per reference pointer
   */
  public int  refSize ()        { return 4;  }

  /**
   * Returns the memory alignment in allocation units for a reference pointer.
   * @return Reference pointer memory alignment in allocation units
   */
  public int  refAlignment ()   { return refSize(); }

  /**
   * Returns the number of allocation units per boolean.
   * @return Number of allocation units per boolean
   */
  public int  booleanSize ()    { return 1; }

  /**
   * Returns the memory alignment in allocation units for a boolean.
   * @return Boolean memory alignment in allocation units
   */
  public int  booleanAlignment ()  { return booleanSize(); }

  /**
   * Returns the number of allocation units per byte.
   * @return Number of allocation units per byte
   */
  public int  byteSize ()       { return 1; }

  /**
   * Returns the memory alignment in allocation units for a byte.
   * @return Byte memory alignment in allocation units
   */
  public int  byteAlignment ()  { return byteSize(); }

  /**
   * Returns the number of allocation units per short.
   * @return Number of allocation units per short
   */
  public int  shortSize ()      { return 2; }

  /**
   * Returns the memory alignment in allocation units for a short.
   * @return Short memory alignment in allocation units
   */
  public int  shortAlignment () { return shortSize(); }

  /**
   * Returns the number of allocation units per Java character.
   * @return Number of allocation units per Java character
   */
  public int  charSize ()       { return 2; }

  /**
   * Returns the memory alignment in allocation units for a character.
   * @return Character memory alignment in allocation units
   */
  public int  charAlignment ()  { return charSize(); }

}	// END-CLASS
