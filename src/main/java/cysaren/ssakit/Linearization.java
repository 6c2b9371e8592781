package cysaren.ssakit;

/**
 * A linear ordering of an SSA flowgraph.  Each linearization defines a traversal
 * of the nodes of a flowgraph, the meaning of which may be imposed by subclasses
 * to suit a particular phase.  The traversal starts at the entry node.
 */
public abstract class Linearization {
    /**
     * Flowgraph whose nodes are ordered. getStart always returns its entry node, so subclasses
     * decide only which node follows each node.
     */
    protected Flowgraph flowgraph;
    
    /**
     * Constructor creates a linearization of <code>flowgraph</code>.
     */
    public Linearization(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
    }
    
    /**
     * Return the first node in the linear order.
     *  
     * @return the first node in the linear order.
     */
    public Node getStart() {
        return flowgraph.getEntryNode();
    }
    
    /**
     * Return the next node in the linear order. 
     *  
     * @param node the current node in the linear order.
     * @return the next node in linear order following <code>node</code>,
     * or null if no more nodes remain.
     */
    public abstract Node getNext(Node node);
}
