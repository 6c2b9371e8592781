package cysaren.compiler;

/**
 * An Error thrown by <code>CompilerObject.assert_()</code> to inform
 * the program of an assertion failure.
 * <br> <b/>Warning:</b> since an AssertionFailure extends Error rather
 * than Exception, it may terminate the program at any point without warning
 * - the <b/>finally</b> clause <b/>will be</b> executed on the way out,
 * but the program will no longer be in a stable state. This should only
 * be handled explicitly for debugging purposes.
 *
 */
public class AssertionFailure extends InternalCompilerError {
  /**
   * This is the form CompilerObject.assert_ throws, so a failed assertion carries no message and
   * only its stack trace identifies it.
   */
  public AssertionFailure () {
    super();
  }
  public AssertionFailure (String message) {
    super(message);
  }
}
