package cysaren.util;

/**
 *  A count of some quantity.  An array of unit names and an array of
 *  counts are used to normalize timing results.
 *
 *@see    cysaren.util.Counters
 */
public class Counter {
    private String unit;
    private int count;
    public Counter(String unit, int count) {
        this.unit = unit;
        this.count = count;
    }
    public String getUnitName(){
        return unit;
    }
    public int getCount(){
        return count;
    }
    /**
     * Orders by unit name only and ignores the count, so two counters with the same unit compare
     * as 0.
     */
    public int compareTo(Counter c){
        return unit.compareTo(c.unit);
    }
    public String toString(){
        // Adds "s" unless count is exactly 1, e.g. "1 run", "0 runs", "2 runs".
        return new StringBuffer(String.valueOf(count)).append(" ").append(unit).append
                (count==1?"":"s").toString();
    }
}
