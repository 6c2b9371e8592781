/*
 * Represents a Java instanceof test as an SSA op whose int result is 1 when the source reference
 * is an instance of the tested type and 0 otherwise. A following equal-zero branch on that result
 * can fuse with it into one IfInstanceOf branch. Value partitioning treats two such ops as alike
 * only when their tested types are the same object. Emission turns it into a conditional jump
 * around two constant loads.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class InstanceOf extends UnaryOp implements FusibleComparison {

    private final ReferenceType type;
    /**
     * Constant pool entry for the tested type, passed unchanged to the emitter and to any fused
     * branch.
     */
    private final ConstantPoolReference reference;

    public InstanceOf(Variable dest, ReferenceType type, ConstantPoolReference reference, Value source) {
        super(dest, source);
        this.type = type;
        this.reference = reference;
    }

    protected PotentialType computeType() {
        return JavaType.INT;
    }

    public void verify() throws VerificationException {
        if (!JavaType.isReference(source.getType())) throw new VerificationException(this);
    }

    public BranchOp fuseWithConditional(IfThenElse branch) {
        Node thenNode = branch.getThenNode();
        Node elseNode = branch.getElseNode();
        // Only an equal-zero test is fused, and its then and else nodes are passed in swapped
        // order, so the fused branch lists the original else node first; any other branch gets
        // null and both ops stay as they are.
        if (branch instanceof IfIntEqualZero) {
            return new IfInstanceOf(source, type, reference, elseNode, thenNode);
        } else {
            return null;
        }
    }

    protected int valueHash(ValuePartition partition) {
        return ValuePartition.combineHash(super.valueHash(partition), type.hashCode());
    }

    protected boolean structurallyEqual(Op op) {
        return type == ((InstanceOf) op).type;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        JavaOpEmitter emit = (JavaOpEmitter) emitter;
        Label isinstance = emit.newLabel();
        Label merge = emit.newLabel();

        Location d = dest.getLocation();
        // A matching source jumps to the label that loads 1; otherwise 0 is loaded and control
        // skips to merge, so dest holds exactly one of the two constants.
        emit.ifInstanceOfJump(source.getLocation(), type, reference, isinstance);
        emit.loadIntConstant(d, 0);
        emit.jump(merge);
        emit.label(isinstance);
        emit.loadIntConstant(d, 1);
        emit.label(merge);
    }

    public void printExpression(PrintWriter stream) {
        stream.print(source + " instanceof " + type);
    }

}
