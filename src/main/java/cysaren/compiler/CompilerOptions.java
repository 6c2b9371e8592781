package cysaren.compiler;

/**
 * A set of flags to determine how a compiler instance performs certain actions.
 * This includes the level of optimization performed by this compiler
 * (see the {@link Optimization} interface).
 * <p>
 * An important feature of this class is that it may be copied by cloning
 * (through a <code>copy()</code> statement), in order to ensure that the
 * compiler instance remains unaltered by user modifications in mid-process.
 *
 */
public class CompilerOptions implements Optimization, Cloneable {
  /**
   * Creates a copy of this set of options (using cloning). This guarantees
   * that the options supplied to the compiler cannot be changed once it has
   * been assigned.
   * @return A copy of this CompilerOptions
   */
  public CompilerOptions copy () {
    // Every field is an int or boolean, so this shallow clone is already fully independent of the
    // original.
    try {
      return (CompilerOptions) this.clone();
    }
    catch (CloneNotSupportedException e) {
      // This cannot happen while the class implements Cloneable. Rethrowing as an Error keeps
      // copy() free of a throws clause.
      throw new InternalCompilerError(e.getMessage());
    }
  }

  /**
   * Meant to hold one of the Optimization constants, NONE (0) through UNIMPLEMENTED (4). The
   * setter below does not range-check.
   */
  private int optimizationLevel = Optimization.NORMAL;

  public int getOptimizationLevel () {
    return optimizationLevel;
  }
  public void setOptimizationLevel (int value) {
    optimizationLevel = value;
  }

  /**
   * The threshold at which to reject method inlining calls.
   * In other words, if the approximate inlined method size exceeds this quantity
   * (composed of some metric, such as the number of instructions to be inlined)
   * then the method will be rejected for inlining.
   */
  private int inliningThreshold = 40;
  /**
   * Becomes true on any call to setInliningThreshold, even one that passes the default 40, so an
   * explicit setting can be told apart from the default.
   */
  private boolean inliningThresholdSet = false;

  public int getInliningThreshold () {
    return inliningThreshold;
  }

  public void setInliningThreshold (int value) {
    inliningThreshold = value;
    inliningThresholdSet = true;
  }

  /**
   * The maximum depth to allow in method-inlining, in order
   * to avoid extended compilation times with deeply recursive methods.
   */
  private int maximumDepth = 1000;

  public int getMaximumDepth () {
    return maximumDepth;
  }
  public void setMaximumDepth (int value) {
    // Accepts any int. The value is stored as given, with no lower or upper bound applied.
    maximumDepth = value;
  }

  /**
   * The threshold at which keeping constant track of brokenness
   * is no longer fruitful, and we would rather assume all is well until
   * an invalid CFG is noticed.
   */
  private int consistencyCheckThreshold = 200;

  public int getConsistencyCheckThreshold () {
    return consistencyCheckThreshold;
  }
  public void setConsistencyCheckThreshold (int value) {
    consistencyCheckThreshold = value;
  }

  private boolean memoryTiming = false;
  public boolean useMemoryTiming () {
    return memoryTiming;
  }

  public void enableMemoryTiming () {
    memoryTiming = true;
  }

  public void disableMemoryTiming () {
    memoryTiming = false;
  }

  /**
   * Both counters default to off and are toggled independently of each other and of memory timing.
   */
  private boolean cycleCounting = false, methodCounting = false;
  public boolean useCycleCounting () {
    return cycleCounting;
  }
  public boolean useMethodCounting () {
    return methodCounting;
  }

  public void enableMethodCounting () {
    methodCounting = true;
  }
  public void disableMethodCounting () {
    methodCounting = false;
  }

  public void enableCycleCounting () {
    cycleCounting = true;
  }
  public void disableCycleCounting () {
    cycleCounting = false;
  }

  /**
   * Defaults to on, unlike the timing and counting flags.
   */
  private boolean debugNames = true;

  public boolean useDebugNames () {
    return debugNames;
  }

  public void enableDebugNames () {
    debugNames = true;
  }

  public void disableDebugNames () {
    debugNames = false;
  }

  /**
   * Determines whether the emitted code will use extended precision
   * integers and floating-point numbers where relevant.
   */
  private boolean extendedPrecision = false;

  public boolean useExtendedPrecision () {
    return extendedPrecision;
  }
  public void enableExtendedPrecision () {
    extendedPrecision = true;
  }
  public void disableExtendedPrecision () {
    extendedPrecision = false;
  }

  /**
   * Defaults to on. Disabling it is independent of inliningThreshold and maximumDepth, which keep
   * their values.
   */
  private boolean staticInlining = true;
  public boolean useStaticInlining () {
    return staticInlining;
  }
  public void enableStaticInlining () {
    staticInlining = true;
  }
  public void disableStaticInlining () {
    staticInlining = false;
  }

  public String toString () {
    // Lists every option through its accessor. An option left out here will not show up when a
    // configuration is printed or logged.
    return "(optimizationLevel = " + getOptimizationLevel() + ", " +
            "inliningThreshold = " + getInliningThreshold() + ", " +
            "maximumDepth = " + getMaximumDepth() + ", " +
            "consistencyCheckThreshold = " + getConsistencyCheckThreshold() + ", " +
            "useMemoryTiming = " + useMemoryTiming() + ", " +
            "useCycleCounting = " + useCycleCounting() + ", " +
            "useMethodCounting = " + useMethodCounting() + ", " +
            "useDebugNames = " + useDebugNames() + ", " +
            "useExtendedPrecision = " + useExtendedPrecision() + ", " +
            "useStaticInlining = " + useStaticInlining() + ")";
  }
}
