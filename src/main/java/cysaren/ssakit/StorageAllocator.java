package cysaren.ssakit;

import java.util.Enumeration;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilationException;
import cysaren.compiler.Frame;
import cysaren.compiler.Type;
import cysaren.util.Vector;

/**
 <code>StorageAllocator</code> gives physical locations to all of the
 values in a <code>Flowgraph</code>
 */
public abstract class StorageAllocator extends Phase {
    protected StorageAllocator(Flowgraph g) {
	super(g);
        this.frame = g.getFrame();
    }

    /**
     * All pools are initialized before any pool is allocated. Pools are then allocated in creation
     * order, each timed, and the timer is ended even on failure.
     */
    protected final void visitFlowgraph()
	throws CompilationException
    {
        initializeLocations();
        int poolCount = pools.size();
        for (int i=0; i<poolCount; i++) {
            AllocationPool pool = (AllocationPool)pools.get(i);
            beginTimer(pool.getName()+" pool");
            try {
                allocateLocations(pool);
            } finally {
                endTimer(pool.getName()+" pool");
            }
        }
    }
    
    /**
     Initialize all of the <code>Location</code>s for all
     <code>Values</code> in the <code>Flowgraph</code>.  Subclasses can
     override this method to perform alternate structural interference
     detection (e.g. coalescing).
     */
    protected void initializeLocations() {
        beginTimer("initializing locations");
        try {
            int nodeCount = flowgraph.getNodeCount();
            for (int i=0; i<nodeCount; i++) {
                // Node slots may be null after deletion; only live nodes register locations.
                Node node = flowgraph.getNode(i);
                
                // some of the nodes might have been deleted out from
                // under us.  ignore those.
                if (node != null)
                    node.initializeLocations(this);
            }
            
            // Runs only after every node has initialized its locations. Each pool is closed and
            // its size recorded.
            int poolCount = pools.size();
            for (int i=0; i<poolCount; i++) {
                AllocationPool pool = (AllocationPool)pools.get(i);
                pool.endInitialization();
                recordCount(pool.getSize(), pool.getName()+" variable");
            }
        } finally {
            endTimer("initializing locations");
        }
    }
    
    /**
     Assign the <code>Location</code>s of the pool to physical
     locations.
     */
    protected void allocateLocations(AllocationPool pool) {
        beginTimer("assigning locations");
        try {
            // Locations are allocated one by one in the order sortLocations returns, so that order
            // decides who gets placed first.
            LiveRange[] locations = pool.sortLocations();
            for (int i=0; i<locations.length; i++) {
                LiveRange location = locations[i];
                location.allocate();
            }
        } finally {
            endTimer("assigning locations");
        }
    }
    
    /**
     Provides the <code>AllocationProxy</code> object that knows how
     to track usage of values of the specified <code>Type</code>.
     */
    AllocationProxy getProxy(Type t) {
        return frame.getAllocationProxy(t);
    }
    
    private Vector pools = new Vector();
    
    /**
     Return the <code>AllocationPool</code> whose proxy shares
     resources with the specified <code>AllocationProxy</code>,
     creating a new pool if there is none.
     */
    AllocationPool getPool(AllocationProxy proxy) {
        int count = pools.size();
        for (int i=0; i<count; i++) {
            AllocationPool pool = (AllocationPool)pools.get(i);
            if (proxy.sharesResources(pool.anyProxy()))
                return pool;
        }
        AllocationPool pool = new AllocationPool(frame);
        pools.add(pool);
        return pool;
    }
    
    public final Enumeration enumeratePools() {
        return pools.elements();
    }
    
    /**
     * Timing is delegated to the flowgraph. Begin and end calls use the same name.
     */
    protected final void beginTimer(String name)
    {
        flowgraph.beginTimer(name);
    }
    
    protected final void endTimer(String name)
    {
        flowgraph.endTimer(name);
    }

    protected final Frame frame;
}
