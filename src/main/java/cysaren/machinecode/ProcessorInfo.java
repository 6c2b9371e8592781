/*
 * Holds an immutable triple of architecture code, version and feature bits for a target processor.
 * Instances come from the constructor, from forName, which knows two architecture names and sets
 * version and features to 0, or from forSelf, which asks native methods about the running machine.
 * getArchitectureName maps the three known codes back to names.
 */
package cysaren.machinecode;

import cysaren.compiler.InternalCompilerError;

/**
 * ProcessorInfo contains type information pertaining
 * to the processor a program is being compiled for.
 * <p>
 * It contains the architectural type, the version,
 * and the feature bits for a processor.
 */

public class ProcessorInfo {
  public static final int INTEL86 = 0x56;
  public static final int ALPHA = 0x40;
  public static final int MOTOROLA68K = 0x44;

  private final int architecture;
  private final int version;
  private final int features;
  private static ProcessorInfo self;

  public ProcessorInfo (int architecture, int version, int features) {
    this.architecture = architecture;
    this.version = version;
    this.features = features;
  }

  public final int getArchitecture() {
    return architecture;
  }

  /**
   * Codes other than the three constants have no name and raise InternalCompilerError.
   */
  public String getArchitectureName() {
    switch (getArchitecture()) {
      case ALPHA:
        return "alpha";
      case INTEL86:
        return "intel86";
      case MOTOROLA68K:
        return "motorola68k";
    }
    throw new InternalCompilerError ("unknown architecture code: " +
				     + getArchitecture());
  }

  public final int getVersion() {
    return version;
  }

  public final int getFeatures() {
    return features;
  }

  /**
   * Synchronized, so the first caller loads the native library and builds the one cached instance;
   * every later call returns that same object.
   */
  public synchronized static ProcessorInfo forSelf () {
    if (self == null) {
      System.loadLibrary ("machinecode");
      self = new ProcessorInfo
      (getCurrentArchitecture (), getCurrentVersion (), getCurrentFeatures ());
    }
    return self;
  }

  private static native int getCurrentArchitecture ();
  private static native int getCurrentVersion ();
  private static native int getCurrentFeatures ();

  /**
   * Creates a ProcessorInfo for an architecture name.
   */
  public static ProcessorInfo forName (String name) {
    // Only "intel86" and "alpha" are accepted, so "motorola68k", though getArchitectureName
    // returns it, throws here.
    if (name.equals("intel86")) {
      return new ProcessorInfo (INTEL86, 0, 0);
    }
    if (name.equals("alpha")) {
      return new ProcessorInfo (ALPHA, 0, 0);
    }
    throw new InternalCompilerError (name + ": unknown architecture");
  }

  /**
   * Prints the name of the architecture that forSelf reports.
   */
  public static void main (String[] args) {
    System.out.println (forSelf ().getArchitectureName ());
  }
}
