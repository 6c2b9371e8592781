package cysaren.ssakit;

import cysaren.compiler.InternalCompilerError;

/**
 * An internal compiler error thrown when an SSA flowgraph violates internal consistency.
 */
public class InvalidFlowgraph extends InternalCompilerError {
    /**
     * Has no message; the other constructor passes its text to InternalCompilerError.
     */
    public InvalidFlowgraph() { }
    
    public InvalidFlowgraph(String message) {
        super(message);
    }
}
