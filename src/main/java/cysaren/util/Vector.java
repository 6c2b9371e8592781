/*
 * Stores objects in an array that grows on demand, keeping the live elements in slots 0 to count-1
 * and every slot from count up null. Adding and inserting go through ensureCapacity, which grows
 * the array by a fixed step or by doubling. Removals shift later elements left and clear the freed
 * slot. Enumerations and clones work from the array and count as they are at the moment of the
 * call.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *  A growable array of objects, backed internally by an Object[].
 *
 */
public final class Vector implements Cloneable {

    /**
     *  The initial size of the objects[] array.
     *
     */
    public static final int
      DEFAULT_INITIAL_SIZE
        = 3;

    /**
     *  The value of 0 means that by default the capacity of the
     *  objects[] array is automatically doubled when increased.
     *
     */
    public static final int
      DEFAULT_CAPACITY_INCREMENT
        = 0;

    /**
     * Backing store; its length is the capacity, which may exceed count.
     */
    private Object[] objects;
    /**
     * Number of live elements; always between 0 and objects.length.
     */
    private int count;
    /**
     * Growth step; zero or negative means ensureCapacity doubles instead.
     */
    private final int capacityIncrement;

    public Vector() {
        objects = new Object[DEFAULT_INITIAL_SIZE];
        capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    public Vector(int initialSize) {
        objects = new Object[initialSize];
        capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    public Vector(int initialSize, int capacityIncrement) {
        objects = new Object[initialSize];
        this.capacityIncrement = capacityIncrement;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Only the upper bound is checked here; a negative index fails on the array access itself.
     */
    public Object get(int i) {
        if (i >= count) {
            throw new ArrayIndexOutOfBoundsException(' ' + ">= " + count);
        }
        return objects[i];
    }

    public void set(int i, Object object) {
        if (i >= count) {
            throw new ArrayIndexOutOfBoundsException(' ' + ">= " + count);
        }
        objects[i] = object;
    }

    public void add(Object object) {
        int i = count;
        // Grows only when the array is full, so most adds are a single store.
        if (i >= objects.length) {
            ensureCapacity(i + 1);
        }
        objects[i] = object;
        count = i + 1;
    }

    /**
     * dest must hold at least count elements, or arraycopy throws.
     */
    public void copyInto(Object[] dest) {
        System.arraycopy(objects, 0, dest, 0, count);
    }

    /**
     *  Sets the array size down to count.
     *
     */
    public void trimToSize() {
        if (count < objects.length) {
            Object[] a = new Object[count];
            copyInto(a);
            objects = a;
        }
    }

    public void ensureCapacity(final int minCap) {
        int oldCap = objects.length;
        if (minCap > oldCap) {
            int newCap;
            // With an increment of 5, a capacity of 3 grows to 8.
            if (capacityIncrement > 0) {
                newCap = oldCap + capacityIncrement;
            } else {
                // With the default increment of 0, a capacity of 3 grows to 6.
                newCap = oldCap * 2;
            }
            // Covers a request larger than one step (capacity 3, minCap 10 gives 10) and a
            // zero-length array, where doubling 0 would stay 0.
            if (newCap < minCap) {
                newCap = minCap;
            }
            Object[] a = new Object[newCap];
            copyInto(a);
            objects = a;
        }
    }

    /**
     *  Guaranteed that count == n at the end.
     *
     */
    public void setSize(final int n) {
        //  Compaction
        if (n <= count) {
            // Nulling the dropped slots keeps the rule that slots past count are null, so those
            // objects are not held on to.
            for (int i=n; i<count; i++) {
                objects[i] = null;
            }
        }
        //  Expansion
        else {
            // New slots are already null, so after count = n they read as null elements.
            ensureCapacity(n);
        }
        count = n;
    }

    public Enumeration elements() {
        // The snapshot means a later add that reallocates the array is not seen, while a set on an
        // existing slot is.
        final int      count   = this.count;
        final Object[] objects = this.objects;

        return
            new Enumeration() {
                int n;
                public boolean hasMoreElements() {
                    return n < count;
                }
                public Object nextElement() {
                    if (n >= count) {
                        throw new NoSuchElementException();
                    }
                    return objects[n++];
                }
            };
    }

    /**
     * obj must be non-null, since equals is called on it rather than on the stored element.
     */
    public int indexOf(Object obj, int idx) {
        for (int i=idx; i<count; i++) {
            if (obj.equals(objects[i])) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(Object obj) {
        return indexOf(obj, 0);
    }

    /**
     * Searches backward from idx, which must be below the array length.
     */
    public int lastIndexOf(Object obj, int idx) {
        for (int i=idx; i>=0; i--) {
            if (obj.equals(objects[i])) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object obj) {
        // On an empty vector this starts at -1, so the loop is skipped and -1 is returned.
        return lastIndexOf(obj, count-1);
    }

    public boolean contains(Object obj) {
        return indexOf(obj, 0) >= 0;
    }

    public void insertElementAt(Object obj, int n) {
        // n == count is allowed and appends at the end.
        if (n >= count + 1) {
            throw new ArrayIndexOutOfBoundsException(' ' + "> " + count);
        }
        ensureCapacity(count + 1);
        // Shifts the elements from n up by one to open slot n, after capacity was made for one
        // more.
        System.arraycopy(objects, n, objects, n + 1, count - n);
        objects[n] = obj;
        count = count + 1;
    }

    public void removeElementAt(int n) {
        if (n >= count) {
            throw new ArrayIndexOutOfBoundsException(' ' + ">= " + count);
        } else if (n < 0) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        // Number of elements after n that must move left; zero when removing the last element.
        int j = count - n - 1;
        if (j > 0) {
            System.arraycopy(objects, n + 1, objects, n, j);
        }
        count = count - 1;
        // Clears the now-unused last slot so the slots past count stay null.
        objects[count] = null;
    }

    public boolean removeElement(Object obj) {
        int i = indexOf(obj, 0);
        if (i < 0) {
            return false;
        } else {
            removeElementAt(i);
            return true;
        }
    }

    /**
     * Capacity is kept; only the references are cleared.
     */
    public void removeAllElements() {
        for (int i=0; i<count; i++) {
            objects[i] = null;
        }
        count = 0;
    }

    /**
     * Throws on an empty vector instead of returning null.
     */
    public Object removeLast() {
        if (count <= 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        count = count - 1;
        Object lastObject = objects[count];
        objects[count] = null;
        return lastObject;
    }

    /**
     *  Does not clone the entries.  This implementation
     *  favors compaction over extra.
     *
     */
    public Object clone() {
        try {
            // super.clone copies count and capacityIncrement; the array is then replaced so the
            // two vectors do not share storage.
            Vector copy = (Vector) super.clone();
            // The copy's capacity equals count, so its next add triggers growth.
            copy.objects = new Object[count];
            System.arraycopy(objects, 0, copy.objects, 0, count);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i=0; i<count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(objects[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    public Object elementAt(int n) {
        return get(n);
    }

    public void setElementAt(Object obj, int n) {
        set(n, obj);
    }

    public void addElement(Object obj) {
        add(obj);
    }
}
