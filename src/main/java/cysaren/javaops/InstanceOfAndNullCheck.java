/*
 * Represents an instanceof test that also requires the source to be non-null, giving int 1 or 0.
 * Null-check analysis can call valueIsNull or valueIsNotNull to replace it with a constant 0 or a
 * plain InstanceOf. An equal-zero branch on its result can fuse into one IfInstanceOfAndNotNull.
 * Emission tests for null first and then the type, and both failures share one path that loads 0.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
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

public class InstanceOfAndNullCheck extends UnaryOp implements FusibleComparison, NullCheckOp {

    private final ReferenceType type;
    private final ConstantPoolReference reference;

    public InstanceOfAndNullCheck(Variable dest, ReferenceType type, ConstantPoolReference reference, Value source) {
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
        if (branch instanceof IfIntEqualZero) {
            return new IfInstanceOfAndNotNull(source, type, reference, elseNode, thenNode);
        } else {
            return null;
        }
    }

    /**
     * With a source known to be null the result is 0, so the op becomes a constant load into the
     * same destination.
     */
    public void valueIsNull(Value input) {
        CompilerObject.assert_(input == source);
        replace(new LoadIntConstant(dest, 0));
    }

    /**
     * With a source known to be non-null the null test adds nothing and only the type test
     * remains.
     */
    public void valueIsNotNull(Value input) {
        CompilerObject.assert_(input == source);
        replace(new InstanceOf(dest, type, reference, source));
    }

    protected int valueHash(ValuePartition partition) {
        return ValuePartition.combineHash(super.valueHash(partition), type.hashCode());
    }

    /**
     * Types are compared by identity, and the cast expects the caller to pass only another
     * InstanceOfAndNullCheck.
     */
    protected boolean structurallyEqual(Op op) {
        return type == ((InstanceOfAndNullCheck) op).type;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        JavaOpEmitter emit = (JavaOpEmitter) emitter;
        Label not = emit.newLabel();
        Label merge = emit.newLabel();

        Location s = source.getLocation();
        Location d = dest.getLocation();
        // A null source jumps straight to the 0 path before the type test is reached, so a null
        // source gives 0.
        emit.ifRefEqualNullJump(s, not);
        emit.ifNotInstanceOfJump(s, type, reference, not);
        emit.loadIntConstant(d, 1);
        emit.jump(merge);
        emit.label(not);
        emit.loadIntConstant(d, 0);
        emit.label(merge);
    }

    public void printExpression(PrintWriter stream) {
        stream.print(source + " instanceof " + type + " && " + source + " != null");
    }

}
