/*
 * Distinct power-of-two feature flags, combined by OR into one mask and tested with &.
 */
package cysaren.machinecode.intel86;

/**
 *  Intel processor feature flags
 */
public interface Intel86Features {
  public final static int COMPARE_AND_SWAP      = 1;
  public final static int PERFORMANCE_COUNTERS  = 2;
  public final static int CMOV                  = 4;
  public final static int MMX                   = 8;
}
