package cysaren.ssakit;

// Implements a Linearization which simply visits its associated
// Nodes in index order, skipping removed Nodes and returning null
// once the end of the Node list is reached.  There is no guarantee
// that the Nodes visited by this Linearization will have any
// particularly ordered relationship.
//
public final class SimpleLinearization extends Linearization {
   public SimpleLinearization( Flowgraph flowgraph ) {
      super( flowgraph );
   }

   // Return the next Node to be processed.  Return
   // null if there are no more nodes to visit.
   //
   public Node getNext( Node node ) {
      // Starts just after node's index. Removed nodes leave null slots and are skipped; with nodes
      // 0 to 4 and node 2 removed, starting from 1 returns 3.
      int i  =  node.getIndex()+1;
      for( int n = flowgraph.getNodeCount(); i < n; i++ ) {
         Node next   =  flowgraph.getNode( i );
         if( next != null )
            return( next );
      }
      return( null );
   }
}
