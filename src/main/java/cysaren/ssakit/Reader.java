package cysaren.ssakit;

// The Reader interface is implemented by objects which
// use one or more values.  This interface,
// together with the Accessor interface, allow
// the propagation of the
// reader/writer relationship to be described,
// as this information is important for dataflow
// analysis of intermediate code.
//
public interface Reader extends Accessor
{
	// Returns the number of values
	// used by this Reader object.
	//
	public abstract int getSourceCount();

	// Return the Value object which is used by this object in
	// argument position n.
	//
	public abstract	Value getSource( int n );

	// Replace the Value used by this Reader object in
	// argument position n.
	//
	public abstract	void replaceSource( int n, Value value );
}
