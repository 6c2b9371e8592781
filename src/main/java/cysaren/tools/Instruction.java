package cysaren.tools;

import cysaren.compiler.Label;

public class Instruction {
    private String text;
    Label label;  /* is this instruction a branch target */
    Instruction(String text) {
        this.text = text;
    }
    public String getText() { return text; }

    public boolean isBranchTarget() {
        return label != null;
    }

    /**
     * Creates the label on the first call, so calling this marks the instruction as a branch
     * target.
     */
    public Label getLabel() {
        if (label == null) label = new Label("anonymous");
        return label;
    }

    /**
     * Plain instructions are never branches.
     */
    public boolean isBranchInstr() {  /* is this instruction a branch */
        return false;
    }
    
}
