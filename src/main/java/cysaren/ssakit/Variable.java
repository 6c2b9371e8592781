package cysaren.ssakit;

import java.util.Enumeration;

/**
 * Variables, the sources available for input to operations.
 */

public abstract class Variable extends Value {

    /**
     * Add <var>writer</var> to the set of writers that
     * use this variable.   Return the index that identifies
     * the use.  May return UNAVAILABLE in some implementations.
     */
    abstract int addWriter(Writer writer);

    /**
     * Remove <var>writer</var> from set of writers that this variable uses.
     */
    abstract void removeWriter(Writer writer);

    /**
     * @return an enumeration of a set of Writers.  Note that
     *  this set does not contain duplicates, even if this
     *  variable appears several times as an input to a single Op
     *  (see {@link #getWriterCount}).
     */
    public abstract Enumeration enumerateWriters();

    /**
     * @return the number of Writers that use this variable as
     * an input.  This number is either 1 or the number of uses in a
     * single Op.
     */
    public abstract int getWriterCount();

    /**
     * @return the i'th writer that uses this variable.
     */
    public abstract Writer getWriter(int i);

    /**
     * Set the i'th writer that uses this variable to <var>writer</var>.
     */
    protected abstract void setWriter(int i, Writer writer);


     /**
     * For a named variable, insert phi functions for variables with the same
     * name in the indicated blocks.
     */
    void insertPhis(PiggyBank products, int[] blocks)
	throws VerificationException {
    }

    /**
     * Push the variable's implicit SSA definition onto the stack
     * associated with the variable.
     */
    void pushSSADefIn(Writer writer, int blockno) {
    }

    /**
     * Push <var>def</var> onto the stack of implicit SSA definitions.
     * Ensure that the <var>def</var> occurred in the same block as this
     * variable's current SSA definition;  the point of this check is
     * to ensure that source-file variables are assigned in program
     * order and are therefore semantically consisten with SSA
     * renaming.  If not, throw an exception.
     */
    abstract void pushSSAReplacement(SSAVariable def);

    /**
     * Pop an implicit SSA definition from the stack of definitions
     * associated with this variable.
     */
    void popSSADef() {
    }



    /**
     * @return a variable that contains the current value for the variable.
     */
    abstract SSAVariable currentReplacement();

}
