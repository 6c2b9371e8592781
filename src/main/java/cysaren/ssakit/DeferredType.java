package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;

public abstract class DeferredType extends PotentialType
{
    protected Value target;

    protected DeferredType(Value target)
    {
        this.target = target;
    }
    
    public String toString()
    {
        return exprToString();
    }
    
    public String getName()
    {
        return new StringBuffer("typeof(").append(target).append(")").toString();
    }

    public abstract String exprToString();

    private boolean resolving = false;
    public boolean isResolving()
    {
        return resolving;
    }

    /**
     * If the target's potential type is no longer this object, it was already resolved and is
     * returned as is. Re-entering while resolving throws an Error. The flag is cleared in finally,
     * so a thrown exception leaves the type resolvable again.
     */
    public final Type resolve() throws CompilationException
    {
        PotentialType t = target.getPotentialType();

        if (t != this)
            return (Type)t;
        else if (resolving)
            throw new Error(
                new StringBuffer("recursive type resolution of ")
                .append(this).toString());
        else
        {
            resolving = true;
            Type type;
            try
            {
                type = resolveType();
                // A null result marks a recursive type; the target keeps its deferred type.
                if (type != null)
                    target.setType(type);
            }
            finally { resolving = false; }

            return type;
        }
    }

    /** Attempts to return an updated Type that represents the
     * current knowledge of the PotentialType's value.  If resolveType
     * returns null, then the PotentialType is internally recursive and
     * couldn't produce a Type that fully represents the PotentialType's
     * value.
     */
    protected abstract Type resolveType() throws CompilationException;
    protected abstract void merge(PotentialType type);
}
