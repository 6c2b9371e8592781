/*
 * Removes phis whose values only ever reach other phis, in three steps that must run in order.
 * First, each block's leading phis are visited: identity cycles are folded away, and the remaining
 * phis are sorted into live (some non-phi reader) or unreached. Next, liveness spreads backward
 * from live phis to the phis that write their sources. Last, whatever is still unreached is
 * deleted. For example, two loop phis that read only each other both end up unreached and are
 * deleted.
 */
package cysaren.ssakit;

import java.util.Enumeration;

import cysaren.compiler.CompilationException;
import cysaren.util.HashSet;
import cysaren.util.Vector;

public final class DeadPhiElimination extends Phase
{
    public static void apply(Flowgraph flowgraph) throws CompilationException
    {
        new DeadPhiElimination(flowgraph).run();
    }

    private DeadPhiElimination(Flowgraph flowgraph)
    {
        super(flowgraph);
    }

    protected boolean checkConsistency()
    {
        return false;
    }

    protected void visitFlowgraph() throws CompilationException
    {
        traverseNodes(flowgraph);
        scanLive();
        deleteUnreached();
    }

    private void scanLive()
    {
        Vector scanQueue = new Vector();
        for (Enumeration e = live.elements(); e.hasMoreElements();)
        {
            scanQueue.add(e.nextElement());
        }

        while (!scanQueue.isEmpty())
        {
            // Each phi taken from the worklist is live. A source written by a still-unreached phi
            // moves that phi to live and queues it, so a phi is queued at most once.
            Phi phi = (Phi)scanQueue.removeLast();

            assert_(live.contains(phi));
            for (int i = 0, n = phi.getSourceCount(); i < n; ++i)
            {
                SSAVariable value = (SSAVariable)phi.getSource(i);
                Writer writer = value.getWriter();
                if (writer instanceof Phi)
                {
                    if (unreached.contains(writer))
                    {
                        unreached.remove(writer);
                        live.add(writer);
                        scanQueue.add(writer);
                    }
                    else
                        assert_(live.contains(writer));
                }
            }
        }
    }

    private void deleteUnreached()
    {
        for (Enumeration e = unreached.elements(); e.hasMoreElements();)
        {
            Phi phi = (Phi)e.nextElement();
            // Skip phis that have already been deleted.
            if (!phi.wasDeleted())
                phi.delete();
        }
    }

    private final HashSet live = new HashSet();
    private final HashSet unreached = new HashSet();

    protected void visitBlock(Block block)
    {
        for (Op op = block.getFirstOp(); op instanceof Phi;)
        {
            // The next op is read before the visit, because visitPhi can delete the current phi.
            Op next = op.getNext();
            visitPhi((Phi)op);
            op = next;
        }
    }
    
    private void visitPhi(Phi phi)
    {
        // A non-null identity value means the phi can be replaced by that value, and replaceUses
        // leaves the phi deleted. Its non-phi readers now read the identity, which may make an
        // unreached writer phi directly live.
        SSAVariable identity = phi.identityCycleValue();
        if (identity != null)
        {
            assert_(identity.getWriter().dominates(phi));
            phi.getResult().replaceUses(identity);
            assert_(phi.wasDeleted());
            // A phi found unreached earlier can take over readers that are not phis.
            Writer writer = identity.getWriter();
            if (unreached.contains(writer) && isDirectlyLive((Phi)writer))
            {
                unreached.remove(writer);
                live.add(writer);
            }
        }
        else if (isDirectlyLive(phi))
            live.add(phi);
        else
            unreached.add(phi);
    }
    
    /**
     * Returns true as soon as any reader is not a phi, so a phi with no readers is not directly
     * live.
     */
    private boolean isDirectlyLive(Phi phi)
    {
        Variable var = phi.getResult();
        for (int i = 0, n = var.getReaderCount(); i < n; ++i)
        {
            Reader reader = var.getReader(i);
            if (!(reader instanceof Phi))
                return true;
        }
        return false;
    }
}
