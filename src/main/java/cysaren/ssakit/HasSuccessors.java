package cysaren.ssakit;

import java.util.Enumeration;

/**
 * The <code>HasSuccessors</code> interface provides a common interface for
 * accessing successor information.
 */

public interface HasSuccessors
{
  // return an enumeration of all successors
  public Enumeration enumerateSuccs ();

  // return number of successors
  public int getSuccCount ();

  // return the specified successor
  public Node getSucc (int i);

  /**
   * Replaces the successor at index i, which must be in 0..getSuccCount()-1.
   */
  public void setSucc (int i, Node node);
}
