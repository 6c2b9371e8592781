package cysaren.compiler.java;

import cysaren.compiler.AssertionFailure;

/**
 * An instance of this class may be bound to a JavaOpEmitter, and its emit()
 * method receives a textual description of the code being generated (for
 * example: assembly-language listings).
 */
public abstract class DebugAction
{
  /**
   * Constructor leaves 'emitter' field null.
   */
  public DebugAction()
  {
  }

  /**
   * Bind this DebugAction to a JavaOpEmitter.
   *
   * @param 'emitter'		JavaOpEmitter to bind to
   */
  public DebugAction(JavaOpEmitter emitter)
  {
    this.emitter = emitter;
  }

  /**
   * Bind this DebugAction to a JavaOpEmitter.
   *
   * @param 'emitter'		JavaOpEmitter to bind to
   */
  public final void bind(JavaOpEmitter emitter)
  {
    // An emitter may be bound only once. Calling bind again, or after the one-argument constructor
    // stored a non-null emitter, throws AssertionFailure.
    assert_(this.emitter == null);
    this.emitter = emitter;
  }

  /**
   * Returns null until an emitter has been bound.
   */
  protected final JavaOpEmitter getEmitter()
  {
    return emitter;
  }

  /**
   * Receives a comment describing an emitted machine code sequence.
   *
   * @param 'comment'	comment to describe an emitted machine code sequence
   */
  protected abstract void emit(String comment);

  private JavaOpEmitter emitter;

  /**
   * This check always runs, whatever the JVM's own assertion setting.
   */
  public static void assert_(boolean b) {
    if (!b) throw new AssertionFailure();
  }

}
