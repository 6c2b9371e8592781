/*
 * Keeps counters sorted by unit name: add inserts each one at its ordered place, print lists them
 * with counts right-aligned in one column, and find looks one up by exact unit name.
 */
package cysaren.util;

import java.io.PrintStream;

/**
 *  A collection of counters used to normalize timing results.
 */
public  class Counters {
    private Vector counters = new Vector();
    public void add(Counter counter){
        // Stops at the first counter whose unit sorts at or after the new one, so the order stays
        // ascending and a duplicate unit lands before the existing one.
        int i=0;
        for(int nCounters=counters.size(); i<nCounters; ++i)
            if(counter.compareTo((Counter) counters.get(i))<=0)
                break;
        counters.insertElementAt(counter,i);
    }
    public void add(String unit, int count){
        add(new Counter(unit,count));
    }
    private int getWidth(Counter counter){
        return String.valueOf(counter.getCount()).length();
    }
    public void print(PrintStream s, String prefix){
        // The width is the longest count in digits, at least 1; counts 7 and 1234 give width 4, so
        // 7 gets three leading spaces.
        int width=1;
        for(int i=0, nCounters=counters.size(); i<nCounters; ++i){
            int candidate=getWidth((Counter) counters.get(i));
            if(candidate>width)
                width=candidate;
        }
        for(int i=0, nCounters=counters.size(); i<nCounters; ++i){
            s.print(prefix);
            Counter c=(Counter) counters.get(i);
             for(int n=getWidth(c); n<width; ++n)
                s.print(' ');
            s.println(c);
        }
    }
    public void print(PrintStream s){
        print(s,"");
    }
    public Counter find(String unit){
        for(int i=0, nCounters=counters.size(); i<nCounters; ++i){
            Counter counter=(Counter) counters.get(i);
            if(counter.getUnitName().equals(unit))
                return counter;
        }
        throw new Error(unit+" counter not found");
    }
}
