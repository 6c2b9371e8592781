package cysaren.ssakit;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.AssertionFailure;
import cysaren.compiler.Location;
import cysaren.util.Vector;

/**
 * Represents a storage location's live range for register allocation
 * purposes.  Live ranges are formed from SSA variables and are the
 * <code>Location</code>s tracked by allocation pools.
 * 
 * <p>
 * SSA variables that cannot introduce a storage conflict can be merged into a
 * single live range provided their allocation proxies can be merged.
 */
public final class LiveRange extends Location {
    /**
     * Create an atomic live range from a single SSA variable.
     */
    public LiveRange(StorageAllocator allocator, SSAVariable variable) {
        // The pool is chosen by the proxy for the variable's type. The index returned by
        // addLocation is the bit this range uses in LocationSet.
        variables.add(variable);
        
        proxy = allocator.getProxy(variable.getType());
        pool = allocator.getPool(proxy);
        index = pool.addLocation(this);
    }
    
    private AllocationProxy proxy;
    
    public AllocationProxy getProxy() { return proxy; }
    
    private Vector variables = new Vector();
    
    public int getVariableCount() { return variables.size(); }
    
    public SSAVariable getVariable(int n) { return (SSAVariable) variables.get(n); }
    
    private AllocationPool pool;
    
    public AllocationPool getPool() { return pool; }
    
    private int index;
    
    public int getIndex() { return index; }
    
    /**
     * Consume <i>loc</i> range and set this live range as the location of all
     * SSA variables it held.
     */
    void subsume(LiveRange loc) {
        // After this, loc has no variable list, so subsuming it again fails the assertion on its
        // variables.
        assert_(loc != this);
        assert_(loc.variables != null);
        assert_(canMerge(loc));
        
        for (int i = 0, n = loc.getVariableCount(); i < n; ++i) {
            SSAVariable var = loc.getVariable(i);
            variables.add(var);
            var.setLocation(this);
        }
        
        loc.variables = null;        
        
        // Maintain correct weight estimate (if it has been computed):
        if (weight >= 0 && loc.weight >= 0) weight += loc.weight; else weight = -1;
    }
    
    /**
     * Reference to allocated location after {@link #allocate()} has been called.
     */
    private Location allocatedLocation;
    
    /**
     * Allocate storage for this live range and set the physical location of
     * all SSA variables originally allocated out of it.
     *
     */
    public Location allocate() {
        // Allocates only on the first call; later calls return the same location. Each variable is
        // repointed from this range to the physical location, so afterward none of them reports
        // this range.
        if (allocatedLocation == null) {
            allocatedLocation = proxy.allocateLocal(pool.getFrame());
            
            for (int i = 0, n = getVariableCount(); i < n; ++i) {
                SSAVariable var = getVariable(i);
                assert_(var.getLocation() == this);
                
                var.setLocation(allocatedLocation);
            }
        }
        return allocatedLocation;
    }
    
    /**
     * Determine whether two live ranges can be colored to the same
     * physical location:
     * 
     * @param loc the other live range to compare.
     * @return <code>true</code> if <i>this</i>
     * live range can be mapped to the same
     * physical location as <i>loc</i> with respect to their respective
     * allocation proxies.
     */
    public boolean canMerge(LiveRange loc) {
        return proxy.canMerge(loc.getProxy());
    }
    
    /**
     * -1 means not yet computed. Computed sums are asserted to be non-negative.
     */
    private long weight = -1;
    
    /**
     * Return a weight that signifies the relative importance of allocating the
     * live range into the best storage class location available.  It is the sum
     * of the computed weights of the live range's variables.  Higher numbers
     * signify higher priority.
     * 
     * @return the weight of this live range.
     */
    public long getWeight() {
        // This value is lazily computed on first access.
        
        if (weight < 0) {
            long w = 0;
            for (int i = 0, n = getVariableCount(); i < n; ++i) {
                w += getVariable(i).computeWeight();
            }
            assert_(w >= 0);
            weight = w;
        }
        return weight;
    }
    
    /**
     * Return a textual representation for debugging:  merely return the name of
     * the first variable of this live range preceded by an ampersand.
     * 
     * @return a textual representation of this live range.
     */
    public String toString() {
        return "&" + getVariable(0).getName();
    }
    
    /**
     * Used for internal assertions.
     */
    public static void assert_(boolean condition) {
        // Checks every time, whether or not Java assertions are enabled.
        if (!condition) throw new AssertionFailure();
    }
}
