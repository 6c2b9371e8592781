/*
 * Merges the handle dereferencings in the else branch of a reference null test into one
 * dereferencing at the start of the else successor. apply builds the phase and runs it. visitBlock
 * picks out blocks that end in an IfRefEqualNull, and visitNullCheck does the rewrite by
 * redirecting uses of the other dereferencings' results to the kept one's result.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSAVariable;
import cysaren.util.Vector;

/**
 * Gathers the handle dereferencings in the else branch of a null check
 * into a single dereferencing at the start of the else successor, whose
 * result replaces the others.
 */
public class RescheduleDereferencing extends Phase {
    
    public static void apply(Flowgraph graph) throws CompilationException {
        new RescheduleDereferencing(graph).run();
    }

    private RescheduleDereferencing(Flowgraph flowgraph) {
        super(flowgraph);
    }

    protected void visitBlock(Block block) {
        BranchOp branch = block.getBranch();
        if (branch instanceof IfRefEqualNull) {
            visitNullCheck((IfRefEqualNull)branch);
        }
    }

    private void visitNullCheck(IfRefEqualNull test) {
        SSAVariable handle = (SSAVariable)test.getSource(0);

        // Only DereferenceHandle readers that elseBranchContains accepts are gathered; readers
        // elsewhere are left alone.
        Block falseSucc = (Block)test.getElseNode();
        Vector elseBranchDereferencings = null;
        DereferenceHandle aSuccDereferencing = null;

        int readerCount = handle.getReaderCount();
        for (int index = 0; index < readerCount; index++) {
            Reader reader = handle.getReader(index);
            if (reader instanceof DereferenceHandle &&
                    test.elseBranchContains(reader.getNode()))
            {
                DereferenceHandle dereferencing = (DereferenceHandle)reader;

                // a dereferencing already at the start of the successor can be kept in place
                if (aSuccDereferencing == null &&
                        reader.getNode() == falseSucc)
                {
                    Op pred = dereferencing.getPrev();
                    // A dereferencing counts as already at the start when nothing, or only a Phi,
                    // immediately precedes it; only the first such one found is kept as the
                    // target.
                    if (pred == null || pred instanceof Phi) {
                        aSuccDereferencing = dereferencing;
                        continue;
                    }
                }

                if (elseBranchDereferencings == null) {
                    elseBranchDereferencings = new Vector();
                }
                elseBranchDereferencings.add(dereferencing);
            }
        }

        // Nothing to merge: either no else-branch dereferencing exists, or the only one is already
        // at the start.
        if (elseBranchDereferencings == null) {
            return;
        }

        int search = 0;
        // With none already at the start, the first gathered one is moved there and skipped below.
        // For example, with B and C gathered, B moves and uses of C's result are redirected to B's
        // result.
        if (aSuccDereferencing == null) {
            aSuccDereferencing = (DereferenceHandle)elseBranchDereferencings.get(0);
            aSuccDereferencing.moveToStart(falseSucc);
            search = 1;
        }

        SSAVariable dest = (SSAVariable)aSuccDereferencing.getResult(0);
        int count = elseBranchDereferencings.size();
        for (int index = search; index < count; index++) {
            DereferenceHandle dereferencing = (DereferenceHandle)elseBranchDereferencings.get(index);
            dereferencing.getResult(0).replaceUses(dest);
        }
    }

}
