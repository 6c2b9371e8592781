/*
 * Yields its one element exactly once. done starts false, the first nextElement sets it and
 * returns the element, even when that is null, and every later call throws NoSuchElementException.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates one object.
 */
public class SingleEnumeration implements Enumeration {
    private Object element;
    private boolean done;

    public SingleEnumeration(Object element){
        this.element = element;
    }
    public boolean hasMoreElements(){
        return !done;
    }
    public Object nextElement(){
        if (done)
            throw new NoSuchElementException("single enumeration");
        done = true;
        return element;
    }
}
