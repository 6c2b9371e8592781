package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.UnusedLocation;
import cysaren.util.SingleEnumeration;

// An SSAVariable is a static single assignment variable,
// which is a Value that has exactly one writer.
//
public abstract class SSAVariable extends Variable
{
   protected Writer writer;

   SSAVariable( Writer writer ) {
      this.writer =  writer;
   }

   /**
    * Takes the first writer; the same writer again is ignored and a different one throws. The
    * index is always 0.
    */
   int addWriter( Writer writer ) {
	   if( this.writer == null )
		   this.writer =  writer;
	   else if( writer != this.writer )
		   throw new InvalidFlowgraph( "can't add a writer to an SSAVariable" );
	   return( 0 );
   }

   void removeWriter( Writer writer ) {
      CompilerObject.assert_( writer == this.writer );
      this.writer =  null;
   }

   /**
    * Losing the last reader can delete the writer.
    */
   void removeReader( Reader reader ) {
      super.removeReader( reader );
      deleteIfUnused();
   }

   void pushSSAReplacement( SSAVariable var ) {
      replaceUses( var );
   }

   // External reference count for this SSAVariable.
   // Every SSAVariable starts with one external reference;
   // while the count is nonzero, the writer of an unused
   // SSAVariable is not deleted.
   //
   private int externalReferenceCount =  1;
   /**
    * Never assigned, so it keeps Java's default of 0, which marks hashValue as not yet computed.
    */
   private int UNHASHED;

   public void addExternalReference() {
      externalReferenceCount++;
   }

   public void removeExternalReference() {
      // Once the last external reference is removed, the
      // writer may be deleted if this variable is unused.
      //
      CompilerObject.assert_( externalReferenceCount > 0 );
      // The count starts at 1, so the variable becomes deletable only after that initial reference
      // is removed too.
      if( --externalReferenceCount == 0 )
         deleteIfUnused();
   }

   final boolean deletable() {
      return( externalReferenceCount == 0 );
   }

   /**
    * Deletes the writer only when nothing reads this variable, no external reference remains, the
    * writer is a side-effect-free Op, and no other result of that op is read or referenced.
    * Returns true only after deleting.
    */
   private boolean deleteIfUnused() {
	   if( (getReaderCount() == 0) && deletable() ) {
	      // We don't delete SSAVariables which have no writers.
		   if( writer instanceof Op ) {
		      Op op  =  (Op) writer;
		      if( op.isSideEffectFree() ) {
               int resultCount   =  op.getResultCount();
               if( resultCount > 1 ) {
                  // Check for other SSAVariables written by the op
                  // which are used.
                  for( int i = 0; i < resultCount; i++ ) {
                     SSAVariable v = (SSAVariable) op.getResult( i );
                     if( (v != this) && ( (v.getReaderCount() != 0) || !v.deletable() ) )
                        return( false );
                  }
               }

			      // A branch op is reduced to its default branch
			      // instead of being deleted.
			      if( op instanceof BranchOp )
				      ((BranchOp) op).selectDefaultBranch();
			      else
				      op.delete();
			      return( true );
		      }
	      }
      }
      return( false );
   }

   public Enumeration enumerateWriters() {
      return( new SingleEnumeration( writer ) );
   }

   public final Writer getWriter() {
      return( writer );
   }

   public int getWriterCount() {
      // SSAVariable is an SSA form variable.
      return( 1 );
   }

   public Writer getWriter( int n ) {
      CompilerObject.assert_( n == 0 );
      return( writer );
   }

   protected void setWriter( int n, Writer writer ) {
      CompilerObject.assert_( n == 0 );
      this.writer =  writer;
   }

   public void checkConsistency() throws InconsistentFlowgraph {
	   super.checkConsistency();

      if( writer == null ) {
         throw new InconsistentFlowgraph( this + " undefined," +
            " used in " + readers );
      }

      Node definition   =  writer.getNode();
      for( int i = 0, n = getReaderCount(); i < n; i++ ) {
         Reader reader  =  getReader( i );
         Node readerNode   =  reader.getNode();
         // A reader not dominated by the definition is allowed only if it is a ForwardReference,
         // such as a Phi, or lies in an unreachable node.
         if( !definition.dominates( readerNode ) && !(reader instanceof ForwardReference) && readerNode.isReachable() ) {
            throw new InconsistentFlowgraph(
               "use of " + this + " in " + readerNode + " (" + reader + ")" +
               " is not a declared ForwardReference " +
               "or dominated by definition in " + definition
            );
         }
      }
   }

   public void printTo( PrintWriter stream ) {
      stream.print( getName() );
      if( writer != null && writer.getFlowgraph().printLocations )
         printLocation( stream );
   }

   private int hashValue =  UNHASHED;

   public void resetHash() {
      hashValue   =  UNHASHED;
   }

   public boolean hashComputed() {
      return( hashValue != UNHASHED );
   }

   /**
    * Falls back to the identity hash on first use. After that, setHash throws.
    */
   public int getHash() {
      if( !hashComputed() )
         setHash( System.identityHashCode( this ) );
      return( hashValue );
   }

   public int setHash( int hash ) {
      if( hashComputed() )
         throw new InternalCompilerError( this+": hash value already computed" );
      // A hash equal to the sentinel 0 is stored as ~0, which is -1, so it never reads as unset.
      if( hash == UNHASHED )
         // Avoid storing the reserved UNHASHED value.
         hash  =  ~hash;
      return( hashValue = hash );
   }
   
   /**
    * Variables with no readers get the UNUSED location instead of a live range.
    */
   protected void initializeLocation( StorageAllocator allocator ) {
	   if( !locationAllocated() ) {
		   if( getReaderCount() == 0 )
			   setLocation( UnusedLocation.UNUSED );
		   else
			   setLocation( new LiveRange( allocator, this ) );
	   }
   }

   /**
    * Adds the defining node's weight, so the writer must not be null.
    */
   public long computeWeight() {
      return( super.computeWeight() + writer.getNode().getWeight() );
   }
}
