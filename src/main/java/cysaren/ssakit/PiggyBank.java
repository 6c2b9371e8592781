package cysaren.ssakit;

import cysaren.compiler.AssertionFailure;

// A PiggyBank is used in computing dominance frontiers.
// It is simply a set of Nodes, organized according to level.
//
final class PiggyBank {
	private final DominanceFrontierState state;
	private int currentLevel;
	/**
	 * bank[level] heads a list of the nodes at that level, and next[node index] links to the
	 * following node at the same level.
	 */
	private Node[] bank;
	private Node[] next;
	
	PiggyBank( DominanceFrontierState state ) {
		this.state  =  state;
		bank	   =  new Node[state.getMaxLevel()+1];
		next		=  new Node[state.getNodeCount()];
		reset();
	}
	
	// Reset the current level of this piggy bank to the maximum level.
	//
	void reset() {
		currentLevel =  state.getMaxLevel();
	}
		
	void insertNode( Node node ) {
		int level   =  state.getLevel( node );
		// getNode never goes back up a level, so a node inserted above currentLevel would never be
		// returned.
		assert_( level <= currentLevel );
		next[node.getIndex()]   =  bank[level];
		bank[level] =  node;
	}
		
	// Return a Node from this PiggyBank, or return null if
	// there are no more Nodes in the bank.  Nodes are returned in
	// decreasing order of levels.
	Node getNode() {
		while( true ) {
			Node top	=  bank[currentLevel];
			if( top != null ) {
				int topIndex	=  top.getIndex();
				// Clears the link so the node can be inserted again later.
				bank[currentLevel]  =  next[topIndex];
				next[topIndex]	  =  null;
				return( top );
			}
			else if( currentLevel == 0 )
				return( null );
			else {
				currentLevel--;
				assert_( currentLevel >= 0 );
			}
		}
	}
	
	static void assert_( boolean condition ) {
		if( !condition )
			throw new AssertionFailure();
	}	
}
