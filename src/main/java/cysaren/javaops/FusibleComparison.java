package cysaren.javaops;

import cysaren.ssakit.BranchOp;
import cysaren.ssakit.IfThenElse;

/* Interface for constructing fused conditionals. */

public interface FusibleComparison {
    /**
     * Returns the branch that replaces dest, or null when fusion isn't possible.
     */
    BranchOp fuseWithConditional(IfThenElse dest);
}
