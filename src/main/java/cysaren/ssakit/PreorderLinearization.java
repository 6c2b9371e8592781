package cysaren.ssakit;

import java.util.Hashtable;

import cysaren.compiler.CompilerObject;
import cysaren.util.Stack;

public final class PreorderLinearization extends Linearization
{
   /**
    * Holds the nodes already returned. getStart creates it, and it is dropped when the walk ends.
    */
   private Hashtable visited;

   public PreorderLinearization( Flowgraph flowgraph ) {
      super( flowgraph );
   }

   private final Stack stack  =  new Stack();

   public Node getStart() {
      // getStart must not be called while a walk is still running.
      CompilerObject.assert_( visited == null );
      Node start  =  super.getStart();
      visited  =  new Hashtable();
      visited.put( start, start );
      return( start );
   }

   // Return the next Node to be processed in this
   // linearization.  Return null if there are no more
   // nodes to visit.
   //
   public Node getNext( Node node ) {
      CompilerObject.assert_( node != null );

      // Depth-first preorder. Each call returns the first unvisited successor and pushes node so
      // its other successors are tried later; with none left, it backtracks through the stack.
      // Nodes not reachable from start are never returned.
      while( true ) {
        CompilerObject.assert_( visited.get( node ) == node );

        // Visit the first successor that has not been visited yet.
        //
        int n = node.getSuccCount();
        for( int i = 0; i < n; i++ ) {
            Node succ   =  node.getSucc( i );
            if( visited.get( succ ) == null ) {
               visited.put( succ, succ );
               stack.push( node );
               return( succ );
            }
        }

        if( stack.empty() ) {
            // Clear out the visited table, so it
            // is available for garbage collection.
            //
            visited  =  null;
            return( null );
        }
        else {
            // Pull a node off the stack
            // and repeat this loop.
            //
            node   =  (Node) stack.pop();
        }
      }
   }
}
