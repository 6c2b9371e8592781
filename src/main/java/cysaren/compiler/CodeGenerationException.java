/*
 * Unchecked error for code generation failures, built with or without a message.
 */
package cysaren.compiler;

public class CodeGenerationException extends InternalCompilerError {
  public CodeGenerationException () {
    super();
  }
  public CodeGenerationException (String message) {
    super(message);
  }
}
