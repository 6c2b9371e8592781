/*
 * A branch whose then-successor is taken only when a value is non-null and also an instance of a
 * fixed reference type. Through check elimination it simplifies itself from outside facts. A known
 * null picks the else branch, a known non-null drops the null test, and a known subtype drops the
 * type test. After it passes, readers in its then-branch are told both facts. Emission expands the
 * combined test into a null jump followed by an instanceof jump.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class IfInstanceOfAndNotNull extends SingleValueIf implements NullCheckOp, TypeCheckOp, CheckEliminator
{
    private final ReferenceType type;
    private final ConstantPoolReference reference;

    public IfInstanceOfAndNotNull(Value value, ReferenceType type, ConstantPoolReference ref, Node next1, Node next2) {
        super(value, next1, next2);
    
        this.type = type;
        this.reference = ref;
    }

    public ReferenceType getType() {
        return type;
    }
    
    public void valueIsNull(Value input) {
        CompilerObject.assert_(input == value);
        selectElseBranch();
    }
    
    public void valueIsNotNull(Value input) {
        CompilerObject.assert_(input == value);
        // Only the type test remains, so the successors keep their order with thenNode first.
        replace(new IfInstanceOf(value, type, reference, thenNode, elseNode));
    }
    
    public void valueHasType(Value input, ReferenceType inputType) {
        CompilerObject.assert_(input == value);
        if (inputType.isSubtype(type)) {
            // Only the null test remains, so the successors are swapped: a null value goes to
            // elseNode and a non-null one to thenNode.
            replace(new IfRefEqualNull(value, elseNode, thenNode));
        }
    }

    /**
     * A reader implementing both TypeCheckOp and NullCheckOp lands in both lists and gets the type
     * notification before the not-null one.
     */
    public void propagateCheckElimination() {
        Vector thenTypes = null;
        Vector thenNotNulls = null;
        for (int n = value.getReaderCount(), i = 0; i < n; i++) {
            Reader reader = value.getReader(i);
            if (thenBranchContains(reader.getNode())) {
                if (reader instanceof TypeCheckOp) {
                    if (thenTypes == null) {
                        thenTypes = new Vector();
                    }
                    thenTypes.add(reader);
                }
                if (reader instanceof NullCheckOp) {
                    if (thenNotNulls == null) {
                        thenNotNulls = new Vector();
                    }
                    thenNotNulls.add(reader);
                }
            }
        }
        if (thenTypes != null) {
            for (int n = thenTypes.size(), i = 0; i < n; i++) {
                ((TypeCheckOp)thenTypes.get(i)).valueHasType(value, type);
            }
        }
        if (thenNotNulls != null) {
            for (int n = thenNotNulls.size(), i = 0; i < n; i++) {
                ((NullCheckOp)thenNotNulls.get(i)).valueIsNotNull(value);
            }
        }
    }

    protected void printCondition(PrintWriter stream) {
        stream.print(value + " instanceof " + type + " && " + value + " != null");
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        JavaOpEmitter emit = (JavaOpEmitter)emitter;
        Label thenLabel = dest.getLabel(emit);
        // A fresh label placed right after the two jumps. A null value jumps here and skips the
        // instanceof test, and a non-instance falls through to it, so only a non-null instance
        // reaches dest.
        Label elseLabel = emit.newLabel();
        Location location = value.getLocation();
        emit.ifRefEqualNullJump(location, elseLabel);
        emit.ifInstanceOfJump(location, type, reference, thenLabel);
        emit.label(elseLabel);
    }

    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        JavaOpEmitter emit = (JavaOpEmitter)emitter;
        Label label = dest.getLabel(emit);
        Location location = value.getLocation();
        // Either failing half of the condition jumps to dest, while a non-null instance passes
        // both jumps without taking either.
        emit.ifRefEqualNullJump(location, label);
        emit.ifNotInstanceOfJump(location, type, reference, label);
    }

    public void verify() throws VerificationException {
        if (!value.getType().isCompatible(type)) {
            throw new VerificationException(this, value.getType() + " incompatible with " + type);
        }
    }
}
