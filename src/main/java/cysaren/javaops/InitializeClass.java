/*
 * Represents a two-successor op that emits an initializeClass operation for a metaclass and its
 * constant-pool reference. Successor 0 is the normal target and successor 1 receives the
 * exception. It reads no values, so its source accessors reject every index and verify has nothing
 * to check. emit passes both labels and a fall-through flag to a JavaOpEmitter. setProperties
 * records in MethodProperties whether the exception edge leaves the method or stays within it.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.ExitNode;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class InitializeClass extends BranchOp
                             implements PropertySetter {
    public InitializeClass(Metaclass metaclass, ConstantPoolReference ref,
                           Node target, Node exceptionNode) {
        this.metaclass = metaclass;
        this.reference = ref;
        this.target = target;
        this.exceptionNode = exceptionNode;
    }

    /**
     * True when the success target is laid out immediately after this op in the linearized order;
     * emit passes this flag to the emitter together with the labels.
     */
    protected boolean fallsThroughOnSuccess(Emitter emitter) {
        return getLinearizationNext() == target;
    }

    /**
     * The exception edge carries the world's unchecked exception type; the flowgraph must be a
     * JavaFlowgraph or the cast fails.
     */
    protected Type getExceptionType() throws MetaclassLoaderException {
        return ((JavaFlowgraph) getFlowgraph()).getWorld()
               .getUncheckedExceptionType();
    }

    /**
     * Reported as not side-effect free while isPure returns true, so callers asking either
     * question get a fixed answer for every instance.
     */
    public final boolean isSideEffectFree() {
        return false;
    }

    public final boolean isPure() {
        return true;
    }

    public final void emit(Emitter emitter) {
        ((JavaOpEmitter) emitter).initializeClass
            (metaclass, reference, target.getLabel(emitter),
             exceptionNode.getLabel(emitter),
             fallsThroughOnSuccess(emitter));
    }

    public int getSuccCount() {
        return 2;
    }
    
    /**
     * Index 0 is the success target and index 1 the exception node; any other index trips the
     * assert.
     */
    public Node getSucc(int n) {
        CompilerObject.assert_(n == 0 || n == 1);
        return n == 0 ? target : exceptionNode;
    }

    public void setSucc(int n, Node node) {
        CompilerObject.assert_(n == 0 || n == 1);
        if(n == 0)
            target = node;
        else
            exceptionNode = node;
    }

    /**
     * The default is the success edge at index 0, never the exception path.
     */
    public boolean selectDefaultBranch() {
        return selectBranch(0);
    }

    public void printTo(PrintWriter out) {
        out.print("initializeClass " + metaclass
                   + " -> goto " + target
                   + ", on exception goto " + exceptionNode);
    }

    public int getSourceCount() {
        return 0;
    }
    
    /**
     * With a source count of zero, every index is out of range, so both reading and writing a
     * source throw InvalidFlowgraph.
     */
    public Value getSource(int n) {
        throw new InvalidFlowgraph("getSource on InitializeClass");
    }
    
    protected void setSource(int n, Value value) {
        throw new InvalidFlowgraph("getSource on InitializeClass");
    }

    public void verify() throws VerificationException {
    }

    /**
     * A method containing this op is never a leaf. If the exception edge goes straight to an
     * ExitNode the exception escapes, so throwsExceptions is set. Any other node means it is
     * handled within the method, so catchesExceptions is set. Neither flag is cleared here.
     */
    public void setProperties(MethodProperties properties) {
        properties.isLeafNode = false;
        if(exceptionNode instanceof ExitNode)
            properties.throwsExceptions = true;
        else
            properties.catchesExceptions = true;
    }

    private final Metaclass metaclass;
    private final ConstantPoolReference reference;
    /**
     * The successor fields stay mutable so setSucc can retarget edges, while the metaclass and
     * reference are fixed at construction.
     */
    protected Node target;
    protected Node exceptionNode;
}
