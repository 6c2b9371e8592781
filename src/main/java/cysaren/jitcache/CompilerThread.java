package cysaren.jitcache;

/*
 * Low-priority daemon thread that takes pending requests from the
 * CacheManager and compiles them, waiting when there is nothing to do.
 */

final class
CompilerThread extends Thread
{
    CompilerThread()
    {
	super("JITcache compiler thread");
	setDaemon(true);
	// One step above the minimum, so it stays below normal-priority threads.
	setPriority(MIN_PRIORITY+1);
    }

    private CompilerDeque deque = new CompilerDeque();

    public void
    run()
    {
	while (true) {
	    // Yield on every pass so other threads run between compilations.
	    Thread.yield();
	    CacheManager.popAndPush(deque);
	    CompilerEntry entry = deque.popFirst();
	    if (entry == null) {
		synchronized (this) {
		    try {
			// Woken by notify on this thread object. An interrupt is ignored and the loop just
			// polls again.
			wait();
		    } catch (InterruptedException e) {
		    }
		}
		continue;
	    }
	    entry.compile();
	}
    }
}
