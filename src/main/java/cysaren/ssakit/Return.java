/*
 * Method exit op whose sources are the returned values. verify checks them against the flowgraph's
 * declared return types, and emit hands their locations and those types to the emitter.
 */
package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Arrays;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;

// Returns from the current method by returning the given Value
// objects.
//
public class Return extends ExitOp
{
   /**
    * Indexed in step with the flowgraph's return types; setSource overwrites entries of this array
    * in place.
    */
   private Value[] values;

   public Return( Value[] values ) {
      this.values =  values;
   }

   public int getSourceCount() {
      return( values.length );
   }

   public Value getSource( int n ) {
      return( values[n] );
   }

   protected void setSource( int n, Value value ) {
      values[n]   =  value;
   }

   /**
    * The counts are compared first, so the loop below can index values by types.length without
    * running past its end; each declared type must then be a supertype of the matching value's
    * type.
    */
   public void verify() throws VerificationException {
      Type[] types   =  getFlowgraph().getReturnTypes();
      if( types.length != values.length )
         throw new VerificationException( "returning "+values.length+
            " for return types "+Arrays.toString( types ) );
      for( int i = 0; i < types.length; i++ )
         if( !types[i].isSupertype( values[i].getType() ) )
            throw new VerificationException( values[i].getType() +
               " is not compatible with "+types[i] +
               " (type of return value "+i+")"
            );
   }

   public void emit( Emitter emitter ) throws CodeGenerationException {
      emitter.returnAndExit( getFlowgraph().getReturnTypes(),
                              Value.getLocations( values ) );
   }

   public void printTo( PrintWriter stream ) {
      stream.print( "return" );
      for( int i = 0; i < values.length; i++ ) {
         if( i > 0 )
            stream.print( "," );
         stream.print( " " );
         stream.print( values[i] );
      }
   }
}
