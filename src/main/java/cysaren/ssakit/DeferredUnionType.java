/*
 * Represents a value's type as the union of its inputs' types while some inputs are still untyped.
 * create folds every concrete input type into one known type and keeps the other inputs in a
 * deferred set; if nothing is deferred, it returns a plain Type. resolveType later settles the
 * deferred inputs. When it meets an input whose own deferred type is in the middle of resolution,
 * it hands what it knows to that type through merge and reports failure by returning null.
 */
package cysaren.ssakit;

import java.util.Enumeration;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.util.HashSet;

public final class DeferredUnionType extends DeferredType
{
    /**
     * Union of the concrete input types seen so far; null until the first one.
     */
    private Type known;
    /**
     * Inputs whose types were not concrete when last examined.
     */
    private HashSet deferred;

    private DeferredUnionType(Value target, Type known, HashSet deferred)
    {
        super(target);
        this.known = known;
        this.deferred = deferred;
    }

    public static PotentialType create(Value value, Value[] inputs)
    {
        return create(value, null, inputs);
    }

    public static PotentialType create(Value target,
                                       Type known,
                                       Value[] inputs)
    {
        HashSet deferred = null;
        for (int i = 0; i < inputs.length; ++i)
        {
            Value input = inputs[i];

            // An input equal to the target, as when a value feeds its own definition, adds nothing
            // to the union.
            if (input != target)
            {
                PotentialType t = input.getPotentialType();

                if (t instanceof Type)
                    known = ((Type)t).union(known);
                else
                {
                    if (deferred == null)
                        deferred = new HashSet();
                    deferred.add(input);
                }
            }
        }

        if (deferred == null)
        {
            // At least one input can't be the target.
            CompilerObject.assert_(known != null);
            return known;
        }
        else
            return new DeferredUnionType(target, known, deferred);
    }

    protected Type resolveType() throws CompilationException
    {
        HashSet recursive = new HashSet();

        for (Enumeration e = deferred.elements(); e.hasMoreElements();)
        {
            Value v = (Value)e.nextElement();
            PotentialType type = v.getPotentialType();

            if (type instanceof DeferredType)
            {
                DeferredType t = (DeferredType)type;
                // A type that is still resolving further up the call chain marks a cycle, so it is
                // set aside instead of being resolved again, which would throw.
                if (t.isResolving())
                    recursive.add(v);
                else
                {
                    Type r = t.resolve();
                    if (r != null)
                        known = r.union(known);
                }
            }
            else
                known = ((Type)type).union(known);
        }

        if (recursive.isEmpty())
            return known;
        else
        {
            // Merge the known type and the other deferred values
            // into each recursive value's type that is still resolving.
            for (Enumeration e = recursive.elements(); e.hasMoreElements();)
            {
                Value v = (Value)e.nextElement();
                DeferredType parent = (DeferredType)v.getPotentialType();
                CompilerObject.assert_(parent.isResolving());

                if (known != null)
                    parent.merge(known);
                for (Enumeration f = deferred.elements(); f.hasMoreElements();)
                {
                    Object u = f.nextElement();
                    if (u != v)
                        parent.merge(((Value)u).getPotentialType());
                }
            }
            // Only the cycle members stay deferred. The null result makes DeferredType.resolve
            // leave the target's potential type unchanged.
            deferred = recursive;
            return null;
        }
    }

    /**
     * A concrete type widens known. A deferred type contributes its target value, except this
     * union itself, which would only refer back to its own target.
     */
    protected void merge(PotentialType type)
    {
        if (type instanceof Type)
            known = ((Type)type).union(known);
        else if (type != this)
        {
            // Record the deferred type's target for later resolution.
            Value v = ((DeferredType)type).target;
            deferred.add(v);
        }
    }

    public String exprToString()
    {
        boolean first = true;
        StringBuffer buffer = new StringBuffer("{");

        if (known != null)
        {
            String s = known.toString();
            // A known type whose text is already braced, such as {int, float}, is flattened so the
            // output reads {int, float, typeof(x)} rather than nesting braces.
            if (s.charAt(0) == '{')
                s = s.substring(1, s.length()-1);

            buffer.append(s);
            first = false;
        }

        for (Enumeration e = deferred.elements(); e.hasMoreElements();)
        {
            if (!first)
                buffer.append(", ");
            else
                first = false;

            buffer.append(
                new StringBuffer("typeof(")
                    .append(e.nextElement())
                    .append(")").toString());
        }

        buffer.append("}");
        return buffer.toString();
    }
}
