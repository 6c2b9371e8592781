package cysaren.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

/**
 * The base class for all compiler objects. Provides access to a
 * common set of methods needed by all objects, such as printing.
 * <p>
 * This class also specifies the <code>assert_()</code> method which
 * validates specified boolean statements. It is used to ensure that all
 * invariants are true throughout the compilation process.
 * <p>
 * It is expected that clients of this class will be sure to override the
 * <code>toString()</code> method, since its implementation by default will
 * simply use <code>printTo()</code> to produce a String representation
 * of this object.
 *
 */
public abstract class CompilerObject {
  //
  // used statically
  //

  public static void assert_ (boolean condition) {
    // Runs whatever the JVM's -ea setting is, unlike the assert statement. A failure throws
    // AssertionFailure with no message.
    if (!condition)
      throw new AssertionFailure();
  }

  //
  // public interface
  //

  /**
   * Asks this object to print itself to the specified stream. This can
   * be used to output strings or other values to the specified stream.
   * @param stream The stream to print itself to
   */
  public abstract void printTo (PrintWriter stream);

  /**
   * Returns a String representation of the object in its current state.
   * The default implementation prints into a StringWriter. It
   * should be overridden to create a default toString()
   * method for each class instead of requiring a specialized printTo()
   * method for the same thing.
   * @return The String representation
   */
  public String toString () {
    StringWriter buffer = new StringWriter();
    PrintWriter writer  = new PrintWriter(buffer);
    // A subclass whose printTo calls toString() must override toString(). Otherwise the two call
    // each other until the stack overflows.
    printTo(writer);
    // Flush so nothing printTo wrote is left pending in the PrintWriter when the buffer is read.
    writer.flush();
    return buffer.toString();
  }

  /**
   * Returns the name of this object's class, without its package prefix
   * if any. For example "CompilerObject" rather than "cysaren.compiler.CompilerObject".
   * @return A String representation of this object's class
   */
  public String getName () {
    String name = getClass().getName();
    int lastdot = name.lastIndexOf('.');
    // For example, "cysaren.compiler.UnionType" gives "UnionType". A name with no dot is returned
    // whole, and a nested class keeps its "Outer$Inner" form.
    return (lastdot < 0 ? name : name.substring(lastdot + 1));
  }

  //
  // utility methods
  //

  public static String enumerationToString (Enumeration e) {
    // Consumes the enumeration. An empty one gives "{}", and elements are rendered with their own
    // toString.
    StringBuffer buffer = new StringBuffer("{");
    boolean first       = true;
    while (e.hasMoreElements()) {
      if (!first)
        buffer.append(", ");
      buffer.append(e.nextElement());
      first = false;
    }
    buffer.append("}");
    return buffer.toString();
  }

  /**
   * Unlike enumerationToString this adds no braces, so an empty enumeration prints nothing. It
   * also consumes the enumeration.
   */
  public static void printEnumeration (PrintWriter stream, Enumeration e) {
    boolean first = true;
    while (e.hasMoreElements()) {
      if (!first)
        stream.print(", ");
      stream.print(e.nextElement());
      first = false;
    }
  }
}
