/*
 * Phase that leaves SSA form by having each phi at the head of every block insert copies into its
 * predecessors, moving the flowgraph from state 1 to state 2.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

public class SSADeconstruction extends Phase
{
   public static void apply( Flowgraph flowgraph ) throws CompilationException {
      new SSADeconstruction( flowgraph ).run();
   }

   private SSADeconstruction( Flowgraph flowgraph ) {
      super( flowgraph );
   }

   protected void visitFlowgraph() throws CompilationException {
      Phase.assert_( flowgraph.getState() == 1 );

      traverseNodes( flowgraph );

      flowgraph.setState( 2 );
   }

   /**
    * Phis sit only at a block's start, so the scan stops at the first non-phi op.
    */
   protected void visitBlock( Block block ) {
      for( Op op  =  block.getFirstOp(); op instanceof Phi; op = op.getNext() )
         ((Phi) op).generatePhiCopies();
   }
}
