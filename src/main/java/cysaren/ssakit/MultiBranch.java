/*
 * Ends a block with a jump chosen by one selector value among several targets and a default.
 * Targets take successor numbers in order, and the default takes the last number. The selector is
 * the op's only source.
 */
package cysaren.ssakit;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;

/**
 * Branch op that selects among multiple destination targets, plus a default
 * target, based on the value of a single selector operand.  Subclasses define
 * how the op is emitted.
 */
public abstract class MultiBranch extends BranchOp {
    protected Value selector;
    protected Node[] targets;
    protected Node defaultNode;
    
    /**
     * The labels follow the order of targets, and the default node has no label here.
     */
    protected Label[] getTargetLabels(Emitter emitter) throws CodeGenerationException {
        Label[] labels = new Label[targets.length];
        for (int i = 0; i < targets.length; ++i) labels[i] = targets[i].getLabel(emitter);
        return labels;
    }
    
    public MultiBranch(Value selector, Node[] targets, Node defaultNode) {
        this.selector = selector;
        this.targets = targets;
        this.defaultNode = defaultNode;
    }
    
    /**
     * Since the selector is the only source, the getter and setter both accept index 0 only.
     */
    public int getSourceCount() {
        return 1;
    }
    
    public Value getSource(int n) {
        CompilerObject.assert_(n == 0);
        return selector;
    }
    
    protected void setSource(int n, Value value) {
        CompilerObject.assert_(n == 0);
        selector = value;
    }
    
    /**
     * With 3 targets there are 4 successors, and index 3 is the default node.
     */
    public int getSuccCount() {
        return targets.length + 1;
    }
    
    public Node getSucc(int n) {
        if (n < targets.length) {
            return targets[n];
        } else {
            CompilerObject.assert_(n == targets.length);
            return defaultNode;
        }
    }
    
    public void setSucc(int n, Node node) {
        if (n < targets.length) {
            targets[n] = node;
        } else {
            CompilerObject.assert_(n == targets.length);
            defaultNode = node;
        }
    }
}
