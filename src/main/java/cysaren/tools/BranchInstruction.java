package cysaren.tools;

import cysaren.compiler.Label;

/**
 * A branch instruction. Holds the instruction's target address
 * and, optionally, a <tt>Label</tt> attached to that target.
 */

public class BranchInstruction extends Instruction {

    // The bytecode address of the branch target.

    private int target;

    // The label that corresponds to the target

    private Label targetLabel;

    /**
     * Create a new BranchInstruction
     * @param text the text opcode of the instruction ("ifeq", etc.)
     * @param target the bytecode address of the instruction that will be
     * executed next if the instruction's branch is taken
     */

    BranchInstruction(String text, int target) {
        // The numeric target is fixed here; setTarget only attaches a label and never changes it.
        super(text);
	this.target = target;
    }

    /**
     * Returns the instruction's target
     */
    public int getBranchTarget() {
        // Returns the address given at construction, even after a label has been attached.
        return target;
    }

    /**
     * Attach a label to the branch instruction's target.
     */
    public void setTarget(Label label) {
        targetLabel = label;
    }

    /**
     * BranchInstructions are always branches.
     */

    public boolean isBranchInstr() { return true; }
}
