/*
 * Replaces a "x == 0 ? 1 : 0" diamond with a single boolean complement of x. Such a diamond is a
 * branch on IfIntEqualZero whose two one-successor arms meet at a two-predecessor join block, and
 * the join's first phi takes constant 1 from the then arm and 0 from the else arm. When
 * synthesizeBooleanNot finds one, it deletes the phi and writes its result with a
 * ComplementBoolean placed in the test block just before the branch. visitBlock repeats the
 * rewrite on a block until it stops matching.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Nop;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Variable;
import cysaren.ssakit.Writer;

/**
 * A block ends with a branch on intEqualZero(x).
 * Both paths fall through to a join block whose first phi node
 * takes 1 from the then path and 0 from the else path.
 * The phi node is replaced by the boolean complement of x.
 */
public class LogicalNotDetection extends Phase {

    public static void apply(Flowgraph flowgraph)
        throws CompilationException
    {
        new LogicalNotDetection(flowgraph).run();
    }

    private LogicalNotDetection(Flowgraph flowgraph) {
        super(flowgraph);
    }

    protected void visitBlock(Block block) {
        while (synthesizeBooleanNot(block));
    }

    private boolean synthesizeBooleanNot(Block block) {
        BranchOp branch = block.getBranch();
        assert_(branch != null);

        if (!(branch instanceof IfIntEqualZero)) {
            return false;
        }
        IfIntEqualZero test = (IfIntEqualZero)branch;

        Node thenNode = test.getSucc(0);
        Node elseNode = test.getSucc(1);
        // A branch whose two successors are the same node, or an arm that does not continue to
        // exactly one successor, is not a diamond.
        if (thenNode == elseNode
            || thenNode.getSuccCount() != 1
            || elseNode.getSuccCount() != 1)
        {
            return false;
        }
        // Each arm is expected to be entered only from the test block, so nothing else can reach
        // the constants it supplies.
        assert_(thenNode.getPredCount() == 1);
        assert_(elseNode.getPredCount() == 1);
        Node joinNode = thenNode.getSucc(0);
        if (joinNode != elseNode.getSucc(0)) {
            return false;
        }
        // With exactly two predecessors, the phi has one source per arm and no other incoming
        // value to account for.
        if (joinNode.getPredCount() != 2) {
            return false;
        }
        if (!(joinNode instanceof Block)) {
            return false;
        }
        Op joinOp = ((Block)joinNode).getFirstOp();
        if (!(joinOp instanceof Phi)) {
            return false;
        }
        Phi phi = (Phi)joinOp;

        SSAVariable thenValue;
        SSAVariable elseValue;
        // The phi's sources follow the join's predecessor order. For example, if predecessor 0 is
        // the else arm, source 1 is the then value and source 0 is the else value.
        if (joinNode.getPred(0) == thenNode) {
            assert_(joinNode.getPred(1) == elseNode);
            thenValue = (SSAVariable)phi.getSource(0);
            elseValue = (SSAVariable)phi.getSource(1);
        }
        else {
            assert_(joinNode.getPred(0) == elseNode);
            assert_(joinNode.getPred(1) == thenNode);
            thenValue = (SSAVariable)phi.getSource(1);
            elseValue = (SSAVariable)phi.getSource(0);
        }
        Writer thenOp = thenValue.getWriter();
        Writer elseOp = elseValue.getWriter();
        // Then gives 1 and else gives 0, so the phi equals 1 exactly when x is zero, which is the
        // boolean complement of x.
        if (!(thenOp instanceof LoadIntConstant)
            || ((LoadIntConstant)thenOp).getValue() != 1
            || !(elseOp instanceof LoadIntConstant)
            || ((LoadIntConstant)elseOp).getValue() != 0)
        {
            return false;
        }

        // The Nop reserves a slot after x is computed and before the branch, so the replacement
        // lands in the test block, which dominates the join where the phi used to be.
        Nop nop = new Nop();
        block.insertBeforeBranch(nop);
        SSAVariable source = (SSAVariable)test.getSource(0);
        // Reusing the phi's result variable as the target lets every existing reader of the phi
        // read the complement unchanged.
        Variable target = phi.getResult(0);
        // The extra reference on source is held across the phi deletion and the replacement and is
        // dropped only once ComplementBoolean reads source.
        source.addExternalReference();
        phi.delete();
        nop.replace(new ComplementBoolean(target, source));
        source.removeExternalReference();
        return true;
    }
}
