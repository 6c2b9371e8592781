/*
 * Greedily colors a pool's live ranges after the superclass coalescing, with no limit on the
 * number of colors; the count of colors used is recorded as locations.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

public class UnboundedColoringAllocator extends CoalescingAllocator {
    private UnboundedColoringAllocator(Flowgraph g) {
        super(g);
    }
    
    /**
     Coalesce Locations, Allocate Registers.
     */
    public static void apply(Flowgraph g)
	throws CompilationException
    {
        new UnboundedColoringAllocator(g).run();
    }
    
    public void coalesceLocations() {
        super.coalesceLocations();
        
        beginTimer("coloring");
        try {
            // strategy: coalesce locations greedily
            LiveRange[] locations = pool.sortLocations();
            // Holds one representative per color; sized for the case where every live range needs
            // its own.
            LiveRange[] registers = new LiveRange[locations.length];
            int oldRegisterCount = 0;
            for (int i=0; i<locations.length; i++) {
                LiveRange loc = locations[i];
                int j;
                for (j=0; j<oldRegisterCount; j++) {
                    LiveRange oldRegister = registers[j];
                    if (loc.canMerge(oldRegister) && !interference.containsEdge(loc, oldRegister)) {
                        break;
                    }
                }
                // Merges into the first mergeable, non-interfering representative: with mergeable
                // ranges A, B, C where only A and B interfere, A and B become representatives and
                // C joins A.
                if (j < oldRegisterCount)
                    interference.coalesce(registers[j], loc);
                else
                    registers[oldRegisterCount++] = loc;
            }
            recordCount(oldRegisterCount, pool.getName()+" location");
        } finally {
            endTimer("coloring");
        }
    }
}
