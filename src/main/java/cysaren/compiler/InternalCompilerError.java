package cysaren.compiler;

/**
 * An Error thrown by compiler objects to inform
 * the program of an internal compiler failure.
 * <br> <b/>Warning:</b> since an InternalCompilerError extends Error rather
 * than Exception, it may terminate the program at any point without warning
 * - the <b/>finally</b> clause <b/>will be</b> executed on the way out,
 * but the program will no longer be in a stable state. This should only
 * be handled explicitly for debugging purposes or when known to be thrown.
 *
 */
public class InternalCompilerError extends Error {
  /**
   * An unchecked Error. AssertionFailure and CodeGenerationException extend it, so one catch
   * covers all three.
   */
  public InternalCompilerError () {
    super();
  }
  public InternalCompilerError (String message) {
    super(message);
  }
}
