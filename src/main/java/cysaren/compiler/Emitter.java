/*
 * Declares the output operations a target machine provides for writing code: annotations and
 * breakpoints, labels and jumps, copies between locations, and method entry, return and end.
 */
package cysaren.compiler;

public interface Emitter {
  void comment (String text);
  void printMessage (String message);
  void breakpoint (String description);

  Label newLabel ();
  Label newLabel (String labelName);
  void label (Label label);

  void entry (String methodName, Location[] args);
  void end ();
  void returnAndExit (Type[] types, Location[] values);

  void copy (Location from, Location to);
  void jump (Label label);

  void markLoopEntry ();

}	// END-INTERFACE
