/*
 * Rewrites a run of constant stores into a freshly allocated, constant-length array so that they
 * happen in one straight-line block without per-store checks. apply times the pass, the
 * constructor walks every node reachable from the entry once, and each block ending in a NewArray
 * goes to visitNewArray. That method finds the constant length before the allocation and then
 * matches, store by store, this chain: constant index, constant value, null check, array length,
 * bounds check, a null-or-dynamic-instanceof check for reference arrays, and ArrayStore. The
 * matched loads and stores are moved into a new block, the remaining ops follow them, and the
 * allocation's first successor is redirected to that block.
 */
package cysaren.javaops;

import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Copy;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.SimpleOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.util.HashSet;

/**
 * Simplifies array initialization patterns: stores of constant values at
 * constant indices into a newly allocated array of constant size, each
 * guarded by a null check, a bounds check and (for reference arrays) a
 * dynamic type check, are moved into a single block without the checks.
 */
final class ArrayInitializationSimplification {
    //
    // Fields
    //

    private JavaFlowgraph fg;

    //
    // Static Constructor
    //

    public static void apply(JavaFlowgraph fg) {
        // The try/finally makes endTimer run even when the pass throws.
        fg.beginTimer("array simplification");
        try {
            new ArrayInitializationSimplification(fg);
        }
        finally {
            fg.endTimer("array simplification");
        }
    }

    //
    // Constructors
    //

    private ArrayInitializationSimplification(JavaFlowgraph fg) {
        this.fg = fg;
        // The entry node has no predecessor, so the fallback size search in visitNewArray cannot
        // succeed there.
        visit(null, fg.getEntryNode());
    }

    //
    // Implementation
    //

    private HashSet visited = new HashSet();
    private void visit(Node pred, Node node) {
        // The visited set ensures each node is examined once, even in loops. Successor 0 is
        // followed by iteration rather than recursion, so long straight chains do not deepen the
        // stack.
        while (!visited.contains(node)) {
            visited.add(node);
            if (node instanceof Block) {
                BranchOp branch = ((Block) node).getBranch();
                if (branch instanceof NewArray) {
                    visitNewArray((NewArray) branch, pred);
                }
            }

            int succCount = node.getSuccCount();
            if (succCount == 0) {
                break;
            }

            // The loop starts at 1 because successor 0 is taken by the loop itself.
            for (int i = 1, limit = succCount; i < limit; i++) {
                visit(node, node.getSucc(i));
            }

            node = node.getSucc(0);
        }
    }

