/*
 * Holds a phi's sources in a dense array, slot i for predecessor i; removeSource shifts later
 * slots down, and getSources trims the array to the current source count.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilerObject;

public final class SimplePhi extends Phi {
    public SimplePhi(Variable dest, int nPreds) {
        super(dest, nPreds);
        this.sources = new Value[nPreds];
    }

    public Value getSource(int i) {
        CompilerObject.assert_(i<getSourceCount());
        return sources[i];
    }

    protected void setSource(int i, Value newSource) {
        sources[i] = newSource;
    }

    void removeSource(int index) {
        Value val = sources[index];
        CompilerObject.assert_(val != null);
        val.removeReader(this);

        int max = getSourceCount();
        // Shifts later slots down one place, then clears the slot at the current count so that
        // checkConsistency sees only nulls past the count.
        for (int i=index; i<max; i++)
            sources[i] = sources[i+1];
        sources[max] = null;
    }

    Value[] getSources() {
        int count = getSourceCount();
        // Trims once and keeps the copy: a length-4 array with count 3 is replaced by a length-3
        // array of the first three sources.
        if (sources.length > count) {
            Value[] tmp = new Value[count];
            for (int i=0; i<count; i++)
                tmp[i] = sources[i];
            sources = tmp;
        }
        return sources;
    }

    public void checkConsistency()
        throws InconsistentFlowgraph
    {
        super.checkConsistency();

        // make sure all the extra entries in the sources array are null.
        for (int i=getSourceCount(); i<sources.length; i++)
            if (sources[i] != null)
                throw new InconsistentFlowgraph("implicitly lost phi source "+i+" in "+this);
    }

    private Value[] sources;
}
