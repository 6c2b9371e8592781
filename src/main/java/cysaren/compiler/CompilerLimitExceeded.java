/*
 * Checked compilation exception, built only with a message string.
 */
package cysaren.compiler;

public class CompilerLimitExceeded extends CompilationException {
  public CompilerLimitExceeded (String message) {
    super(message);
  }
}
