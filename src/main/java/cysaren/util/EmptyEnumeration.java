/*
 * A stateless enumeration that reports no elements; the private constructor makes the shared
 * ENUMERATION constant the only instance.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration implements Enumeration {
    private EmptyEnumeration(){
    }
    public static final EmptyEnumeration ENUMERATION=new EmptyEnumeration();
    public boolean hasMoreElements(){
        return false;
    }
    public Object nextElement(){
        throw new NoSuchElementException("empty enumeration");
    }
}
