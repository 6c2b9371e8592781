/*
 * Decodes 32-bit Alpha instruction words into Instruction objects that carry assembly text.
 * AlphaDisassemble takes the top six bits of a word as an index into a 64-slot table of decoder
 * objects, and that decoder's disassemble method does the rest of the work. Each decoder pulls out
 * register fields, a displacement or literal and a function code, then picks a mnemonic. It
 * returns a plain Instruction, a MutatorInstruction that records mutated and used operands, or a
 * BranchInstruction that records a target. There are two pieces of shared state. Every memory
 * operand goes through one static cache of RegisterOffset objects, and the branch decoders read
 * the current position from CodeStreamDumper.getPC() at the moment they run.
 */
package cysaren.tools;

import java.util.Vector;

import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.machinecode.alpha.AlphaConstants;

public class Disassembler implements AlphaConstants {

    /**
     * Indexed by the 5-bit register number taken from an instruction field, so slot i names
     * register i. The 32 entries cover every value a field masked with 0x1f can hold, and
     * reordering them would rename every decoded operand.
     */
    static Register intRegs[] = {v0, t0, t1, t2, t3, t4, t5, t6,
            t7, s0, s1, s2, s3, s4, s5, fp, a0, a1, a2,
            a3, a4, a5, t8, t9, t10, t11, ra, pv,
            at, gp, sp, zero
    };


    /**
     * Floating-point registers indexed the same way by a 5-bit field, with fpzero in slot 31.
     */
    static Register fpRegs[] = {fp0, fp1, fp2, fp3, fp4, fp5, fp6, fp7,
            fp8, fp9, fp10, fp11, fp12, fp13, fp14, fp15,
            fp16, fp17, fp18, fp19, fp20, fp21, fp22, fp23,
            fp24, fp25, fp26, fp27, fp28, fp29, fp30, fpzero

    };


    /**
     * Each subclass instance fills one slot of instrArray and turns a whole 32-bit word into an
     * Instruction. Some subclasses put name into the text as the mnemonic, and UnknownDecoder uses
     * it as the slot label.
     */
    static abstract class AlphaDecoder {
        String name;
        abstract Instruction disassemble(int opcode);

        /**
         * Being static, this list is shared by every decoder and every call. getRegOffset adds to
         * it and searches it linearly, so lookup cost grows with the number of distinct locations
         * decoded.
         */
        static Vector indexedLocations = new Vector();

        AlphaDecoder(String name) {
            this.name = name;
        }

        /**
         * Field A is bits 25..21. The mask keeps the index within 0..31 even when the arithmetic
         * shift of a negative word copies in sign bits. For example, a field value of 30 returns
         * regs[30].
         */
        Register getFromRegsA(Register[] regs, int opcode) {
            return regs[(opcode >> 21) & 0x1f];
        }

        Register getIntRegA(int opcode) {
            return getFromRegsA(intRegs, opcode);
        }

        /**
         * Field B is bits 20..16 and always comes from the integer table, so a memory base
         * register is an integer register even for floating-point loads and stores.
         */
        Register getIntRegB(int opcode) {
            return intRegs[(opcode >> 16) & 0x1f];
        }

        /**
         * Sign-extends the low 16 bits: the left shift moves bit 15 into the sign position, and
         * the arithmetic right shift copies it back down. A low half of 0xFFF8 gives -8, and
         * 0x0010 gives 16.
         */
        int getDisp(int opcode) {
            return (opcode << 16) >> 16;
        }

        /* reuse an already created location with the same base, offset and size */
        protected RegisterOffset getRegOffset(Register register,
                                              int offset,
                                              int size) {
            // The match needs an equal byte offset, the same base Register object (compared by
            // identity, not equals) and an equal alloc size. The first match found is returned.
            int sizeVect = indexedLocations.size();
            for (int i = 0; i < sizeVect; i++) {
                RegisterOffset ro =
                        (RegisterOffset) indexedLocations.elementAt(i);

                if ((ro.byteOffset == offset)
                        && (ro.baseRegister == register)
                        && (size == ro.getAllocSize())) {
                    return ro;
                    }
            }

            // No entry matched, so a new one is appended and later calls with the same three
            // values get this same object.
            RegisterOffset result;
            result = new RegisterOffset(offset, register, size);
            indexedLocations.addElement(result);
            return result;
        }

    }

