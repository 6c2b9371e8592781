package cysaren.util;

import java.io.PrintStream;

/**
 * A basic tool for program-timing.
 * 
 * A TimerTree is a natural method of breaking down a program into
 * finer-grained steps for timing. For example:
 * 
 * <PRE>
 * Timer t0 = timers.newTimer (&quot;total&quot;);
 * 
 * Timer t1 = timers.newTimer (&quot;step 1&quot;);
 * // lots of stuff
 * ...
 * // lots more stuff
 * ...
 * Timer t2 = timers.newTimer (&quot;step 2&quot;);
 * // lots of stuff
 * ...
 * // lots more stuff
 * 
 * timers.pop (); // ends t2
 * timers.pop (); // ends t1
 * 
 * Timer t3 = timers.newTimer (&quot;step 3&quot;);
 * // lots of stuff
 * ...
 * // lots more stuff
 * 
 * timers.pop (); // ends t3
 * 
 * timers.print (System.err);
 * </PRE>
 * 
 * <P>
 * Output might look like this:
 * 
 * <PRE>
 * total             999 ms
 *   step 1          666 ms (67%)
 *     step 2        333 ms (50%)
 *     (unaccounted) 333 ms (50%)
 *   step 3          333 ms (33%)
 * </PRE>
 *  
 */
public class TimerTree {
    /**
     * Create a TimerTree.
     */
    public TimerTree(boolean computeMemoryUse){
        // The root's constructor starts its clock, so timing begins when the tree is created.
        if(computeMemoryUse)
            root=new MemoryTimer(this,null,"memory allocation");
        else
            root=new TimeTimer(this,null,"time");
        top=root;
    }
    public TimerTree(){
        this(false);
    }
    /**
     * Add a new timer with this name to the tree under the currently running
     * timer
     */
    public Timer newTimer(String name){
        // Once the root has been popped, newTimer returns null.
        if(top==null) // null means the root timer has already been popped
            return null;
        // The new timer is the same kind as the root. Its constructor starts the clock, and it
        // becomes the current top.
        top=root.newTimer(this,top,name);
        top.getParent().addChild(top);
        return top;
    }
    /**
     * Create a new Timer under the currently running Timer and START the clock
     * on that Timer. If there are multiple sequential occurrences of a timer
     * it's data are accumulated.
     */
    public Timer startTimer(String name){
        if(top==null) // null means the root timer has already been popped
            return null;
        // see if timer already exists
        int n=top.children.size();
        Timer child;
        for(int i=0;i<n;++i){
            child=(Timer) top.children.get(i);
            if(name.equals(child.getName())){
                child.restart();
                top=child;
                return child;
            }
        }
        return newTimer(name);
    }
    /**
     * Stop the currently running Timer.
     */
    public void pop(){
        if(top!=null){
            top.stop();
            // Popping the root leaves top null; after that newTimer and startTimer return null.
            top=top.getParent();
        }
    }
    /**
     * Stop the currently running Timer and validate that it has the given
     * name.
     */
    public void pop(String name){
        if(top!=null){
            // A mismatched name throws before anything is stopped.
            if(!name.equals(top.getName()))
                throw new Error("TimerTree.pop(" + name + "): " + top.getName() + " is top of active timers");
            pop();
        }
    }
    /**
     * Pause all active timers.
     */
    public void pause(){
        // Walks from top up to the root. A stopped timer throws only after the ones below it have
        // been paused.
        for(Timer t=top;t!=null;t=t.getParent())
            if(t.clockIsRunning())
                t.stop();
            else
                throw new Error("clock is not running");
    }
    /**
     * restart all active timers.
     */
    public void restart(){
        // Same walk as pause: a running timer throws after the ones below it have been restarted.
        for(Timer t=top;t!=null;t=t.getParent())
            if(!t.clockIsRunning())
                t.restart();
            else
                throw new Error("clock is running");
    }
    public void printHeader(PrintStream s, String prefix, Counter[] baseline){
        s.print(prefix + "timing");
        boolean sep=false;
        for(int i=0;i<baseline.length;++i){
            Counter b=baseline[i];
            if(sep)
                s.print(", ");
            else{
                s.print(" (");
                sep=true;
            }
            // Prints e.g. "timing (2 runs)".
            s.print(b);
        }
        if(sep)
            s.print(")");
        s.println();
    }
    /**
     * Prints out all timing info for this TimerTree.
     */
    public void print(PrintStream s, int maxLevel, String prefix, Counter[] baseline){
        root.print(s,prefix,0,maxLevel,baseline);
    }
    public void print(PrintStream s, int maxLevel, String prefix, Counter baseline){
        print(s,maxLevel,prefix,new Counter[]{baseline});
    }
    public void print(PrintStream s, int maxLevel, String prefix){
        print(s,maxLevel,prefix,new Counter[]{});
    }
    public void print(PrintStream s, int maxLevel){
        print(s,maxLevel,"",new Counter[]{});
    }
    public void print(PrintStream s){
        // Integer.MAX_VALUE prints every level.
        print(s,Integer.MAX_VALUE,"",new Counter[]{});
    }
    /**
     * Column widths in characters. Longer names and times are not cut off; they push later columns
     * right.
     */
    int indentation=2;
    int nameWidth=30;
    int timeWidth=6;
    private Timer root;
    private Timer top;
}
