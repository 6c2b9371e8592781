package cysaren.machinecode;

/**
 * Native debugging hooks from the machinecode library.
 */
public class Debug {

  public static native void breakpoint ();

  static {
    // Runs on first use of the class, so the native breakpoint is bound before any call.
    System.loadLibrary ("machinecode");
  }

}
