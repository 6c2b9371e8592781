package cysaren.ssakit;

/**
 * Represents an object that writes to one or more registers.
 *
 */

public interface Writer extends Accessor {

    /**
     * @return the number of results computed by an operation.
     */
    int getResultCount();

    /**
     * @return the i'th result of an operation.  The result must
     * be a variable of appropriate type, not a constant.
     */
    Variable getResult(int i);

    /**
     * Replace the i'th result variable of an operation with <var>v</var>.
     */
    void replaceResult(int i, Variable v);

}
