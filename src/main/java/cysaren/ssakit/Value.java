package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.util.Vector;

/**
 <code>Value</code>s describe sources of data in the system.  They
 have a data field that stores the <code>PotentialType</code> of the
 <code>Value</code>.
 
 <code>Value</code>s also keep track of all of the <code>Reader</code>s
 that are using them as a source.  Multiple <code>Reader</code>s of
 the same <code>Value</code> will have multiple entries in the reader
 vector.  <code>Phi</code>s that read from the same <code>Value</code>
 along multiple predecessor edges will have multiple entries in the
 reader vector.
 
 @see SSAVariable
 */
public abstract class Value extends CompilerObject {
    public PotentialType getPotentialType() {
	return type;
    }
    
    /**
     * The cast fails when the stored PotentialType is not a Type.
     */
    public Type getType() {
	return (Type)type;
    }
    
    public void setType(PotentialType newType) {
	assert_(newType != null);
	assert_(type==null || type instanceof PotentialType);
	type = newType;
    }
    
    /**
     * Returns the new entry's index. Duplicates are kept, one entry per use.
     */
    public int addReader(Reader reader) {
	readers.add(reader);
	return readers.size()-1;
    }
    
    /**
     Called by the <code>Reader</code> in order to remove itself from
     the set of readers.
     */
    void removeReader(Reader reader) {
	// removeElement drops only the first matching entry, so a reader registered twice must be
	// removed twice. An absent reader throws.
	if (!readers.removeElement(reader)) {
	    throw new InvalidFlowgraph(this+".removeReader("+reader+
		"): not an element");
	}
    }
    
    Enumeration enumerateReaders() {
	return readers.elements();
    }
    
    public int getReaderCount() {
	return readers.size();
    }
    
    public Reader getReader(int i) {
	return (Reader)readers.get(i);
    }
    
    protected void setReader(int i, Reader val) {
	readers.set(i, val);
    }
    
    /**
     * Each pass replaces one use of the first reader. The loop ends only when the reader count
     * reaches zero, so each replaceSource must take one entry off this value.
     */
    public void replaceUses(Value newSrc) {
	while (getReaderCount() > 0) {
	    Reader user = getReader(0);
	    for (int i=0; i<user.getSourceCount(); i++) {
		if (user.getSource(i) == this) {
		    user.replaceSource(i, newSrc);
		    break;
		}
	    }
	}
    }
    
    void renameUseIn(Op newUse, int index)
	throws VerificationException
    {
    }
    
    /*************************************************************
     *                                                           *
     * Information from StorageAllocator                         *
     *                                                           *
     *************************************************************/
    
    /**
     Returns <code>true</code> if the <code>Location</code> for this
     <code>Value</code> has already been allocated.
     */
    public boolean locationAllocated() {
	return location != null;
    }
    
    public final void printLocation(PrintWriter stream) {
	if (location != null)
	    stream.print("<"+location+">");
    }
    
    /**
     * Throws if allocation has not set a location. For SSA variables the message names the
     * defining node and writer.
     */
    public Location getLocation() {
	if (location == null) {
            String more="";
            if (this instanceof SSAVariable) {
                Writer writer = ((SSAVariable)this).getWriter();
                if (writer == null) {
                    more=" (no definition)";
                }
                else {
                    more=" defined in "+writer.getNode();
                    more=more+" ["+writer+"]";
                }
            }
	    throw new InternalCompilerError("no location allocated for "+this+more);
        }
	return location;
    }
    
    /**
     * One location per value, in the same order. Throws for any value without a location.
     */
    public static Location[] getLocations(Value[] values) {
	Location[] tmp = new Location[values.length];
	for (int i=0; i<values.length; i++)
	    tmp[i] = values[i].getLocation();
	return tmp;
    }
    
    /**
     Called by concrete subclasses of <code>Value</code> in order to
     initialize their corresponding <code>Location</code> object.
     
     @see Location
     */
    protected abstract void initializeLocation(StorageAllocator allocator);
    
    /**
     Records the <code>Location</code> allocated for this
     <code>Value</code>.
     
     @see Location
     */
    void setLocation(Location loc) {
	location = loc;
    }
    
    /**
     * Sums the node weights of all reader entries, so a node reading this value twice counts
     * twice. The first loop only logs readers whose node is null.
     */
    public long computeWeight() {
	long count = 0;
        
	int refcount = getReaderCount() ;
	for (int i = 0; i < refcount; i++)
	    if ( getReader(i).getNode() == null)
		System.err.println("reader " + i+" of "+this+" was deleted" + ", dest is "  + ((Op)getReader(i)).getResult(0));
        
	refcount = getReaderCount();
        
	for (int i = 0; i < refcount; i++)
	    if (getReader(i).getNode() != null)
		count += getReader(i).getNode().getWeight();
        
	return(count);
    }
    
    public void checkConsistency()
	throws InconsistentFlowgraph
    {
	// Deferred types must be resolved before the flowgraph counts as consistent.
	if (type instanceof DeferredType)
	    throw new InconsistentFlowgraph(this+": unresolved deferred type "+type);
    }
    
    private PotentialType type;
    private Location location;
    protected Vector readers = new Vector();
}
