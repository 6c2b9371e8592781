/*
 * Keeps the forward link of an op in a block's doubly linked op list and splices ops within it:
 * inserting after this op, replacing it, and moving it to just after a block's phis or just before
 * its branch. Each splice relinks the neighbours' prev and next and, when the op comes first, the
 * block head. printTo prints the results, with potential types when the flowgraph asks for them,
 * followed by an expression built from getName and the sources.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.PotentialType;

// SimpleOp is an Op that stores the link to the following
// Op in its Block.
//
public abstract class SimpleOp extends Op
{
   private Op next;

   public final Op getNext() {
      return( next );
   }

   public final void setNext( Op op ) {
      next =  op;
   }

   public void insertAfter( Op op ) {
      // The inserted op must not already be linked into a Block.
      CompilerObject.assert_( op.getBlock() == null &&
               op.getPrev() == null && op.getNext() == null );

      if( next == null )
         getBlock().append( op );
      else {
         // Links the new op between this op and its old successor in both directions, then sets
         // its block. When this op is last, the block's append does the work instead.
         SimpleOp after	=  (SimpleOp) op;
         next.setPrev( after );
         after.setNext( next );
         
         after.setPrev( this );
         next =  after;
         
         after.setBlock( getBlock() );
      }
   }

   public void replace( Op newOp ) {
      Block node =  getBlock();
      if( node == null )
         return;
      else {
         SimpleOp op =  (SimpleOp) newOp;

         // Set up the links of the new Op.
         //
         SimpleOp prev  =  getPrev();
         op.setPrev( prev );
         op.setNext( next );

         // Update the links surrounding the new Op's position.
         //
         if( prev == null )
            node.setFirstOp( op );
         else
            prev.setNext( op );
            
         // Replace requires a successor. unlinkWriters runs before the new op's block is set, and
         // unlinkReaders runs after.
         CompilerObject.assert_( next != null );
         next.setPrev( op );

         unlinkWriters();
         op.setBlock( node );
         unlinkReaders();
         
         super.replace( op );
      }
   }

   public void moveToStart( Block block ) {
      // Finds the first non-phi op of the target block, which is the insertion point; if this op
      // is already that op, nothing moves.
      Op next;
      for( next = block.getFirstOp(); next instanceof Phi; next = next.getNext() )
         ;

      if( this == next )
         return;

      Block old   =  getBlock();
	   // Unlinks this op from its current block. getNext must be non-null here, so the op being
	   // moved cannot be its block's last op.
	   if( getPrev() == null ) {
		   old.head	  =  getNext();
		   getNext().setPrev( null );
	   }
	   else {
		   getPrev().setNext( getNext() );
		   getNext().setPrev( getPrev() );
	   }
	   
      // Move the op to the right block.
	   if( old != block )
         changeBlock( block );

      // Put op after the phis of the block.
      SimpleOp prev	=  next.getPrev();
      setPrev( prev );
      setNext( next );
      
      if( prev == null )
         block.head =  this;
      else
         prev.setNext( this );
         
      next.setPrev( this );
   }

   public void moveToEnd( Block block ) {
      Block old	=  getBlock();
      // An op already in the target block is left where it is.
      if( old == block )
         return;

	   if( getPrev() == null ) {
	      old.head	=  getNext();
	      getNext().setPrev( null );
	   }
	   else {
	      getPrev().setNext(  getNext() );
	      getNext().setPrev( getPrev() );
	   }
	   
      changeBlock( block );
      // Inserts just before the target block's branch op, taking the branch's old predecessor as
      // this op's prev.
      setNext( block.getBranch() );
      setPrev( getNext().getPrev() );

	   if( getPrev() == null )
	      block.head	=  this;
	   else
	      getPrev().setNext( this );
	      
	   getNext().setPrev( this );
   }

   public void printTo( PrintWriter stream ) {
      if( getResultCount() > 0 ) {
         for( int i = 0; i < getResultCount(); i++ ) {
            if( i > 0 )
               stream.print( ", " );
            Value def	=  getResult( i );
            if( getBlock() != null && getFlowgraph().printTypes ) {
               PotentialType t	=  def.getPotentialType();
               if( t != null ) {
                  stream.print( t );
                  stream.print( " " );
               }
            }
            def.printTo( stream );
         }
         stream.print( " := " );
      }
      printExpression( stream );
   }

   protected void printExpression( PrintWriter stream ) {
      stream.print( getName() );
      stream.print( "(" );
      for( int i = 0; i < getSourceCount(); i++ ) {
         if( i > 0 )
            stream.print( ", " );
         Value use =  getSource( i );
         use.printTo( stream );
      }
      stream.print( ")" );
   }
}
