/*
 * A branch on whether one value is an instance of a reference type fixed at construction; the
 * constant pool reference is handed to the emitter alongside it. The node also takes part in check
 * elimination in both directions. Once its test has passed, readers of the same value inside the
 * then-branch learn the value has this type. When an earlier check reports a matching type, this
 * test is settled in favour of its then-branch.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class IfInstanceOf extends SingleValueIf implements TypeCheckOp, CheckEliminator
{
    /**
     * The tested type, which is also the fact reported to later readers in
     * propagateCheckElimination.
     */
    private final ReferenceType type;
    private final ConstantPoolReference reference;

    public IfInstanceOf(Value value, ReferenceType type, ConstantPoolReference reference, Node next1, Node next2) {
        super(value, next1, next2);
    
        this.type = type;
        this.reference = reference;
    }

    public ReferenceType getType() {
        return type;
    }
    
    /**
     * Only readers whose node lies in the then-branch are told, since only there has the test
     * passed. They are gathered during the scan and notified afterwards; when none match, no list
     * is made and nothing is called.
     */
    public void propagateCheckElimination() {
        Vector thens = null;
        for (int n = value.getReaderCount(), i = 0; i < n; i++) {
            Reader reader = value.getReader(i);
            Node node = reader.getNode();
            if (thenBranchContains(node) && reader instanceof TypeCheckOp) {
                if (thens == null) {
                    thens = new Vector();
                }
                thens.add(reader);
            }
        }
        if (thens != null) {
            for (int n = thens.size(), i = 0; i < n; i++) {
                ((TypeCheckOp)thens.get(i)).valueHasType(value, type);
            }
        }
    }
    
    /**
     * When inputType.isSubtype(type) holds, the outcome is already known and the then-branch is
     * selected; otherwise the runtime test stays in place.
     */
    public void valueHasType(Value input, ReferenceType inputType) {
        CompilerObject.assert_(input == value);
        if (inputType.isSubtype(type)) {
            selectThenBranch();
        }
    }

    protected void printCondition(PrintWriter stream) {
        stream.print(value + " instanceof " + type);
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifInstanceOfJump(value.getLocation(), type, reference, dest.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifNotInstanceOfJump(value.getLocation(), type, reference, dest.getLabel(emitter));
    }

    /**
     * The value's static type must be compatible with the tested type, and the thrown message
     * names both types.
     */
    public void verify() throws VerificationException {
        if (!value.getType().isCompatible(type)) {
            throw new VerificationException(this, value.getType() + " incompatible with " + type);
        }
    }
}
