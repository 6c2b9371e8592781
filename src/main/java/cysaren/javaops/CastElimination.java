package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;

/**
 * Eliminates <TT>Cast</TT> operations by replacing uses of the result
 * with the first operand.
 */
public class CastElimination extends Phase {

/**
 * Eliminates casts.
 * 
 * @param     graph the flow graph to remove casts from
 */
public static void apply(Flowgraph graph) throws CompilationException
{
    new CastElimination(graph).run();
}

/**
 * Prevent direct instantiation.
 */
private CastElimination(Flowgraph graph)
{
    super(graph);
}

/**
 * Removes a cast.
 * 
 * @param     op the operation to visit
 */
protected void visitOp(Op op)
{
    // Ops other than Cast are left untouched.
    if (op instanceof Cast) visitCast((Cast) op);
}

private void visitCast(Cast op)
{
    // Only the uses are redirected here, and the Cast op itself is not removed. The reference type
    // it carried is lost to those readers.
    op.getResult(0).replaceUses(op.getSource(0));
}

}
