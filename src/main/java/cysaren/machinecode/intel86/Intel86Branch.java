/*
 * Describes one x86 branch condition: its short-jump opcode, its conditional-move opcode and two
 * flags, plus a complement found on first request. getComplement maps a condition to its logical
 * negation by comparing it against the shared instances in x86Constants, then caches the answer.
 */
package cysaren.machinecode.intel86;

public final class Intel86Branch implements x86Constants {
  public int simpleBranchCode;
  public int conditionalMoveCode;
  private Intel86Branch complement = null;
  public boolean branchesOnOne;
  public boolean isOrdered;   // true if integer or ordered floating point

  public Intel86Branch(int simpleBranchCode, int conditionalMoveCode, boolean branchesOnOne, boolean isOrdered) {
    this.simpleBranchCode = simpleBranchCode;
    this.conditionalMoveCode = conditionalMoveCode;
    this.branchesOnOne = branchesOnOne;
    this.isOrdered     = isOrdered;
  }
  
  public Intel86Branch getComplement() {
    
    // Only the twelve conditions tested here get a complement; SUBR, ALWAYS and any other instance
    // leave the field null, so every call repeats the chain and returns null. NC and CS pair with
    // each other, not with GEU and LTU, even though their opcodes match.
    if (complement == null)
      if (this == GTU)
        complement = LEU;
      else
        if (this == LEU)
          complement = GTU;
        else
          if (this == GEU)
            complement = LTU;
          else
            if (this == LTU)
              complement = GEU;
            else
              if (this == EQ)
                complement = NE;
              else
                if (this == NE)
                  complement = EQ;
                else
                  if (this == GE)
                    complement = LT;
                  else
                    if (this == LT)
                      complement = GE;
                    else
                      if (this == LE)
                        complement = GT;
                      else
                        if (this == GT)
                          complement = LE;
                        else
                          if (this == NC)
                            complement = CS;
                          else
                            if (this == CS)
                              complement = NC;
    
    return complement;
  }
}
