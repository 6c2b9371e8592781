package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.TargetMachine;

/**
 * Phase that lets each {@link LoadConstant} op give its destination an
 * immediate location when the target machine offers one, so that the load
 * itself need not be emitted.
 * 
 * @see LoadConstant
 */
public final class LoadImmediates extends Phase {
    /**
     * Convenience method calls constructor and invokes {@link #run()}.
     */
    public static void apply(Flowgraph flowgraph, TargetMachine target) throws CompilationException {
        new LoadImmediates(flowgraph, target).run();
    }

    public LoadImmediates(Flowgraph flowgraph, TargetMachine target) {
        super(flowgraph);
        this.target = target;
    }
    
    private TargetMachine target;
    
    protected void visitOp(Op op) {
        // Only LoadConstant ops are touched, and the target alone decides whether each one
        // receives an immediate location.
        if (op instanceof LoadConstant) ((LoadConstant) op).maybeUseImmediate(target);
    }
}
