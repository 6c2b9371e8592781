package cysaren.util;

import java.io.PrintStream;
import java.util.Enumeration;

/**
 * A Timer is a node in a TimerTree.
 * 
 * A Timer can be started, stopped, and
 * restarted in a more-or-less arbitrary manner, with any time as the start/end
 * time, and this works as expected. When a timer is stopped, it gets the
 * elapsed time, subclassing allows the use of different observables (e.g.
 * bytes).
 */
public abstract class Timer {
    /**
     * Create a Timer.
     */
    Timer(TimerTree tree, Timer parent, String name){
        this.tree=tree;
        this.parent=parent;
        this.name=name;
    }
    /**
     * Create a new timer of the same kind as this one.
     */
    public abstract Timer newTimer(TimerTree t, Timer p, String n);
    String getName(){
        return name;
    }
    /**
     * Name of the units measured by this timer, e.g. "ms" or "bytes".
     */
    public abstract String getTimerUnits();
    public String getRatioUnits(){
        return getTimerUnits();
    }
    public int getRatioMultiplier(){
        return 1;
    }
    protected abstract void startClock();
    protected abstract long stopAndReadClock();
    protected abstract boolean clockIsRunning();
    /**
     * stop and restart do nothing when the clock is already in the requested state, so repeating
     * them is harmless.
     */
    public final void stop(){
        if(clockIsRunning())
            time+=stopAndReadClock();
    }
    public final void restart(){
        if(!clockIsRunning())
            startClock();
    }
    public final long getTime(){
        boolean wasRunning=false;
        // Reading a running timer folds the elapsed span into time and starts a new span. For a
        // MemoryTimer this also resets its free-memory baseline.
        if(clockIsRunning()){
            wasRunning=true;
            stop();
        }
        long t=time;
        if(wasRunning)
            startClock();
        return t;
    }
    Timer getParent(){
        return parent;
    }
    Vector children=new Vector();
    void addChild(Timer t){
        children.add(t);
    }
    Enumeration enumerateChildren(){
        return children.elements();
    }
    long print(PrintStream s, String prefix, int nestLevel, int maxLevel, Counter[] baselines){
        String units=getTimerUnits();
        String smallUnits=getRatioUnits();
        int scale=getRatioMultiplier();
        s.print(prefix);
        padRight(s,"",nestLevel*tree.indentation);
        padRight(s,name,tree.nameWidth);
        s.print(' ');
        padLeft(s,String.valueOf(getTime()),tree.timeWidth);
        s.print(new StringBuffer().append(" ").append(units).toString());
        boolean sep=false;
        // The share of the parent is skipped when the parent's time is 0, which avoids dividing by
        // zero.
        if(parent!=null && parent.getTime()!=0){
            if(sep)
                s.print(", ");
            else{
                s.print(" (");
                sep=true;
            }
            s.print(new StringBuffer().append(percentage(getTime(),parent.getTime())).append("%").toString());
        }
        for(int i=0;i<baselines.length;++i){
            Counter base=baselines[i];
            if(sep)
                s.print(", ");
            else{
                s.print(" (");
                sep=true;
            }
            // Integer ratio, e.g. 5 ms with scale 1000 over a count of 2 gives 2500. A zero count
            // throws ArithmeticException.
            s.print(new StringBuffer().append(getTime()*scale/base.getCount()).append(" ").append(smallUnits).append("/").
                    append(base.getUnitName()).toString());
        }
        if(sep)
            s.print(")");
        s.println();
        ++nestLevel;
        // Children print only while nestLevel <= maxLevel; maxLevel 0 prints the root alone.
        if(nestLevel<=maxLevel){
            // time left over after subtracting the children's time
            long accountedTime=time;
            for(int j=0;j<children.size();++j){
                Timer timer=(Timer) children.get(j);
                accountedTime-=timer.print(s,prefix,nestLevel,maxLevel,baselines);
            }
            // Shown only when the remainder is positive, at least one child subtracted something,
            // and it rounds to at least 1%.
            if(accountedTime>0 && time!=accountedTime && percentage(accountedTime,time)>0){
                s.print(prefix);
                padRight(s,"",nestLevel*tree.indentation);
                padRight(s,"(unaccounted)",tree.nameWidth);
                s.print(' ');
                padLeft(s,String.valueOf(accountedTime),tree.timeWidth);
                s.println(new StringBuffer().append(" ").append(units).append(" (").append(percentage(accountedTime,time)).
                        append("%)").toString());
            }
        }
        // Returns the accumulated time, which the parent subtracts from its own.
        return time;
    }
    private void padLeft(PrintStream s, String txt, int width){
        for(int i=txt.length();i<width;++i)
            s.print(' ');
        s.print(txt);
    }
    private void padRight(PrintStream s, String txt, int width){
        s.print(txt);
        for(int i=txt.length();i<width;++i)
            s.print(' ');
    }
    private int percentage(long num, long denom){
        // Rounded percent, e.g. 333 of 999 gives 33.
        return Math.round(100f*num/denom);
    }
    private TimerTree tree;
    private String name;
    private long time;
    private Timer parent;
}
