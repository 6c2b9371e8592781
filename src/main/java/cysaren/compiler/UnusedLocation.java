package cysaren.compiler;

/*
 * Used when an object is not allocated a Location object.
 */
public class UnusedLocation extends Location {
  private UnusedLocation () {
  }

  /**
   * The private constructor makes this the only instance, so test for it with == UNUSED.
   */
  public static final UnusedLocation UNUSED = new UnusedLocation();

  public String toString () {
    return "unused";
  }

}
