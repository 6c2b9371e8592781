/*
 * A growable Object array used as a stack or a list: elements sit in slots below count, capacity
 * doubles when full, and every slot that leaves the live range is set to null so removed objects
 * can be collected.
 */
package cysaren.util;

/**
 *  A growable array of Object.
 *
 *@see    java.util.Stack
 */
public final class Stack implements Cloneable {
    public static final int DEFAULT_INITIAL_SIZE = 6;
    private Object[] objects;
    private int count;

    public Stack(){
        objects = new Object[DEFAULT_INITIAL_SIZE];
    }
    public Stack(int initialCapacity){
        objects = new Object[initialCapacity];
    }
    public final int size(){
        return count;
    }
    public final boolean empty(){
        return count == 0;
    }
    public final void push(Object o){
        // push and add are the same append; with the default six slots, the seventh push grows the
        // array to 12.
        int i = count;
        if (i >= objects.length)
            ensureCapacity(i+1);
        objects[i] = o;
        count = i + 1;
    }
    public final Object peek(){
        // There is no emptiness check: on an empty stack count-1 is -1 and the array access
        // throws.
        return objects[count-1];
    }
    public final Object pop(){
        int i=--count;
        Object o=objects[i];
        objects[i]=null; // help gc
        return o;
    }
    public final Object get(int index){
        // Only the upper bound is checked; a negative index fails at the array access.
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        return objects[index];
    }
    public final void set(int index, Object o){
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        objects[index] = o;
    }
    public final void add(Object o){
        int i = count;
        if (i >= objects.length)
            ensureCapacity(i+1);
        objects[i] = o;
        count = i + 1;
    }
    public final void copyInto(Object[] array){
        System.arraycopy(objects,0,array,0,count);
    }
    public final void trimToSize(){
        if (count < objects.length) {
            Object[] newobjects = new Object[count];
            copyInto(newobjects);
            objects = newobjects;
        }
    }
    public final void ensureCapacity(int minCapacity){
        int oldCapacity = objects.length;
        if (minCapacity > oldCapacity) {
            // A zero-length array doubles to 0, so minCapacity is used instead.
            int newCapacity = 2 * oldCapacity;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            Object[] newobjects = new Object[newCapacity];
            copyInto(newobjects);
            objects = newobjects;
        }
    }
    public final void setSize(int size){
        // Shrinking clears the dropped slots; growing leaves the new slots null, because every
        // slot past count is kept null.
        if(size<=count)
            // gc
            for(int i=size;i<count;++i)
                objects[i]=null;
        else
            ensureCapacity(size);
        count = size;
    }
    public int indexOf(Object o, int start){
        for (int i = start; i < count; ++i) {
            // o must not be null, since equals is called on it; the match is by equals, not
            // identity.
            if (o.equals(objects[i]))
                return i;
        }
        return -1;
    }
    public final int indexOf(Object o){
        return indexOf(o, 0);
    }
    public int lastIndexOf(Object o, int start){
        // start is used as given; lastIndexOf(o) starts from the last element, and an empty stack
        // passes -1 and gets -1.
        for (int i = start; i >= 0; --i) {
            if (o.equals(objects[i]))
                return i;
        }
        return -1;
    }
    public final int lastIndexOf(Object o){
        return lastIndexOf(o, count-1);
    }
    public final boolean contains(Object o){
        return indexOf(o, 0) >= 0;
    }
    public final void insertElementAt(Object o, int index){
        if (index >= count + 1)
            throw new ArrayIndexOutOfBoundsException(" > " + count);
        // An index equal to count appends; otherwise the tail shifts up one slot, so inserting x
        // at 0 into [a,b] gives [x,a,b].
        ensureCapacity(count + 1);
        System.arraycopy(objects,index,objects,index + 1,count - index);
        objects[index] = o;
        ++count;
    }
    public final void removeElementAt(int index){
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(" >= " + count);
        else if (index < 0)
            throw new ArrayIndexOutOfBoundsException(index);
        // j elements follow index and move down one; the freed last slot is then nulled.
        int j = count - index - 1;
        if (j > 0) {
            System.arraycopy(objects, index + 1, objects, index, j);
        }
        --count;
        objects[count] = null; // gc
    }
    public final boolean removeElement(Object o){
        int i = indexOf(o, 0);
        if (i < 0)
            return false;
        removeElementAt(i);
        return true;
    }
    public final void removeAllElements(){
        for (int i = 0; i < count; ++i)
            objects[i] = null; // gc
        count = 0;
    }
    public final Object clone(){
        try {
            Stack v = (Stack)super.clone();
            // The clone gets its own array of exactly count slots; the elements themselves are
            // shared, not copied.
            v.objects = new Object[count];
            System.arraycopy(objects, 0, v.objects, 0, count);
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
            // Elements print through StringBuffer.append, so a null element shows as null.
            buf.append(objects[i]);
        }
        buf.append("]");
        return buf.toString();
    }
}
