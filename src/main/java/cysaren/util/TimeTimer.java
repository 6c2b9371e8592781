/*
 * Measures elapsed wall-clock milliseconds with System.currentTimeMillis, and the clock starts
 * when the timer is built; start and stop each throw an Error if the clock is already in that
 * state.
 */
package cysaren.util;

/**
 *  A timer used to track elapsed milliseconds.
 */
public class TimeTimer extends Timer {
    TimeTimer(TimerTree tree, Timer parent, String name){
        super(tree,parent,name);
        startClock();
    }
    public Timer newTimer(TimerTree tree, Timer parent, String name){
        return new TimeTimer(tree,parent,name);
    }
    public String getTimerUnits(){
        return "ms";
    }
    public String getRatioUnits(){
        return "usec";
    }
    /**
     * Timer.print multiplies by this before dividing by a baseline count, so 5 ms over 2000 items
     * prints 5*1000/2000 = 2 usec per item.
     */
    public int getRatioMultiplier(){
        return 1000;
    }
    private static final long CLOCK_STOPPED=-1;
    /**
     * -1 marks the clock as stopped.
     */
    private long startTime=CLOCK_STOPPED;
    protected void startClock(){
        if(startTime!=CLOCK_STOPPED)
            throw new Error("clock is already running");
        startTime=System.currentTimeMillis();
    }
    protected long stopAndReadClock(){
        long t=System.currentTimeMillis()-startTime;
        if(startTime==CLOCK_STOPPED)
            throw new Error("clock is already stopped");
        startTime=CLOCK_STOPPED;
        return t;
    }
    protected boolean clockIsRunning(){
        return startTime != CLOCK_STOPPED;
    }
}
