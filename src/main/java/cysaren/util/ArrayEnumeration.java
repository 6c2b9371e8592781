/*
 * Walks an array front to back. index starts at zero and only grows: hasMoreElements compares it
 * with the length, and nextElement returns the slot and then moves past it.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array in order.
 */
public class ArrayEnumeration implements Enumeration {
    private Object[] array;
    private int index;

    public ArrayEnumeration(Object[] array){
        this.array = array;
    }
    public boolean hasMoreElements(){
        return index < array.length;
    }
    public Object nextElement(){
        if (index >= array.length)
            throw new NoSuchElementException("array enumeration");
        return array[index++];
    }
}