    private void visitNewArray(NewArray newOp, Node pred) {
        JavaType componentType = ((ArrayType) newOp.getResultType()).getElementType();
        boolean isReference = componentType.isReference();

        Variable arrayReg = newOp.getResult(0);
        Value length = newOp.getSource(0);

        // prevOp skips verification ops and returns null when the NewArray is the first real op of
        // its block.
        Op prevOp = prevOp(newOp);

        LoadIntConstant sizeOp;
        if (prevOp instanceof LoadIntConstant) {
            sizeOp = (LoadIntConstant) prevOp;
        }
        else {
            // The size constant may instead precede a negative size check
            // that ends the predecessor block.

            if (prevOp != null || !(pred instanceof Block)) {
                return;
            }

            // In the fallback case the NewArray must begin its block, and pred must be a Block
            // whose branch is an IfIntLessThanZero preceded by the size constant; anything else
            // leaves the graph unchanged.
            prevOp = ((Block) pred).getBranch();
            if (!(prevOp instanceof IfIntLessThanZero)) {
                return;
            }

            prevOp = prevOp(prevOp);
            if (!(prevOp instanceof LoadIntConstant)) {
                return;
            }

            sizeOp = (LoadIntConstant) prevOp;
        }

        int size = sizeOp.getValue();

        // Successor 0 of the NewArray is assumed to be a Block.
        Block body = (Block) newOp.getSucc(0);
        Op nextOp = body.getFirstOp();

        Copy pushOp = null;
        // An optional Copy of the new array is allowed first. Later stores must then use the
        // copied register, and the Copy itself is recreated at the end of the new block.
        if (nextOp instanceof Copy) {
            if (nextOp.getSource(0) != arrayReg) {
                return;
            }

            pushOp = (Copy) nextOp;
            arrayReg = nextOp.getResult(0);
            nextOp = nextOp(nextOp);
        }

        // Fold array initialization operations; nextOp is only advanced
        // once a whole initialization has been matched

        Block codeBlock = null;
        // Each iteration matches one complete store, and any mismatch breaks out. nextOp is
        // advanced only after a full match, so it still points at the first unmatched op.
        while (true) {
            Op op = nextOp;
            if (op instanceof VerificationOp) {
                op = nextOp(op);
            }

            Variable arrayCopyReg = arrayReg;
            if (op instanceof Copy) {
                if (op.getSource(0) != arrayReg) {
                    break;
                }

                arrayCopyReg = op.getResult(0);
                op = nextOp(op);
            }

            if (!(op instanceof LoadIntConstant)) {
                break;
            }

            LoadIntConstant offsetOp1 = (LoadIntConstant) op;
            int offset = offsetOp1.getValue();
            // Only offsets below the constant size are accepted: with size 3, offset 3 ends the
            // run.
            if (offset >= size) {
                break;
            }

            Variable offsetReg = (Variable) op.getResult(0);

            op = nextOp(op);
            if (!(op instanceof LoadConstant)) {
                break;
            }

            LoadConstant valueOp1 = (LoadConstant) op;
            Variable valueReg = (Variable) op.getResult(0);

            op = nextOp(op);
            // A long or double constant may be followed by a SetSecondPart op, which is stepped
            // over before the null check.
            if (op instanceof SetSecondPart &&
                (valueOp1 instanceof LoadLongConstant || valueOp1 instanceof LoadDoubleConstant)) {
                op = nextOp(op);
            }

            // Check for 'if array != null jump typecheck' and get the
            // array length.

            if (!(op instanceof IfRefEqualNull) ||
                op.getSource(0) != arrayCopyReg) {
                break;
            }

            IfRefEqualNull ifOp1 = (IfRefEqualNull) op;
            // The non-null path is the else node of the null test, and it must begin with
            // ArrayLength of the same array register.
            Block typecheckBlock1 = (Block) ifOp1.getElseNode();

            op = typecheckBlock1.getFirstOp();
            if (!(op instanceof ArrayLength) ||
                op.getSource(0) != arrayCopyReg) {
                break;
            }

            Variable arrayLengthReg = (Variable) op.getResult(0);

            // Check for 'if index in bounds jump typecheck'

            op = nextOp(op);
            // The bounds test must compare exactly the constant index register with the length
            // just read.
            if (!(op instanceof IfIntInBounds) ||
                    (op.getSource(0) != offsetReg) ||
                    (op.getSource(1) != arrayLengthReg)) {
                break;
            }

            IfIntInBounds ifOp2 = (IfIntInBounds) op;
            Block typecheckBlock2 = (Block) ifOp2.getThenNode();

            op = typecheckBlock2.getFirstOp();
            // For reference arrays, a null value jumps straight to typecheckBlock3, and a non-null
            // value reaches it through the dynamic instanceof against the array's element class.
            // Both paths therefore meet at the block that must hold the store.
            if (isReference) {
                // In the reference case, there will be another test for
                // null and then a dynamic instance of.

                if (!(op instanceof IfRefEqualNull) ||
                    op.getSource(0) != valueReg) {
                    break;
                }

                IfRefEqualNull ifOp3 = (IfRefEqualNull) op;
                Block typecheckBlock3 = (Block) ifOp3.getThenNode();
                Block testInstanceOfBlock = (Block) ifOp3.getElseNode();

                op = testInstanceOfBlock.getFirstOp();
                if (!(op instanceof GetArrayElementClass) ||
                    op.getSource(0) != arrayCopyReg) {
                    break;
                }

                GetArrayElementClass getComponentClassOp =
                    (GetArrayElementClass) op;
                Value componentClass = getComponentClassOp.getResult(0);

                op = op.getNext();
                if (!(op instanceof IfInstanceOfDynamic) ||
                    op.getSource(0) != valueReg ||
                    op.getSource(1) != componentClass ||
                    !(((IfInstanceOfDynamic) op).getThenNode() == typecheckBlock3)) {
                    break;
                }

                // check the array initialization statement --
                // if it is something like an instance of a string constant,
                // then it will definitely succeed dynamic check

                if (!resultKnownInstanceOf(valueOp1, componentType)) {
                    break;
                }

                typecheckBlock2 = typecheckBlock3;
                op = typecheckBlock2.getFirstOp();
            }

            // The store must use the same array copy, index and value registers that the checks
            // tested.
            if (!(op instanceof ArrayStore) ||
                op.getSource(0) != arrayCopyReg ||
                op.getSource(1) != offsetReg ||
                op.getSource(2) != valueReg) {
                break;
            }

            // got one more array initialization op,
            // accumulate the ops and check extending the block

            ArrayStore arrayStoreOp = (ArrayStore) op;
            // The next op comes from the store's own block rather than from body, so the next
            // match continues down the chain of check blocks.
            nextOp = op.getNext();

            // The new block is created lazily on the first match and shared by all later ones.
            codeBlock = simplify(codeBlock, newOp, offsetOp1, valueOp1, arrayStoreOp);
        }

        // When no store matched, the graph is left untouched.
        if (codeBlock == null) {
            return;
        }

        // append the remaining statements and make the new block
        // the successor of the allocation

        if (pushOp != null) {
            // Each moved store reads the array through its own Copy, so the pushed register must
            // be redefined here as well.
            codeBlock.append(new Copy(pushOp.getResult(0), newOp.getResult(0)));
        }

        // Whatever follows the last matched store in its block moves after the initialization.
        Op op = nextOp;
        while (op != null) {
            Op next = op.getNext();
            codeBlock.appendMovedOperation(op);
            op = next;
        }

        // Redirecting successor 0 bypasses the original check blocks on this path.
        newOp.setSucc(0, codeBlock);
    }

