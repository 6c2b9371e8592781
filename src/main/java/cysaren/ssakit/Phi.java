package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.util.Vector;

/**
 * A phi function picks one source per predecessor of its block. It emits no code; SSA
 * deconstruction turns it into PhiCopy ops placed at the end of each predecessor.
 */
public abstract class Phi extends SingleResultOp
   implements ForwardReference, CoalescingOp
{
   /**
    * Picks the form by predecessor count: counts at or above SparsePhi.THRESHOLD get a SparsePhi,
    * smaller counts get a SimplePhi.
    */
   public static Phi create( Variable dest, int predCount ) {
      if( predCount >= SparsePhi.THRESHOLD )
         return new SparsePhi( dest, predCount );
      else
         return new SimplePhi( dest, predCount );
   }

   // Limit on depth of conditionally equal phi functions.
   //
   private static final int CONDITIONAL_PHI_DEPTH = 3;

   public Phi( Variable dest, int predCount ) {
      super( dest );
   }

   abstract Value[] getSources();

   /**
    * Follows the block's current predecessor count, so source i always belongs to predecessor i.
    */
   public final int getSourceCount() {
      return getBlock().getPredCount();
   }

   public boolean isSideEffectFree() {
      return true;
   }

   public boolean isPure() {
      return true;
   }

   /**
    * Sets the source for predecessor whichPred to the current SSA replacement of the destination.
    * With no replacement in scope, the whole phi is deleted.
    */
   final void setSource( int whichPred ) {
      SSAVariable var   =  dest.currentReplacement();
      if( var == null ) {
         // There is no current SSA replacement, so we delete this Phi.
         delete();
      }
      else {
         setSource( whichPred, var );
         // setSource can delete this phi, and a deleted op must not be registered as a reader.
         if( !wasDeleted() )
            var.addReader( this );
      }
   }

   abstract void removeSource( int whichPred );

   /**
    * Returns X when every source is either dest or one variable X whose writer dominates this phi,
    * otherwise null. For example, phi(x, x_1, x) with x_1's writer dominating gives x_1; phi(x_1,
    * x_2) gives null, and so does a phi whose sources are all dest.
    */
   public final SSAVariable identityCycleValue() {
      // See if this phi assigns its destination variable
      // to itself from one or more predecessors, and
      // a single other dominating variable from all other
      // predecessors.
      //
      final int n = getSourceCount();
      for( int i = 0; i < n; i++ ) {
         Value value = getSource( i );
         CompilerObject.assert_( value != null );
         if( value != dest ) {
            if( !(value instanceof SSAVariable) ) {
               return( null );
            }
            else {
               SSAVariable tmp   =  (SSAVariable) value;
               Writer writer  =  tmp.getWriter();
               // A replacement whose writer does not dominate the phi would be read before it is
               // defined on some path.
               if( writer == null || !writer.dominates( this ) ) {
                  return( null );
               }
               else {
                  // Every source before i is dest, so only the later sources need checking.
                  for( int j = i+1; j < n; j++ ) {
                     Value tmpvalue = getSource( j ); 
                     if( tmpvalue != dest && tmpvalue != tmp )
                        return( null );
                  }
                  return( tmp );
               }
            }
         }
      }
      return( null );
   }

   public void emit( Emitter emitter ) throws CodeGenerationException {
      // Do nothing.
   }

   public void verify() {
      // Nothing to check.
   }

   void renameSources() {
      // phi functions don't get renamed.
   }

   void generatePhiCopies() {
      for( int i = 0; i < getSourceCount(); i++ )
         insertPhiCopy( getSource(i), (Block) getBlock().getPred( i ) );
   }

   /**
    * The block must have exactly one successor, so a copy placed before its branch runs only on
    * the edge into this phi's block.
    */
   void insertPhiCopy( Value source, Block block ) {
      CompilerObject.assert_( block.getSuccCount() == 1 );

      // Insert the copy just before the branch op.
      //
      BranchOp branch   =  block.getBranch();
      SSAVariable swapvar  =  null;

      // We scan back through any preceding phi copies,
      // looking to see if the source value is also the
      // destination of another phi copy.
      //
      Op tail  =  branch;
      // Earlier phi copies sit together just before the branch. This walk leaves tail at the first
      // of them.
      for( SimpleOp op = branch.getPrev(); op instanceof PhiCopy; op = op.getPrev() ) {
         PhiCopy copy   =  (PhiCopy) op;
         tail  =  op;
         // An earlier copy in this group already overwrites source, so this copy would read the
         // new value. The old value is saved once into swapvar, ahead of the whole group.
         if( copy.getDestination() == source && swapvar == null ) {
            // If the source value of this phi copy is also
            // the destination of another phi copy, we have
            // to perform a swap.  Now we create a temporary
            // variable once, to be used in swapping the source
            // value.
            //
            swapvar  =  new SimpleSSAVariable( dest.getName()+"_swap", source.getType() );
         }
      }

      // If we need to perform a swap, we insert a copy of
      // the source to the swap variable at this point.
      //
      if( swapvar != null ) {
         // Placed before the first phi copy, so it reads source before any copy writes to it.
         tail.insertBefore( new Copy( swapvar, source ) );
         source   =  swapvar;
      }

      // The destination of the phi must not occur in the
      // branch op; if it does, an exception is thrown.
      //
      SSAVariable destcopy = null;
      // A branch that reads dest is rejected with an InternalCompilerError, because the phi copy
      // placed before the branch would change the value it reads.
      int n = branch.getSourceCount();
      for( int i = 0; i < n; i++ ) {
         if( branch.getSource( i ) == dest ) {
            if( destcopy == null ) {
               // Form a name for the copied variable.
               //
               destcopy = new SimpleSSAVariable( dest.getName()+"_temp", dest.getType() );
            }
            tail.insertBefore( new Copy( destcopy, dest ) );
            branch.replaceSource( i, destcopy );
            throw new InternalCompilerError( "phi destination used in branch" );
         }
      }
      // Appended last, directly before the branch, so copies run in the order they were generated.
      branch.insertBefore( new PhiCopy( dest, source ) );
   }

   protected final PotentialType computeType() {
      return DeferredUnionType.create( dest, getSources() );
   }

   /**
    * Offers dest and each source to the allocator. If they share a location, the PhiCopy emits
    * nothing. Every source must be an SSAVariable.
    */
   public void maybeCoalesceVariables( CoalescingAllocator allocator ) {
      final int n = getSourceCount();
      for( int i = 0; i < n; i++ )
         allocator.maybeCoalesceVariables( (SSAVariable) dest, (SSAVariable) getSource( i ) );
   }

   /**
    * Only sources whose writers strictly dominate the block contribute, in source order. This
    * matches equalsInPartition, so phis it finds equal hash alike.
    */
   protected int valueHash( ValuePartition partition ) {
      int hash =  getBlock().hashCode();
      for( int i = 0, n = getSourceCount(); i < n; i++ ) {
         SSAVariable use   =  (SSAVariable) getSource( i );
         if( use.getWriter().getNode().strictlyDominates( getBlock() ) )
            hash  =  ValuePartition.combineHash( hash, use.getHash() );
      }
      return( hash );
   }

   /**
    * Equal only within the same block, source by source. Either both sources are strictly
    * dominating and in the same partition, or neither is and the two are conditionally equal. Each
    * source gets a fresh pair list.
    */
   protected boolean equalsInPartition( Op op, ValuePartition partition ) {
      if( !(op instanceof Phi) )
         return( false );
      Phi phi  =  (Phi) op;
      Block block =  getBlock();
      if( block != phi.getBlock() )
         return( false );
      for( int i = 0, n = getSourceCount(); i < n; i++ ) {
         SSAVariable use0  =  (SSAVariable) getSource( i );
         SSAVariable use1  =  (SSAVariable) phi.getSource( i );
         if( use0.getWriter().getNode().strictlyDominates( block ) ) {
            if( use1.getWriter().getNode().strictlyDominates( block ) ) {
               // If both uses of the phis come from strictly
               // dominating points, then the phis are
               // equivalent if their sources are in the
               // same partition at the same time.
               //
               if( !partition.equal( use0, use1 ) )
                  return( false );
            }
            else {
               // If only one of the two uses comes from
               // a strictly dominating point, then the
               // phis are not equivalent.
               //
               return( false );
            }
         }
         else {
            if( use1.getWriter().getNode().strictlyDominates( block ) ) {
               return( false );
            }
            else {
               // If neither use of the phis comes from
               // a strictly dominating point, then the
               // phis are equivalent if their sources are
               // conditionally equal.
               //
               Vector pairs   =  new Vector( 6 );
               if( !partition.conditionallyEqual( use0, use1, pairs ) )
                  return( false );
            }
         }
      }
      return( true );
   }

   /**
    * Like equalsInPartition, but pairs already in phiPairs count as equal, which lets cycles
    * through phis be compared. Entries come in (this, other) order at even and odd indices.
    */
   protected boolean conditionallyEquals( Op op, ValuePartition partition, Vector phiPairs ) {
      if( !(op instanceof Phi) )
         return( false );

      Phi phi  =  (Phi) op;
      Block block =  getBlock();
      if( block != phi.getBlock() )
         return( false );

      // First check for an existing pairing of the two Phis.
      //
      for( int i = 0; i < phiPairs.size(); i += 2 ) {
         Object phi0 = phiPairs.get( i );
         Object phi1 = phiPairs.get( i+1 );
         if( this == phi0 && phi == phi1 )
            return( true );
         else if( this == phi1 && phi == phi0 )
            throw new InternalCompilerError( "values switched?!?" );
      }

      for( int i = 0, n = getSourceCount(); i < n; i++ ) {
         SSAVariable use0  =  (SSAVariable) getSource( i );
         SSAVariable use1  =  (SSAVariable) phi.getSource( i );
         if( use0.getWriter().getNode().strictlyDominates( block ) ) {
            if( use1.getWriter().getNode().strictlyDominates( block ) ) {
               // If both uses of the phis come from strictly
               // dominating points, then the phis are
               // equivalent if their sources are
               // conditionally equal.
               //
               if( !partition.conditionallyEqual( use0, use1, phiPairs ) ) {
                  return( false );
               }
            }
            else {
               // If only one of the two uses comes from
               // a strictly dominating point, then the
               // phis are not equivalent.
               //
               return( false );
            }
         }
         else {
            // Non-dominating sources recurse with this pair assumed equal. The list may hold at
            // most CONDITIONAL_PHI_DEPTH pairs (size under 6); deeper comparisons count as
            // unequal.
            if( use1.getWriter().getNode().strictlyDominates( block ) ) {
               return( false );
            }
            else if( phiPairs.size() < CONDITIONAL_PHI_DEPTH<<1 ) {
               // If neither use of the phis comes from
               // a strictly dominating point, then the
               // phis are equivalent if their sources are
               // equal given the assumption that the two
               // phis are equal.
               //
               phiPairs.add( this );
               phiPairs.add( phi );
               if( !partition.conditionallyEqual( use0, use1, phiPairs ) ) {
                  return( false );
               }
               // Drops the assumption so the next source starts from the same list.
               phiPairs.setSize( phiPairs.size() - 2 );
            }
            else {
               return( false );
            }
         }
      }
      return( true );
   }

   public String getName() {
      return( "phi" );
   }

   public void printExpression( PrintWriter stream  ) {
      stream.print( "phi(" );
      for( int i = 0; i < getSourceCount(); i++ ) {
         if( i > 0  )
            stream.print( ", " );
         stream.print( getSource( i ) );
      }
      stream.print( ")" );
   }

   /**
    * Each source must be defined in a node that dominates the matching predecessor, since the
    * value is read at the end of that predecessor.
    */
   public void checkConsistency() throws InconsistentFlowgraph {
      super.checkConsistency();
      Node node   =  getNode();
      int n = getSourceCount();
      for( int i = 0; i < n; i++ ) {
         Value source   =  getSource( i );
         if( source instanceof SSAVariable ) {
            SSAVariable var   =  (SSAVariable) source;
            Node definition   =  var.getWriter().getNode();
            Node pred   =  node.getPred( i );
            if( !definition.dominates( pred ) ) {
               throw new InconsistentFlowgraph(
                  "use of "+var+" in "+this+" in "+node+
                  " from predecessor "+pred+
                  " is not dominated by definition in "+definition
               );
            }
         }
      }
   }
}
