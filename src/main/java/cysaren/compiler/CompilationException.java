/*
 * Abstract checked base exception; code that throws its subclasses must declare or catch them.
 */
package cysaren.compiler;

public abstract class CompilationException extends Exception {
  public CompilationException () {
    super();
  }
  public CompilationException (String message) {
    super(message);
  }
}