    private boolean resultKnownInstanceOf(Op op, JavaType componentType) {
        // A null constant fits any reference element type, and a string constant fits only when
        // the element class is Object or String. Anything else, such as a string into a
        // CharSequence array, returns false even when the store would succeed.
        if (op instanceof LoadNullConstant) {
            return componentType.isReference();
        } else if (op instanceof LoadStringConstant) {
            if (componentType instanceof Metaclass) {
                Metaclass metaclass = (Metaclass) componentType;
                return metaclass.isJavaLangObject() || metaclass == metaclass.getWorld().getStringClass();
            }
        }

        // Can't prove (or disprove) that it will be an instance of
        // the component type at compile-time.

        return false;
    }

    private Block simplify(
        Block block,
        NewArray newOp,
        LoadIntConstant offsetOp,
        LoadConstant valueOp,
        ArrayStore arrayStoreOp
    ) {
        Block oldBlock = newOp.getBlock();

        if (block == null) {
            block = fg.newBlock(oldBlock.getName() + "_init");
        }

        // Each store gets a fresh Copy of the allocation result into the register it reads,
        // because the moved store still names the register it used before.
        block.append(new Copy((Variable) arrayStoreOp.getSource(0), newOp.getResult(0)));
        block.appendMovedOperation(offsetOp);
        block.appendMovedOperation(valueOp);
        block.appendMovedOperation(arrayStoreOp);

        return block;
    }

    private Op nextOp(Op op) {
        // A non-SimpleOp ends its block, so the walk stops there with null.
        if (!(op instanceof SimpleOp)) {
            return null;
        }

        do {
            op = ((SimpleOp) op).getNext();
        }
        while (op instanceof VerificationOp);

        return op;
    }

    private Op prevOp(Op op) {
        do {
            op = op.getPrev();
        }
        while (op instanceof VerificationOp);

        return op;
    }
}
