/*
 * Measures bytes allocated as the fall in runtime free memory between start and stop. Each new
 * timer adds the calibrated cost of one timer to its parent's overhead, which stop subtracts and
 * hands upward.
 */
package cysaren.util;

/**
 *  A timer used to track object allocation.
 *
 */
public class MemoryTimer extends Timer {
    MemoryTimer(TimerTree tree, Timer parent, String name){
        super(tree,parent,name);
        calibrateTimers();
        if(parent!=null)
            ((MemoryTimer) parent).overhead+=timerOverhead;
        startClock();
    }
    public Timer newTimer(TimerTree tree, Timer parent, String name){
        return new MemoryTimer(tree,parent,name);
    }
    public String getTimerUnits(){
        return "bytes";
    }
    private Runtime runtime=Runtime.getRuntime();
    private long initialFreeMemory;
    private long overhead;
    protected boolean clockIsRunning(){
        // Zero marks the clock as stopped.
        return initialFreeMemory!=0;
    }
    protected void startClock(){
        if(clockIsRunning())
            throw new Error("clock is already running");
        Timer parent=getParent();
        // Reading a running parent stops and restarts its clock, resetting its baseline; without
        // one, a garbage collection settles the starting figure.
        if(parent!=null && parent.clockIsRunning())
            // force an update of free memory
            parent.getTime();
        else
            // run gc to get a clean starting point
            runtime.gc();
        initialFreeMemory=runtime.freeMemory();
    }
    protected long stopAndReadClock(){
        if(!clockIsRunning())
            throw new Error("clock is already stopped");
        long t=initialFreeMemory-runtime.freeMemory()-overhead;
        initialFreeMemory=0;
        // keep track of total overhead in parent
        MemoryTimer parent=(MemoryTimer) getParent();
        if(parent!=null)
            parent.overhead+=overhead;
        overhead=0;
        // Free memory can rise during the interval, so negative results become zero.
        return t>0?t:0; // don't return negative nums
    }
    private static long timerOverhead = -1;
    static void  calibrateTimers(){
        if(timerOverhead <0){
            // timers created while calibrating must not calibrate again
            timerOverhead=0;
            // The memory growth of the calibration timer across creating and popping one more
            // timer is taken as the cost of one timer.
            TimerTree timers = new TimerTree(true);
            MemoryTimer measurementTimer=(MemoryTimer) timers.newTimer("calibration");
            timers.newTimer("test 1");
            timers.pop();
            long t=measurementTimer.getTime();
            timers.newTimer("test 2");
            timers.pop();
            long u=measurementTimer.getTime();
            long delta=u-t;
            timerOverhead=delta;
        }
    }
}