    /**
     * Fallback for every slot that has no real decoder. The text shows the whole word in lowercase
     * hex without leading zeros, plus the slot label; for example, 0x04000000 lands in slot 01 and
     * prints "Unknown opcode 4000000 of class 01".
     */
    static class UnknownDecoder extends AlphaDecoder {
        UnknownDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            return new Instruction("Unknown opcode " + 
                                   Integer.toHexString(opcode) +
                                   " of class " + name);
        }
    }

    /**
     * Memory format: the data register comes from the regs table given to the constructor, the
     * base register from field B, and the offset from the 16-bit displacement. size is passed
     * unchanged as the RegisterOffset alloc size, and readWrite picks the direction of the data
     * flow.
     */
    static class MemoryDecoder extends AlphaDecoder {
        int size;
        int readWrite;
        Register regs[];
        MemoryDecoder(String name, int size, int readWrite, Register regs[]) {
            super(name);
            this.size = size;
            this.readWrite = readWrite;
            this.regs = regs;
        }

        Instruction disassemble(int opcode) {
            // Because regs is chosen per table entry, lds, ldt, sts and stt print floating-point
            // data registers while rb stays an integer register.
            Register ra = getFromRegsA(regs, opcode);
            Register rb = getIntRegB(opcode);
            int disp = getDisp(opcode);

            // The effective address is a cached RegisterOffset, so base sp with displacement -8
            // and size 2 yields the same object on every decode with those values.
            RegisterOffset ea = getRegOffset(rb, disp, size);

           String result = name + " " + ra + "," + ea;
            // READ records the data register as written and the location as read. Any other value,
            // such as WRITE, swaps the roles, so stores record the memory location as mutated.
            if (readWrite == READ) {
                return new MutatorInstruction(result, /* mutated */ ra,
                                              /* used */ ea);
            } 
            else {
                return new MutatorInstruction(result,
                                              ea,
                                              ra);
            }
        }
    }

    /**
     * PALcode call: the function is the low 26 bits; 0x80 is the breakpoint trap.
     */
    static class CallPalDecoder extends AlphaDecoder {
        CallPalDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            int function = opcode & 0x3ffffff;
            // Functions other than 0x80 are printed in lowercase hex without leading zeros; for
            // example, function 0x83 gives "call_pal 83".
            return new Instruction(name + " " + (function == 0x80 ? "bpt" :
                                                 Integer.toHexString(function)));
        }
    }

    static class SubrDecoder extends AlphaDecoder {
        SubrDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            Register ra = getIntRegA(opcode);
            Register rb = getIntRegB(opcode);
            // Bits 15..14 select the jump kind. The two-bit mask means one of the four cases
            // always matches, so "Unknown" is never left in place.
            int type = (opcode >> 14) & 3;
            int disp = getDisp(opcode);

            String operation = "Unknown";
            switch(type) {
            case 0: operation = "jmp"; break;
            case 1: operation = "jsr"; break;
            case 2: operation = "ret"; break;
            case 3: operation = "jsr_coroutine"; break;
            }
            // The text holds only the jump kind and register A. The slot name, register B and the
            // displacement do not appear in it.
            String result = operation + " " + ra;
            return new Instruction(result);
        }
    }

    static class MiscMemoryDecoder extends AlphaDecoder {
        MiscMemoryDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            Register ra = getIntRegA(opcode);
            Register rb = getIntRegB(opcode);
            // getDisp sign-extends this value. For 0xC000 it returns -16384, and the mask below
            // restores 0xC000 so that rpcc matches; any other function prints "Unknown".
            int mode = getDisp(opcode);

            String command = "Unknown";
            /* the function field is unsigned, getDisp sign-extends it */
            switch(mode & 0xffff) {
            case 0x0000: command = "trapb"; break;
            case 0xC000: command = "rpcc"; break;
            }
            String result = command + " " + ra + "," + rb;
            return new Instruction(result);
        }
    }

    /**
     * Integer operate format: bits 11..5 hold a 7-bit function code that selects the mnemonic.
     * Codes not listed still produce a MutatorInstruction, whose text starts with "Unknown".
     */
    static class ALU_AdderOperateDecoder extends AlphaDecoder {
        ALU_AdderOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7f) {
            case 0x00: operation = "addl" ; break;
            case 0x02: operation = "s4addl"; break;
            case 0x09: operation = "subl"; break;
            case 0x0B: operation = "s4subl"; break;
            case 0x0F: operation = "cmpbge"; break;
            case 0x12: operation = "s8addl"; break;
            case 0x1B: operation = "s8subl"; break;
            case 0x1D: operation = "cmpult"; break;
            case 0x20: operation = "addq"; break;
            case 0x22: operation = "s4addq"; break;
            case 0x29: operation = "subq"; break;
            case 0x2B: operation = "s4subq"; break;
            case 0x2D: operation = "cmpeq"; break;
            case 0x32: operation = "s8addq"; break;
            case 0x3B: operation = "s8subq"; break;
            case 0x3D: operation = "cmpule"; break;
            case 0x4d: operation = "cmplt"; break;
            case 0x6d: operation = "cmple"; break;
            }
            Register ra = getIntRegA(opcode);
            // The destination is always bits 4..0, read from the integer table.
            Register rc = intRegs[opcode & 0x1f];

            // Bit 12 selects the literal form, where an unsigned 8-bit constant in bits 20..13
            // takes the place of register B. In that form B is not read, and only register A is
            // listed as used; literal bits that are all ones print as 255.
            if ((opcode & (1 << 12)) != 0) {
                int literal = (opcode >> 13) & 0xff;
                String title = operation + " " + 
                    ra + "," +
                    Integer.toString(literal) + "," +
                    rc;
                return new MutatorInstruction(title,
                                         /* mutated */ rc,
                                         /* used */ ra);
            }
            else {
                // In register form, B is a second source, so both A and B are recorded as used and
                // C as mutated.
                Register rb = getIntRegB(opcode);
                String title = operation + " " + 
                    ra + "," + rb + "," + rc;
                return new MutatorInstruction(title,
                                         /* mutated */ rc, /* used */ ra, rb);

            }
        }
    }

    /**
     * Uses the same field layout and literal rule as the adder decoder; only the function code
     * table differs.
     */
    static class ALU_MultiplyOperateDecoder extends AlphaDecoder {
        ALU_MultiplyOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7f) {
            case 0x00: operation = "mull" ; break;
            case 0x20: operation = "mulq"; break;
            case 0x30: operation = "umulh"; break;
            case 0x40: operation = "mullv"; break;
            case 0x60: operation = "mulqv"; break;
            }
            Register ra = getIntRegA(opcode);
            Register rc = intRegs[opcode & 0x1f];

            if ((opcode & (1 << 12)) != 0) {
                int literal = (opcode >> 13) & 0xff;
                String title = operation + " " + ra + "," +
                    Integer.toString(literal) + "," +  rc;

                return new MutatorInstruction(title,
                                              /* mutated */ rc,
                                              /* used */ ra);
            }
            else {
                Register rb = getIntRegB(opcode);
                String title = operation + " " + 
                    ra + "," + rb + "," + rc;

                return new MutatorInstruction(title,
                              /* mutated */ rc, /* used */ ra, rb);
            }
        }
    }


    /**
     * Same operate layout, covering the boolean and conditional-move function codes.
     */
    static class ALU_LogicalOperateDecoder extends AlphaDecoder {
        ALU_LogicalOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7f) {
            case 0x00: operation = "and"; break;
            case 0x08: operation = "bic"; break;
            case 0x14: operation = "cmovlbs"; break;
            case 0x16: operation = "cmovlbc"; break;
            case 0x20: operation = "bis"; break;
            case 0x24: operation = "cmoveq"; break;
            case 0x26: operation = "cmovne";break;
            case 0x40: operation = "xor"; break;
            case 0x44: operation = "cmovlt";break;
            case 0x46: operation = "cmovge";break;
            case 0x64: operation = "cmovle";break;
            case 0x66: operation = "cmovgt";break;
            }
            Register ra = getIntRegA(opcode);
            Register rc = intRegs[opcode & 0x1f];
            // The literal branch returns before the move check further down, so a literal bis is
            // always printed as bis, never as mov.
            if ((opcode & (1 << 12)) != 0) {
                int literal = (opcode >> 13) & 0xff;
                String title = operation + " " +
                    ra + "," + Integer.toString(literal) + "," +  rc;
                return new MutatorInstruction(title,
                                              /* mutated */ rc,
                                              /* used */ ra);
            }
            else {
                Register rb = getIntRegB(opcode);
                String title;


                /* bis with identical sources is a plain move */
                if ((((opcode >> 5) & 0x7f) == 0x20) && (ra == rb)) {
                    title =  "mov " + ra + "," + rc;
                }
                else {
                    title = operation + " " + ra + "," + rb + "," +  rc;
                }
                return new MutatorInstruction(title,
                                              /* mutated */ rc, /* used */ ra, rb);
            }
        }
    }

    /**
     * Same operate layout, covering byte masking, extraction, insertion, zap and shift function
     * codes.
     */
    static class ALU_BitwiseOperateDecoder extends AlphaDecoder {
        ALU_BitwiseOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7f) {
            case 0x02: operation = "mskbl"; break;
            case 0x06: operation = "extbl"; break;
            case 0x0B: operation = "insbl"; break;
            case 0x12: operation = "mskwl"; break;
            case 0x16: operation = "extwl"; break;
            case 0x1B: operation = "inswl"; break;
            case 0x30: operation = "zap"; break;
            case 0x31: operation = "zapnot"; break;
            case 0x34: operation = "srl"; break;
            case 0x39: operation = "sll"; break;
            case 0x3c: operation = "sra"; break;
            }
            Register ra = getIntRegA(opcode);
            Register rc = intRegs[opcode & 0x1f];

            if ((opcode & (1 << 12)) != 0) {
                int literal = (opcode >> 13) & 0xff;
                String title = operation + " " +
                    ra + "," + Integer.toString(literal) + "," +  rc;

                return new MutatorInstruction(title,
                                              /* mutated */ rc,
                                              /* used */ ra);
            }
            else {
                Register rb = getIntRegB(opcode);
                String title = operation + " " + ra + "," + rb + "," +  rc;

                return new MutatorInstruction(title,
                                              /* mutated */ rc, /* used */ ra, rb);
            }
        }
    }

    /**
     * Floating-point operate format: bits 15..5 hold an 11-bit function code, so the mask is 0x7ff
     * rather than 0x7f. There is no literal form, and all three registers come from fpRegs. Text
     * after a slash in a mnemonic is the qualifier suffix.
     */
    static class IEEE_FPUOperateDecoder extends AlphaDecoder {
        IEEE_FPUOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7ff) {
            case 0x02c: operation = "cvtts/c"; break;
            case 0x02f: operation = "cvttq/c"; break;
            case 0x080: operation = "adds"   ; break;
            case 0x081: operation = "subs"   ; break;
            case 0x082: operation = "muls"   ; break;
            case 0x083: operation = "divs"   ; break;
            case 0x0a0: operation = "addt"   ; break;
            case 0x0a1: operation = "subt"   ; break;
            case 0x0a2: operation = "mult"   ; break;
            case 0x0a3: operation = "divt"   ; break;
            case 0x0a4: operation = "cmptun" ; break;
            case 0x0a5: operation = "cmpteq" ; break;
            case 0x0a6: operation = "cmptlt" ; break;
            case 0x0a7: operation = "cmptle" ; break;
            case 0x0ac: operation = "cvtts"  ; break;
            case 0x0af: operation = "cvttq"  ; break;
            case 0x0bc: operation = "cvtqs"  ; break;
            case 0x0be: operation = "cvtqt"  ; break;
            case 0x180: operation = "adds/u" ; break;
            case 0x181: operation = "subs/u" ; break;
            case 0x182: operation = "muls/u" ; break;
            case 0x183: operation = "divs/u" ; break;
            case 0x1a0: operation = "addt/u" ; break;
            case 0x1a1: operation = "subt/u" ; break;
            case 0x1a2: operation = "mult/u" ; break;
            case 0x1a3: operation = "divt/u" ; break;
            case 0x1ac: operation = "cvtts/u"; break;
            case 0x580: operation = "adds/su" ; break;
            case 0x581: operation = "subs/su" ; break;
            case 0x582: operation = "muls/su" ; break;
            case 0x583: operation = "divs/su" ; break;
            case 0x5a0: operation = "addt/su" ; break;
            case 0x5a1: operation = "subt/su" ; break;
            case 0x5a2: operation = "mult/su" ; break;
            case 0x5a3: operation = "divt/su" ; break;
            case 0x5a4: operation = "cmptun/su" ; break;
            case 0x5a5: operation = "cmpteq/su" ; break;
            case 0x5a6: operation = "cmptlt/su" ; break;
            case 0x5a7: operation = "cmptle/su" ; break;
            case 0x5ac: operation = "cvtts/su"; break;
            case 0x72f: operation = "cvttq/svic"; break;
            case 0x76f: operation = "cvttq/svim"; break;
            case 0x780: operation = "adds/sui" ; break;
            case 0x781: operation = "subs/sui" ; break;
            case 0x782: operation = "muls/sui" ; break;
            case 0x783: operation = "divs/sui" ; break;
            case 0x7a0: operation = "addt/sui" ; break;
            case 0x7a1: operation = "subt/sui" ; break;
            case 0x7a2: operation = "mult/sui" ; break;
            case 0x7a3: operation = "divt/sui" ; break;
            case 0x7ac: operation = "cvtts/sui"; break;
            case 0x7af: operation = "cvttq/svi"; break;
            case 0x7ef: operation = "cvttq/svid"; break; 
            }

            Register ra = fpRegs[(opcode >> 21) & 0x1f];
            Register rb = fpRegs[(opcode >> 16) & 0x1f];
            Register rc = fpRegs[opcode & 0x01f];

            // Function codes not listed print "Unknown" but still record C as mutated and A and B
            // as used.
            String title =  operation + " " + ra + "," + rb + "," +  rc;

            return new MutatorInstruction(title,
                                          /* mutated */ rc, /* used */ ra,  rb);

        }
    }
    /**
     * Also uses 11-bit function codes and fpRegs for all three operands; only copy-sign gets the
     * alias handling below.
     */
    static class FPUOperateDecoder extends AlphaDecoder {
        FPUOperateDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            String operation = "Unknown";
            switch((opcode >> 5) & 0x7ff) {
            case 0x10: operation = "cvtlq" ; break;
            case 0x20: operation = "cpys"; break;
            case 0x21: operation = "cpysn"; break;
            case 0x30: operation = "cvtql"; break;
            }

            Register ra = fpRegs[(opcode >> 21) & 0x1f];
            Register rb = fpRegs[(opcode >> 16) & 0x1f];
            Register rc = fpRegs[opcode & 0x01f];


            String result;

		/* cpys/cpysn with identical sources are a move/negate */
		if (((opcode>>5)&0x07ff) == 0x20 && (ra == rb)) {
			result = "mov " + ra + "," + rc;
		} else if (((opcode >> 5) & 0x07ff) == 0x21) {
			// cpysn with two different sources prints normally; when both sources are the same
			// register it prints as fpneg with one source. cpys with different sources falls
			// through to the final branch.
			if (ra != rb) {
			result= operation + " " + ra + "," + rb + "," +  rc;
                   	} else {
				 result = "fpneg " + ra + "," + rc;
			}
		} else {
			result = operation + " " + ra + "," + rb + "," +  rc;
		}

            // Both sources are listed as used even when the text is an alias that shows only one
            // of them.
            return new MutatorInstruction(result,
                                          /* mutated */ rc,  /* used */ ra,  rb);
        }
    }

    static class IntBranchDecoder extends AlphaDecoder {
        IntBranchDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            // Shifting left 11 and then right 9 sign-extends the 21-bit field and multiplies it
            // by 4: a field of 0x1FFFFF gives -4, and a field of 3 gives 12.
            int disp = (opcode << 11) >> 9;
            // The target is the scaled displacement plus getPC() plus 4, read at the moment of the
            // call, so the same word decoded at a different position gives a different target. For
            // example, with getPC() at 100 a field of 3 gives 116, and a field of 0x1FFFFF gives
            // 100.
            int target = disp + CodeStreamDumper.getPC() + 4;
            Register ra = getIntRegA(opcode);
            int index = (opcode >> 26) & 0x3F;

            // The target is printed as a signed decimal int, not in hex.
            String result = name + " " + ra + "," + target;
            return new BranchInstruction(result, target);
        }
    }

    /**
     * Computes the target the same way as the conditional branch, but the text holds only the
     * mnemonic and the target, without register A.
     */
    static class UnconditionalBranchDecoder extends AlphaDecoder {
        UnconditionalBranchDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            int disp = (opcode << 11) >> 9;
            int target = disp + CodeStreamDumper.getPC() + 4;
            Register ra = getIntRegA(opcode );
            int index = (opcode >> 26) & 0x3F;

            String result = name + " " + target;
            return new BranchInstruction(result, target);
        }
    }

    /**
     * Same displacement and target arithmetic as the integer branch, except that the tested
     * register is looked up in fpRegs.
     */
    static class FPBranchDecoder extends AlphaDecoder {
        FPBranchDecoder(String name) { super(name); }
        Instruction disassemble(int opcode) {
            int disp = (opcode << 11) >> 9;
            int target = disp + CodeStreamDumper.getPC() + 4;
            Register ra = fpRegs[(opcode >> 21) & 0x1f];

            String result = name + " " + ra + "," + target;
            return new BranchInstruction(result, target);
        }
    }





    /**
     * Compile-time constants that MemoryDecoder compares against to choose the data-flow
     * direction.
     */
    final static int READ = 0;
    final static int WRITE = 1;

    /**
     * Indexed by the primary opcode in bits 31..26, with entries in order 00 through 3F; it must
     * keep exactly 64 entries, or every later slot shifts. It has to stay below intRegs and fpRegs
     * in the text, because static initializers run in order and MemoryDecoder stores the array
     * reference when it is constructed; placed earlier, it would store null.
     */
    static AlphaDecoder instrArray[] =  {
    /* 00 */ new CallPalDecoder   ("call_pal"  ),
    /* 01 */ new UnknownDecoder   ("01"        ),
    /* 02 */ new UnknownDecoder   ("02"        ),
    /* 03 */ new UnknownDecoder   ("03"        ),
    /* 04 */ new UnknownDecoder   ("04"        ),
    /* 05 */ new UnknownDecoder   ("05"        ),
    /* 06 */ new UnknownDecoder   ("06"        ),
    /* 07 */ new UnknownDecoder   ("07"        ),
    /* 08 */ new MemoryDecoder    ("lda"  , 1, READ,  intRegs),
    /* 09 */ new MemoryDecoder    ("ldah" , 1, READ,  intRegs),
    /* 0A */ new UnknownDecoder   ("0A"        ),
    /* 0B */ new MemoryDecoder    ("ldq_u", 2, READ,  intRegs),
    /* 0C */ new UnknownDecoder   ("0C"        ),
    /* 0D */ new UnknownDecoder   ("0D"        ),
    /* 0E */ new UnknownDecoder   ("0E"        ),
    /* 0F */ new MemoryDecoder    ("stq_u", 2, WRITE, intRegs),
    /* 10 */ new ALU_AdderOperateDecoder("alu-ops"),
    /* 11 */ new ALU_LogicalOperateDecoder("logical-ops"),
    /* 12 */ new ALU_BitwiseOperateDecoder("bitwise-ops"),
    /* 13 */ new ALU_MultiplyOperateDecoder("multiply-ops"),
    /* 14 */ new UnknownDecoder   ("14"        ),
    /* 15 */ new UnknownDecoder   ("15"        ),
    /* 16 */ new IEEE_FPUOperateDecoder("ieee_fpu-operate"),
    /* 17 */ new FPUOperateDecoder("fpu-operate"),
    /* 18 */ new MiscMemoryDecoder("misc-memory"),
    /* 19 */ new UnknownDecoder   ("19"        ),
    /* 1A */ new SubrDecoder("jmp-stuff"),
    /* 1B */ new UnknownDecoder   ("1B"        ),
    /* 1C */ new UnknownDecoder   ("1C"        ),
    /* 1D */ new UnknownDecoder   ("1D"        ),
    /* 1E */ new UnknownDecoder   ("1E"        ),
    /* 1F */ new UnknownDecoder   ("1F"        ),
    /* 20 */ new UnknownDecoder   ("20"        ),
    /* 21 */ new UnknownDecoder   ("21"        ),
    /* 22 */ new MemoryDecoder    ("lds",  1, READ,  fpRegs),
    /* 23 */ new MemoryDecoder    ("ldt",  2, READ,  fpRegs),
    /* 24 */ new UnknownDecoder   ("24"        ),
    /* 25 */ new UnknownDecoder   ("25"        ),
    /* 26 */ new MemoryDecoder    ("sts",   1, WRITE,  fpRegs),
    /* 27 */ new MemoryDecoder    ("stt",   2, WRITE,  fpRegs),
    /* 28 */ new MemoryDecoder    ("ldl",   1, READ,  intRegs),
    /* 29 */ new MemoryDecoder    ("ldq",   2, READ,  intRegs),
    /* 2A */ new UnknownDecoder   ("2A"        ),
    /* 2B */ new UnknownDecoder   ("2B"        ),
    /* 2C */ new MemoryDecoder    ("stl", 1, WRITE, intRegs),
    /* 2D */ new MemoryDecoder    ("stq", 2, WRITE, intRegs),
    /* 2E */ new UnknownDecoder   ("2E"        ),
    /* 2F */ new UnknownDecoder   ("2F"        ),
    /* 30 */ new UnconditionalBranchDecoder("br"),
    /* 31 */ new FPBranchDecoder("fbeq"),
    /* 32 */ new FPBranchDecoder("fblt"),
    /* 33 */ new FPBranchDecoder("fble"),
    /* 34 */ new UnknownDecoder   ("34"        ),
    /* 35 */ new FPBranchDecoder("fbne"), 
    /* 36 */ new FPBranchDecoder("fbge"), 
    /* 37 */ new FPBranchDecoder("fbgt"),
    /* 38 */ new UnknownDecoder   ("38"        ),
    /* 39 */ new IntBranchDecoder("beq" ),
    /* 3A */ new IntBranchDecoder("blt" ),
    /* 3B */ new IntBranchDecoder("ble" ), 
    /* 3C */ new UnknownDecoder   ("3C"        ),
    /* 3D */ new IntBranchDecoder("bne" ),
    /* 3E */ new IntBranchDecoder("bge" ),
    /* 3F */ new IntBranchDecoder("bgt" )
  };




    /**
     * Entry point. Every int, including a negative word, maps to an index from 0 to 63, so the
     * table lookup cannot go out of range.
     */
    public static Instruction AlphaDisassemble(int opcode) {
        // For 0xE4200002 the arithmetic shift gives a negative value, and the mask turns it into
        // 0x39, the beq slot. That decoder reads register A as 1 and a displacement field of 2,
        // giving a target of getPC() plus 12.
        int instrType = (opcode >> 26) & 0x3f;

        return instrArray[instrType].disassemble(opcode);
    }
}
