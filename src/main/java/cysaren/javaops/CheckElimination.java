package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;

/**
 * Eliminates redundant checks. The flowgraph first propagates check
 * elimination itself; then every operation that is a
 * <TT>CheckEliminator</TT> is asked to propagate check elimination.
 */
public class CheckElimination extends Phase {

/**
 * Eliminates redundant checks.
 * 
 * @param     graph the flow graph to eliminate checks from
 */
public static void apply(Flowgraph graph) throws CompilationException
{
    new CheckElimination(graph).run();
}

/**
 * Prevent direct instantiation.
 */
private CheckElimination(Flowgraph graph)
{
    super(graph);
}

protected void visitFlowgraph() throws CompilationException
{
    ((JavaFlowgraph) flowgraph).propagateCheckElimination();
    traverseNodes(flowgraph);
}

protected void visitOp(Op op)
{
    // A check decided by an earlier op of its block has been deleted; it has nothing to tell.
    if (op instanceof CheckEliminator && !op.wasDeleted()) {
	((CheckEliminator) op).propagateCheckElimination();
	}
}

}
