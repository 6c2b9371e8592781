/*
 * Walks a node's successors in index order, rereading the successor count on every call so changes
 * to the successor list during iteration affect what remains.
 */
package cysaren.ssakit;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class SuccEnumeration implements Enumeration {
    SuccEnumeration(HasSuccessors node) {
        this.target = node;
    }
    
    public boolean hasMoreElements() {
        return (n<target.getSuccCount());
    }
    
    public Object nextElement() {
        if (n>=target.getSuccCount())
            throw new NoSuchElementException("succ "+n+" of "+target);
        return target.getSucc(n++);
    }
    
    HasSuccessors target;
    int n;		// next element to return
}
