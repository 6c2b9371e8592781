/*
 * Checks a flowgraph's legality by asking each op the phase visits to verify itself.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * This phase verifies the legality of a flowgraph.
 *
 */

public class Verification extends Phase {

    public static void apply(Flowgraph flowgraph)
    throws CompilationException {
        new Verification(flowgraph).run();
    }

    private Verification(Flowgraph flowgraph) {
        super(flowgraph);
    }

    /**
     * Any CompilationException from verify propagates out of run and apply.
     */
    protected void visitOp(Op op) throws CompilationException {
        op.verify();
    }

}
