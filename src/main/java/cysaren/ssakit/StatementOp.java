/*
 * Base for ops that produce no result: the result count is zero, and getting, setting or typing a
 * result throws InvalidFlowgraph.
 */
package cysaren.ssakit;

import cysaren.compiler.PotentialType;

public abstract class StatementOp extends SimpleOp {
    public int getResultCount() {
        return 0;
    }
    
    public Variable getResult(int index) {
        throw new InvalidFlowgraph("getResult on StatementOp");
    }
    
    protected void setResult(int index, Variable newDest) {
        throw new InvalidFlowgraph("setResult on StatementOp");
    }
    
    protected final PotentialType computeResultType(int index) {
        throw new InvalidFlowgraph();
    }
    
    public boolean isSideEffectFree() {
        // default to the safest value;  subclasses can override
        return false;
    }
    
    /**
     * Likewise reports impure unless overridden.
     */
    public boolean isPure() {
        return false;
    }
}
