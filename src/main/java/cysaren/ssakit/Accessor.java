package cysaren.ssakit;

/**
 * An interface used to access information on assignable variable
 * operations.  This interface is used primarily to allow creation of
 * the Reader and Writer specializations of Op.
 *
 */
public interface Accessor {
  /**
   * Find the Node in which this Accessor is used.
   */
  public Node getNode();

  /**
   * Test whether this Accessor was deleted and is no longer being
   * used.  If this Accessor is deleted, then dominance tests are
   * meaningless.
   */
  public boolean wasDeleted();

  /**
   * Test whether this Accessor dominates another operation.
   *
   * @pre !wasDeleted()
   */
  public boolean dominates(Op op);

  /**
   * Locate the Flowgraph that contains this (non-deleted) Accessor.
   * @pre !wasDeleted()
   */
  public Flowgraph getFlowgraph();

}
