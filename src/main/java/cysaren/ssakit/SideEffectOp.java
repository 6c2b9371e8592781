package cysaren.ssakit;

// SideEffectOp is extended by Ops which may modify
// program state other than the SSAVariables to
// which they write.  Such Ops are neither side-effect
// free nor pure.
//
public abstract class SideEffectOp extends StatementOp
{
   /**
    * Made final so no subclass can report itself side-effect free, which is what lets an unused
    * SSAVariable delete its writer.
    */
   public final boolean isSideEffectFree() {
      return( false );
   }

   public final boolean isPure()
   {
      return( false );
   }
}
