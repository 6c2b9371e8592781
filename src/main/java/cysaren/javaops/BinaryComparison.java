package cysaren.javaops;

import cysaren.compiler.PotentialType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * An abstract class representing comparison operations that can be
 * fused with a subsequent conditional branch.
 */
public abstract class BinaryComparison extends BinaryOp
implements FusibleComparison {

public BinaryComparison(Variable dest, Value source1, Value source2)
{
    super(dest, source1, source2);
}

public String getName() { return "comparedTo"; }

/**
 * A comparison always yields an int. The method is final, so subclasses cannot change the result
 * type.
 */
protected final PotentialType computeType()
{
    return JavaType.INT;
}

/**
 * Builds a single branch op that replaces this comparison together with the conditional that tests
 * it.
 */
public abstract BranchOp fuseWithConditional(IfThenElse node);
}
