/*
 * Copies one incoming value into a phi's destination at the end of a predecessor block, standing
 * in for the phi once SSA form is deconstructed. Phi.insertPhiCopy places it just before the
 * block's branch op, and emit turns it into a machine copy unless both sides already share a
 * location.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;

public final class PhiCopy extends StatementOp {
   private Value source;
   private Variable dest;

   public PhiCopy( Variable dest, Value source ) {
      this.source =  source;
      this.dest   =  dest;
      // The destination must be written by exactly one op, and that op must be the phi this copy
      // implements.
      CompilerObject.assert_( dest.getWriterCount() == 1 );
      CompilerObject.assert_( dest.getWriter(0) instanceof Phi );
   }

   public int getSourceCount() {
      return( 1 );
   }

   public Value getSource( int n ) {
      CompilerObject.assert_( n == 0 );
      return( source );
   }

   protected void setSource( int n, Value value ) {
      CompilerObject.assert_( n == 0 );
      source   =  value;
   }

   public Variable getDestination() {
      return( dest );
   }

   /**
    * True only when the source already has a location and it is the same Location object as the
    * destination's, so the copy would move nothing.
    */
   public boolean oneLocation() {
      if( !source.locationAllocated() )
         return( false );
      return( (source.getLocation() == dest.getLocation()) );
   }

   public void printTo( PrintWriter stream ) {
      if( getFlowgraph().printTypes ) {
         PotentialType t = dest.getPotentialType();
         if( t != null ) {
            stream.print( t );
            stream.print( " " );
         }
      }
      stream.print( dest+" := "+source+" // phi" );
   }

   public void emit( Emitter emitter ) throws CodeGenerationException {
      Location d  =  dest.getLocation();
      Location s  =  source.getLocation();
      if( d != s )
         emitter.copy( d, s );
   }

   public boolean isSideEffectFree() {
      // phi copies are not side-effect free.
      return( false );
   }

   public boolean isPure()
   {
      // phi copies are pure.
      return( true );
   }

   public void verify() {
      // Nothing to check.
   }
}
