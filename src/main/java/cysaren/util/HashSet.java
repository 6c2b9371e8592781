package cysaren.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A set of objects, equal by equals and hashCode, kept as the keys of a Hashtable.
 */
public class HashSet {
    private final Hashtable table = new Hashtable();

    public boolean add(Object o){
        return table.put(o, o) == null;
    }
    public boolean remove(Object o){
        return table.remove(o) != null;
    }
    public boolean contains(Object o){
        return table.containsKey(o);
    }
    public boolean isEmpty(){
        return table.isEmpty();
    }
    public Enumeration elements(){
        return table.keys();
    }
}
