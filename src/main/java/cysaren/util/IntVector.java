/*
 * A growable int array: values holds the elements in slots below count, and the slots above are
 * spare capacity. add and insertElementAt grow the array through ensureCapacity, by a fixed
 * capacityIncrement or by doubling, while removals shift the tail down and shrink only count,
 * never the array.
 */
package cysaren.util;

/**
 *  A growable array of ints.
 *
 *@see    java.util.Vector
 */
public final class IntVector implements Cloneable {
    public static final int DEFAULT_INITIAL_SIZE = 3;
    public static final int DEFAULT_CAPACITY_INCREMENT = 0;
    private int[] values;
    private int count;
    /**
     * Zero or less means doubling on growth; a positive value is added to the capacity each time.
     */
    private final int capacityIncrement;

    public IntVector(){
        values = new int[DEFAULT_INITIAL_SIZE];
        capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }
    public IntVector(int initialCapacity){
        values = new int[initialCapacity];
        capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }
    public IntVector(int initialCapacity, int capacityIncrement){
        values = new int[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }
    public final int size(){
        return count;
    }
    public final boolean isEmpty(){
        return count == 0;
    }
    public final int get(int index){
        // Only the upper bound is checked here; a negative index still fails at the array access
        // with ArrayIndexOutOfBoundsException.
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        return values[index];
    }
    public final void set(int index, int val){
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        values[index] = val;
    }
    public final void add(int val){
        int i = count;
        if (i >= values.length)
            ensureCapacity(i+1);
        values[i] = val;
        count = i + 1;
    }
    public final void copyInto(int[] array){
        System.arraycopy(values,0,array,0,count);
    }
    public final void trimToSize(){
        if (count < values.length) {
            int[] newvalues = new int[count];
            copyInto(newvalues);
            values = newvalues;
        }
    }
    public final void ensureCapacity(int minCapacity){
        int oldCapacity = values.length;
        if (minCapacity > oldCapacity) {
            int newCapacity;
            // With the default size 3 and no increment, adding the fourth value grows the array to
            // 6; a zero-length array doubles to 0, so the next check raises it to minCapacity.
            if (capacityIncrement > 0)
                newCapacity = oldCapacity + capacityIncrement;
            else
                newCapacity = 2 * oldCapacity;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            int[] newvalues = new int[newCapacity];
            copyInto(newvalues);
            values = newvalues;
        }
    }
    public final void setSize(int size){
        // Slots exposed by growing are not cleared, so they read as zero or as a value left from
        // an earlier, larger size.
        if (size > count)
            ensureCapacity(size);
        count = size;
    }
    public int indexOf(int val, int start){
        for (int i = start; i < count; ++i) {
            if (val == values[i])
                return i;
        }
        return -1;
    }
    public final int indexOf(int val){
        return indexOf(val, 0);
    }
    public int lastIndexOf(int val, int start){
        // start is used as given, so the lastIndexOf(val) form begins at the last element; an
        // empty vector passes -1 and gets -1.
        for (int i = start; i >= 0; --i) {
            if (val == values[i])
                return i;
        }
        return -1;
    }
    public final int lastIndexOf(int val){
        return lastIndexOf(val, count-1);
    }
    public final boolean contains(int val){
        return indexOf(val, 0) >= 0;
    }
    public final void insertElementAt(int val, int index){
        if (index >= count + 1)
            throw new ArrayIndexOutOfBoundsException(" > " + count);
        // Growing first makes room for the shifted tail; an index equal to count appends. For
        // [1,2,3] and inserting 9 at 1, the values 2 and 3 move up one slot, giving [1,9,2,3].
        ensureCapacity(count + 1);
        System.arraycopy(values,index,values,index + 1,count - index);
        values[index] = val;
        ++count;
    }
    public final void removeElementAt(int index){
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        else if (index < 0)
            throw new ArrayIndexOutOfBoundsException(index);
        // j counts the elements after index; removing the last element moves nothing.
        int j = count - index - 1;
        if (j > 0) {
            System.arraycopy(values, index + 1, values, index, j);
        }
        --count;
    }
    public final boolean removeElement(int val){
        int i = indexOf(val, 0);
        if (i < 0)
            return false;
        removeElementAt(i);
        return true;
    }
    public final void removeAllElements(){
        // Keeps the array and its old values; later adds overwrite them.
        count = 0;
    }
    public final int removeLast(){
        if (count <= 0)
            throw new ArrayIndexOutOfBoundsException();
        --count;
        // count is decremented first, so values[count] is the former last element.
        return values[count];
    }
    public final Object clone(){
        try {
            IntVector v = (IntVector)super.clone();
            // super.clone copies count and capacityIncrement; the clone gets its own array of
            // exactly count slots, so changes to either vector do not reach the other.
            v.values = new int[count];
            System.arraycopy(values, 0, v.values, 0, count);
            return v;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }
    public final String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        for (int i = 0; i < count; i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(values[i]);
        }
        buf.append("]");
        return buf.toString();
    }
    public final int elementAt(int index){
        return get(index);
    }
    public final void setElementAt(int val, int index){
        set(index, val);
    }
    public final void addElement(int val){
        add(val);
    }
}
