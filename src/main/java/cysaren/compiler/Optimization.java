package cysaren.compiler;

/**
 * Interface defining levels for optimization of the compiler.
 */
public interface Optimization {
  /**
   * Specifies that no optimization is being done for the current
   * problem - instructions go into correct order earliest in the code.
   */
  public static final int NONE = 0;
  /**
   * Specifies that run-of-the-mill compilation for those that
   * don't need to be extra careful about performance; more like
   * "manual optimization".
   */
  public static final int NORMAL = 1;
  /**
   * Specifies that optimizations that have been tested to the point
   * where we feel confident they will work correctly most of the time
   * are used.
   */
  public static final int EXPERIMENTAL = 2;
  /**
   * Specifies that wildly unpredictable optimizations that may
   * not preserve the functionality of the application for all
   * but a few cases are enabled.
   */
  public static final int BENCHMARK = 3;
  /**
   * Specifies that even unimplemented optimizations will be
   * attempted.
   * <br> <b/>Warning:</b> such optimizations will have unpredictable
   * results and may crash the program.
   */
  public static final int UNIMPLEMENTED = 4;
}
