package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.util.Vector;

import java.util.Comparator;
import java.util.Arrays;

/**
 * A class that permits an ordered enumeration of a collection of
 * <code>Location</code> objects subject to the same hardware
 * resource constraints.  In particular, each <code>Location</code>
 * in the pool has the same resource class (its
 * <code>AllocationProxy</code> shares resources with the others),
 * which also specifies the ordered lists of registers (or more
 * general addressable locations) in which a variable of the
 * corresponding lifetime can be stored.
 * 
 */
final public class AllocationPool extends CompilerObject {
  /** Create an <code>AllocationPool</code>.
  *
  * @pre frame != null
  */

  protected AllocationPool(Frame frame) {
    this.frame = frame;
  }

  /**
   * Find the allocation <code>Frame</code> object in which this
   * allocation pool is used.
   */
  public Frame getFrame() {
    return frame;
  }

  private Frame frame;

  /**
   * Test whether an object is part of <code>this</code>
   * <code>AllocationPool</code>. This method can only return
   * <code>true</code> when <code>location</code> came from a
   * <code>Node</code> belonging to the same <code>Frame</code> as
   * <code>this</code> pool and <code>location</code> has the same
   * resource requirements.
   */
  // @post returns true <=> location was created and used in this
  //  pool
  public boolean contains(Location location) {
    return location instanceof LiveRange
           && contains((LiveRange)location);
  }

  /**
   * A typed method for testing whether a given location is contained
   * (or deleted from) this allocation pool.  This method can only
   * return true if <code>location</code> came from a
   * <code>Node</code> belonging to the same <code>Frame</code> as
   * <code>this</code> pool and <code>location</code> has the same
   * resource requirements.
   *
   * @post returns true <=> location was created and used in this
   *  pool
   */
  public boolean contains(LiveRange location) {
    if (location.getPool() == this) {
      // A location that names this pool must still occupy its own slot. A coalesced location's
      // slot is null, so the assertion fails for it.
      CompilerObject.assert_(locations[location.getIndex()] == location);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Determine how many locations are associated with this
   * allocation pool.
   * 
   * @see AllocationPool#get
   */

  public int getSize() {
    return locations.length;
  }

  /**
   * Retrieve a specified location associated with this allocation pool.
   * That is, get returns the location corresponding to argument
   * <b>i</b>. When get is called on the same <code>AllocationPool</code> 
   * object with arguments <b>i</b>, <b>j</b>, the return value is the
   * same object if and only if <b>i</b> == <b>j</b>.  Coalesced
   * locations are returned as null.
   *
   * @see AllocationPool#getSize
   */
  public LiveRange get(int i) {
    return locations[i];
  }

  /**
   * Return the index associated with a given location.  Applying
   * <code>get</code> to this index will return <code>location</code>
   * again.
   * @pre contains(location)
   * @see AllocationPool#get
   */
  public int getIndex(LiveRange location) {
    CompilerObject.assert_(contains(location));
    return location.getIndex();
  }

  private LiveRange[] locations;
  private int deletedLocations;

  /**
   * Produce an array of the undeleted locations sorted into
   * descending order by weight.
   */
  public LiveRange[] sortLocations() {
    // The array is sized from deletedLocations, so each coalesced slot must be nulled and counted
    // exactly once.
    LiveRange[] locs 
      = new LiveRange[locations.length - deletedLocations];
    
    int count = 0;
    for (int i = 0; i < locations.length; i++) {
      if (locations[i] != null) {
	locs[count++] = locations[i];
      }
    }

    // Catches a mismatch between the null slots and deletedLocations.
    CompilerObject.assert_(count == locs.length);
    Arrays.sort(locs, compareLocations);
    return locs;
  }

  /**
   * Heavier locations sort first. For example, weights 5, 12, 9 come out as 12, 9, 5. The weights
   * are compared rather than subtracted because a long difference does not fit the int result.
   */
  private static final Comparator compareLocations =
    new Comparator() {
      public int compare(Object o1, Object o2) {
	long w1 = ((LiveRange)o1).getWeight();
	long w2 = ((LiveRange)o2).getWeight();
	return (w1 < w2 ? 1
		: (w1 > w2 ? -1 : 0));
      }
    };

  /**
   * Inform the pool that all locations have been initialized.
   *
   * @see AllocationPool#addLocation
   */
  public void endInitialization() {
    CompilerObject.assert_(initializing);
    // The Vector keeps insertion order, so each index returned by addLocation becomes that
    // location's slot here. Discarding gather makes any later addLocation throw.
    locations = new LiveRange[gather.size()];
    gather.copyInto(locations);
    gather = null;
    initializing = false;
  }

  private Vector gather = new Vector();
  private boolean initializing = true;
  
  int addLocation(LiveRange location) {
    if (!initializing) {
      throw new InternalCompilerError
	("adding location to completed allocation pool");
    }
    // The returned index is the location's permanent slot. Only the first location is exempt from
    // the resource check; every later one must share resources with it.
    int index = gather.size();
    // Confirm that this pool is being used for locations from the
    // same resource
    CompilerObject.assert_(index == 0
	   || location.getProxy().sharesResources(anyProxy()));
    gather.add(location);
    return index;
  }

  /**
   * During initialization this reads the first gathered location. Afterwards it skips coalesced
   * null slots and throws only when every slot is null.
   */
  AllocationProxy anyProxy() {
    if (initializing) {
      return ((LiveRange)gather.get(0)).getProxy();
    } else {
      for (int i = 0; i < locations.length; i++) {
        if (locations[i] != null) {
          return locations[i].getProxy();
        }
      }
      throw new InternalCompilerError
	("no undeleted locations");
    }
  }

  /**
   * Find the name associated with this <code>AllocationPool</code> object.
   * This name is taken from the corresponding <code>AllocationProxy</code>
   * object.
   */
  public String getName() {
    return anyProxy().getResourceName();
  }

  public void printTo(PrintWriter stream) {
    stream.print("[" + getName() + " pool: ");
    boolean first = true;
    if (initializing) {
      for (int i = 0; i < gather.size(); i++) {
	if (first) first = false; else stream.print(", ");
	stream.print(gather.get(i));
      }
    } else {
      // After initialization, coalesced slots are still listed and print as null.
      for (int i = 0; i < locations.length; i++) {
	if (first) first = false; else stream.print(", ");
	stream.print(locations[i]);
      }
    }
    stream.print("]");
  }

  /**
   * An operation to support combining two <code>LiveRange</code>
   * objects.
   */
  void coalesce(LiveRange u, LiveRange v) {
    // getIndex asserts that v is still in its slot, so it must run before the slot is cleared.
    // Coalescing the same v twice fails that assertion.
    u.subsume(v);
    locations[getIndex(v)] = null;
    deletedLocations++;
  }
}
