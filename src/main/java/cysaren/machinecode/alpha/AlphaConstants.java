package cysaren.machinecode.alpha;

import cysaren.machinecode.ConstantRegister;
import cysaren.machinecode.Register;

/**
 * Each register constant is one shared instance for the whole program. setAllocated on one, as
 * AlphaFrame does, changes it for every frame that refers to it. Register codes 0 to 31 match the
 * register number, and the third argument is the allocation size.
 */
public interface AlphaConstants {

/* General purpose registers                                         */
/*                                                                   */
public final static Register v0   = new Register("v0",  0, 2);       /* function value register. Used as the accumulator */
/* Temporary regs, used for values that do not survive a procedure 
   call                                                             */
public final static Register t0   = new Register("t0",  1, 2);
public final static Register t1   = new Register("t1",  2, 2);
public final static Register t2   = new Register("t2",  3, 2);
public final static Register t3   = new Register("t3",  4, 2);
public final static Register t4   = new Register("t4",  5, 2);
public final static Register t5   = new Register("t5",  6, 2);
public final static Register t6   = new Register("t6",  7, 2);
public final static Register t7   = new Register("t7",  8, 2);

/* Saved registers                                                   */
public final static Register s0   = new Register("s0",  9, 2);
/**
 * s0 to s5 are the pool AlphaFrame gives to int, long and reference locals, in that order.
 */
public final static Register s1   = new Register("s1", 10, 2);
public final static Register s2   = new Register("s2", 11, 2);
public final static Register s3   = new Register("s3", 12, 2);
public final static Register s4   = new Register("s4", 13, 2);    /* Asm scratch reg */
public final static Register s5   = new Register("s5", 14, 2);    /* The AlphaEE pointer */
public final static Register fp   = new Register("fp", 15, 2);    /* Frame pointer -- 
                                                                     Reserved Reg -- Should be used by grammar to signal 
                                                                     that frame ptr made.*/

/* Arg Regs                                                        */
public final static Register a0   = new Register("a0", 16, 2);
public final static Register a1   = new Register("a1", 17, 2);
public final static Register a2   = new Register("a2", 18, 2);
public final static Register a3   = new Register("a3", 19, 2);
public final static Register a4   = new Register("a4", 20, 2);
public final static Register a5   = new Register("a5", 21, 2);

/* Temporary regs, used for values that do not survive a procedure 
   call                                                             */
public final static Register t8   = new Register("t8", 22, 2);
public final static Register t9   = new Register("t9", 23, 2);
public final static Register t10  = new Register("t10", 24, 2);
public final static Register t11  = new Register("t11", 25, 2);
public final static Register ra   = new Register("ra", 26, 2);    /* Return Address -- Must be saved by callee if it
                                                                     needs to stays around. 
                                                                     Called routine uses JSR to return.*/
public final static Register pv   = new Register("pv", 27, 2);    /* Dynamic Static Link  -- Reserved */
public final static Register at   = new Register("at", 28, 2);    /* Assembler Temp -- Reserved Reserved
                                                                     for Asm Macros */
public final static Register gp   = new Register("gp", 29, 2);    /* Global Pointer/Static Link -- Reserved */
/**
 * AlphaFrame's stack entries are displacements from sp.
 */
public final static Register sp   = new Register("sp", 30, 2);    /* Stack Pointer -- Reserved */
/**
 * Code 31 is a ConstantRegister, not a plain Register. AlphaMachine returns it for a long
 * immediate of 0.
 */
public final static Register zero =     new ConstantRegister("zero", 31, 2);          /* zero */

/**
 * These are aliases, not new registers: jVarsBase is the same object as t10, jStackBase as t11,
 * and ACC as v0, so allocating or reserving one affects the other. AlphaFrame addresses parameters
 * as displacements from jVarsBase.
 */
public final static Register jVarsBase = t10;
public final static Register jStackBase = t11;
public final static Register ACC = v0;

/**
 * Each pair is complementary. The branch masks split a word into its top 11 and low 21 bits, and
 * the memory masks into top 16 and low 16. Changing one of a pair without the other leaves bits
 * covered twice or not at all.
 */
public final static int branchMaskOffDisplacement  = 0xffe00000;
public final static int branchMaskOffOpcode        = 0x001fffff;
public final static int memoryMaskOffDisplacement  = 0xffff0000;
public final static int memoryMaskOffOpcode        = 0x0000ffff;

/* -------------- The Alpha ISA Specification ; Opcodes ------------ */
/* Op Codes and Functions however are not realistically defined 
   anywhere. Not even in Compaq documentation */
/* Memory Formats (SubClasses) */
public final static int LDA          = 0x8;
public final static int LDAH         = 0x9;
public final static int LDQ_U        = 0xb;
public final static int STQ_U        = 0xf;

/**
 * Among the primary opcodes in this file, only JMP and RET share a value. A decoder cannot tell
 * them apart by opcode alone, and one switch cannot use both as case labels.
 */
public final static int JMP          = 0x1a;

  /* Jmp sub class -- can convert to enumerated type */
public final static int RET          = 0x1a;              /* jmp with hint a return
                                                                        --Saves return address in 1st arg (high-order 5-bits of
                                                                        the disp). The subroutine returns to the addres loaded
                                                                        in second arg -- conventionally ra reg, 0x1a -- known to
                                                                        compiler and has a push/pop like optimization -- see JUD
                                                                        Y3-3
                                                                      */

public final static int LDS          = 0x22;          /* Load SFP (32-bit)    */
public final static int LDT          = 0x23;          /* Load TFP (64-bit)    */
public final static int STS          = 0x26;
public final static int STT          = 0x27;
public final static int LDL          = 0x28;
public final static int LDQ          = 0x29;
public final static int STL          = 0x2c;
public final static int STQ          = 0x2d;

/* Branch Formats (SubClasses) */
public final static int ALWAYS       = 0x30;    // ALWAYS is a pseudo op

/**
 * ALWAYS, above, is 0x30, which matches none of the branch opcodes 0x31 to 0x3f listed here, so it
 * can be told apart from them.
 */
public final static int FBEQ         = 0x31;
public final static int FBLT         = 0x32;
public final static int FBLE         = 0x33;

public final static int BSR          = 0x34;          /* (we have by convention of using the 5-bits to save RET inst, 
                                                                        because its expected operator) -- Jump to procedure ala
                                                                        RISC. See Pg 3-2 JUD */

public final static int FBNE         = 0x35;
public final static int FBGE         = 0x36;
public final static int FBGT         = 0x37;
public final static int BLBC         = 0x38;
public final static int BEQ          = 0x39;
public final static int BLT          = 0x3a;
public final static int BLE          = 0x3b;
public final static int BNE          = 0x3d;
public final static int BGE          = 0x3e;
public final static int BGT          = 0x3f;

/* Seems that Operate Formats may have different Sub-+Classes? */

/* Operate Formats (SubClasses) */

public final static int ALU_MULTIPLY  = 0x13;
/**
 * A function code only means something together with its group opcode (ALU_MULTIPLY, ALU_ADDER,
 * ALU_LOGICAL, ALU_BITWISE, FPU_OPERATE, FPU_IEEE_OPERATE, MEMORY_MISC). The same value recurs
 * across groups: 0x0 is MULL, ADDL, AND and TRAPB. In this group the V forms are the plain code
 * plus 0x40 (MULL 0x0 to MULLV 0x40, MULQ 0x20 to MULQV 0x60).
 */
public final static int MULL          = 0x0;
public final static int MULQ          = 0x20;
public final static int UMULH         = 0x30;
public final static int MULLV         = 0x40;
public final static int MULQV         = 0x60;

public final static int ALU_ADDER     = 0x10;
/**
 * Each quadword form is its longword code plus 0x20: ADDL 0x0 and ADDQ 0x20, S4ADDL 0x2 and S4ADDQ
 * 0x22, SUBL 0x09 and SUBQ 0x29, S8SUBL 0x1b and S8SUBQ 0x3b.
 */
public final static int ADDL          = 0x0;
public final static int S4ADDL        = 0x2;          /* Add Longword Scaled x4 */
public final static int S4ADDQ        = 0x22;
public final static int S4SUBL        = 0xb; 
public final static int S4SUBQ        = 0x2b; 
public final static int S8ADDL        = 0x12;         /* Add Longsword Scaled x8 */
public final static int S8ADDQ        = 0x32;
public final static int S8SUBL        = 0x1b; 
public final static int S8SUBQ        = 0x3b; 

public final static int ADDQ          = 0x20;

public final static int SUBL          = 0x09; 
public final static int SUBQ          = 0x29; 
public final static int CMPULT        = 0x1d;
public final static int CMPULE        = 0x3d;
public final static int CMPBGE        = 0xf;

/**
 * Function codes also coincide with primary opcodes; CMPEQ and STQ are both 0x2d. The two sets of
 * names must not be mixed.
 */
public final static int CMPEQ         = 0x2d;         /* JVM : Issue for Asm Generating*/
public final static int CMPLT         = 0x4d;
public final static int CMPLE         = 0x6d;
public final static int JSR           = 0x1;

public final static int ALU_LOGICAL  = 0x11;
public final static int AND          = 0x0;
public final static int BIC          = 0x8;          /* Bit clear */
/**
 * Each CMOV condition and its inverse differ by 2: LBS 0x14 and LBC 0x16, EQ 0x24 and NE 0x26, LT
 * 0x44 and GE 0x46, LE 0x64 and GT 0x66.
 */
public final static int CMOVLBS      = 0x14;
public final static int CMOVLBC      = 0x16;
public final static int BIS          = 0x20;         /* Or */
public final static int CMOVEQ       = 0x24;
public final static int CMOVNE       = 0x26;
public final static int XOR          = 0x40;
public final static int CMOVLT       = 0x44;
public final static int CMOVGE       = 0x46;
public final static int CMOVLE       = 0x64;
public final static int CMOVGT       = 0x66;

public final static int ALU_BITWISE   = 0x12;

/* Extract Byte Flags */
public final static int MSKBL         = 0x2;
/**
 * The byte and word forms of MSK, EXT and INS differ by 0x10: MSKBL 0x2 and MSKWL 0x12, EXTBL 0x6
 * and EXTWL 0x16, INSBL 0xb and INSWL 0x1b.
 */
public final static int EXTBL         = 0x6;
public final static int INSBL         = 0xb;
public final static int MSKWL         = 0x12;          /* Mask Word of Low half natural*/
public final static int EXTWL         = 0x16;  /* Extract */
public final static int INSWL         = 0x1b;

public final static int ZAP           = 0x30; /* Zero the Bytes -- pg. 3-18 */
public final static int ZAPNOT        = 0x31;

/* Shift insts */
public final static int SLL           = 0x39;         /* Shift Left Logical */
public final static int SRA           = 0x3c;
public final static int SRL           = 0x34;

/* Code-block flags for TRAPB & FETCH (sent with Memory	instruction */
public final static int MEMORY_MISC   = 0x18;

/* Suppose to allow cache bypass on certain loads -- Consult JUD 4-8 */

/* 
   TRAPB             - no arguments */
public final static int TRAPB         = 0x0;

/* (MB, FETCH, FETCH_M, BNP_IO  have no affect for single threaded. */

/* Special Processor Regs */
/* Could be considered "standard" registers  -- 
   Core Userspace registers -- and therefore could be part of ABI 
   and Register Representation. */
public final static int RPCC          = 0xc000;    /* Only Legal Field is PAL_RD_PS */

/******** FPU Functions ********/

/* FPU OPERATE */

public final static int FPU_OPERATE   = 0x17;
public final static int FPU_CVTLQ     = 0x10;
public final static int FPU_CPYS      = 0x20;
public final static int FPU_CVTQL     = 0x30;
/**
 * FPU_CVTQL_SV is FPU_CVTQL (0x30) plus 0x500, the same step the _SU qualifiers below use.
 */
public final static int FPU_CVTQL_SV  = 0x530;

public final static int FPU_CPYSN     = 0x21;

public final static int FPU_IEEE_OPERATE = 0x16;

/* Function Qualifiers */
/* Alpha spec error? */
public final static int FPU_ADDS_NONE        = 0x080;
/**
 * The qualifier steps up from each _NONE code are: _U adds 0x100, _SU adds 0x500, and _SUI adds
 * 0x700. For ADDS, 0x080 becomes 0x180, 0x580 and 0x780. SUBS, MULS, DIVS, the T forms and the
 * CMPT pairs follow the same steps.
 */
public final static int FPU_ADDS_U           = 0x180;
public final static int FPU_ADDS_SU          = 0x580;
public final static int FPU_ADDS_SUI         = 0x780;

public final static int FPU_SUBS_NONE        = 0x081;
public final static int FPU_SUBS_U           = 0x181;
public final static int FPU_SUBS_SU          = 0x581;
public final static int FPU_SUBS_SUI         = 0x781;

public final static int FPU_MULS_NONE        = 0x082;
public final static int FPU_MULS_U           = 0x182;
public final static int FPU_MULS_SU          = 0x582;
public final static int FPU_MULS_SUI         = 0x782;

public final static int FPU_DIVS_NONE        = 0x083;
public final static int FPU_DIVS_U           = 0x183;
public final static int FPU_DIVS_SU          = 0x583;
public final static int FPU_DIVS_SUI         = 0x783;

/* 
   C_SUI - IEEE 
   C_SU  - Unsupported IEEE 

   Untrapping is worng for most people.
*/
/* sub qualifier */
public final static int FPU_ADDT_NONE        = 0x00a0;
/**
 * Each T form is its S form plus 0x20: ADDS_NONE 0x080 and ADDT_NONE 0x0a0; likewise SUB, MUL and
 * DIV.
 */
public final static int FPU_ADDT_U           = 0x01a0;
public final static int FPU_ADDT_SU          = 0x05a0;
public final static int FPU_ADDT_SUI         = 0x07a0;

public final static int FPU_SUBT_NONE        = 0x00a1;
public final static int FPU_SUBT_U           = 0x01a1;
public final static int FPU_SUBT_SU          = 0x05a1;
public final static int FPU_SUBT_SUI         = 0x07a1;

public final static int FPU_MULT_NONE        = 0x00a2;
public final static int FPU_MULT_U           = 0x01a2;
public final static int FPU_MULT_SU          = 0x05a2;
/**
 * Chopped forms sit 0x80 below their normally rounded form: MULT_SU 0x5a2 becomes SUC 0x522, and
 * MULT_SUI 0x7a2 becomes SUIC 0x722. The minus-infinity form SUM is 0x40 below, at 0x562.
 */
public final static int FPU_MULT_SUC         = 0x0522;             /* MULT_SUC -- Inexact Rounded towards ZERO. */
public final static int FPU_MULT_SUM         = 0x0562;             /* MULT_SUM -- Inexact Rounded towards -Inf */
public final static int FPU_MULT_SUI         = 0x07a2;             /* C_SUI routines for MULT. 
                                                                      JUD pg 4-23 */
public final static int FPU_MULT_SUIC        = 0x0722;      /* Same as above Chopped */

public final static int FPU_DIVT_NONE        = 0x00a3;
public final static int FPU_DIVT_U           = 0x01a3;
public final static int FPU_DIVT_SU          = 0x05a3;
public final static int FPU_DIVT_SUI         = 0x07a3;

public final static int FPU_CMPTUN_NONE      = 0x00a4;
public final static int FPU_CMPTUN_SU        = 0x05a4;

public final static int FPU_CMPTEQ_NONE      = 0x00a5;
public final static int FPU_CMPTEQ_SU        = 0x05a5;

public final static int FPU_CMPTLT_NONE      = 0x00a6;
public final static int FPU_CMPTLT_SU        = 0x05a6;

public final static int FPU_CMPTLE_NONE      = 0x00a7;
public final static int FPU_CMPTLE_SU        = 0x05a7;

public final static int FPU_CVTTS_NONE       = 0x00ac;
public final static int FPU_CVTTS_U          = 0x01ac;
/**
 * Chopped is 0x80 below FPU_CVTTS_NONE (0x0ac).
 */
public final static int FPU_CVTTS_CHOP       = 0x002c;     /* CVTTS_Chopped */

public final static int FPU_CVTQS_NONE       = 0x00bc;
public final static int FPU_CVTQT_NONE       = 0x00be;

public final static int FPU_CVTTQ_NONE       = 0x00af;
/**
 * Chopped is 0x80 below FPU_CVTTQ_NONE (0x0af).
 */
public final static int FPU_CVTTQ_CHOP       = 0x002f;

public final static int FPU_CVTTQ_SVC        = 0x052f; /* CVTTQ_SVCHOPPED */

public final static int FPU_CVTTQ_SVI        = 0x07af;              /* CVTTQ SV I inexact check result */
/**
 * Starting from FPU_CVTTQ_SVI 0x7af, minus-infinity rounding subtracts 0x40 (0x76f), chopping
 * subtracts 0x80 (0x72f) and plus-infinity adds 0x40 (0x7ef). Keep these in step if a qualifier
 * value changes.
 */
public final static int FPU_CVTTQ_SVIM       = 0x076f;              /* Rounded minus inf */
public final static int FPU_CVTTQ_SVIC       = 0x072f;              /*       Rnded to zero */
public final static int FPU_CVTTQ_SVID       = 0x07ef;              /*  Rnd to plus inf. */

public final static int FPU_CVTTS_SU         = 0x05ac;              /* CVTTS_SU */
public final static int FPU_CVTTS_SUI        = 0x07ac;        /* CVTTS_SUI */

/* 
   Basically CPYS with both F31 and a FP reg as source regs and 
   destination equal to an fp reg, acts as a fp reg move.
*/

/* Floating Point Regs */
public final static AlphaFPRegister fp0  = new AlphaFPRegister("fp0", 0, 2);
/**
 * fp0 to fp30 are AlphaFPRegister, and code 31 is the constant fpzero. AlphaFrame only gives out
 * fp2 to fp9.
 */
public final static AlphaFPRegister fp1  = new AlphaFPRegister("fp1", 1, 2);
public final static AlphaFPRegister fp2  = new AlphaFPRegister("fp2", 2, 2);
public final static AlphaFPRegister fp3  = new AlphaFPRegister("fp3", 3, 2);
public final static AlphaFPRegister fp4  = new AlphaFPRegister("fp4", 4, 2);
public final static AlphaFPRegister fp5  = new AlphaFPRegister("fp5", 5, 2);
public final static AlphaFPRegister fp6  = new AlphaFPRegister("fp6", 6, 2);
public final static AlphaFPRegister fp7  = new AlphaFPRegister("fp7", 7, 2);
public final static AlphaFPRegister fp8  = new AlphaFPRegister("fp8", 8, 2);
public final static AlphaFPRegister fp9  = new AlphaFPRegister("fp9", 9, 2);
public final static AlphaFPRegister fp10 = new AlphaFPRegister("fp10", 10, 2);
public final static AlphaFPRegister fp11 = new AlphaFPRegister("fp11", 11, 2);
public final static AlphaFPRegister fp12 = new AlphaFPRegister("fp12", 12, 2);
public final static AlphaFPRegister fp13 = new AlphaFPRegister("fp13", 13, 2);
public final static AlphaFPRegister fp14 = new AlphaFPRegister("fp14", 14, 2);
public final static AlphaFPRegister fp15 = new AlphaFPRegister("fp15", 15, 2);
public final static AlphaFPRegister fp16 = new AlphaFPRegister("fp16", 16, 2);
public final static AlphaFPRegister fp17 = new AlphaFPRegister("fp17", 17, 2);
public final static AlphaFPRegister fp18 = new AlphaFPRegister("fp18", 18, 2);
public final static AlphaFPRegister fp19 = new AlphaFPRegister("fp19", 19, 2);
public final static AlphaFPRegister fp20 = new AlphaFPRegister("fp20", 20, 2);
public final static AlphaFPRegister fp21 = new AlphaFPRegister("fp21", 21, 2);
public final static AlphaFPRegister fp22 = new AlphaFPRegister("fp22", 22, 2);
public final static AlphaFPRegister fp23 = new AlphaFPRegister("fp23", 23, 2);
public final static AlphaFPRegister fp24 = new AlphaFPRegister("fp24", 24, 2);
public final static AlphaFPRegister fp25 = new AlphaFPRegister("fp25", 25, 2);
public final static AlphaFPRegister fp26 = new AlphaFPRegister("fp26", 26, 2);
public final static AlphaFPRegister fp27 = new AlphaFPRegister("fp27", 27, 2);
public final static AlphaFPRegister fp28 = new AlphaFPRegister("fp28", 28, 2);
public final static AlphaFPRegister fp29 = new AlphaFPRegister("fp29", 29, 2);
public final static AlphaFPRegister fp30 = new AlphaFPRegister("fp30", 30, 2);
public final static ConstantAlphaFPRegister fpzero = new ConstantAlphaFPRegister("fpzero", 31, 2); /* zero */

/* In general these are useful if they were only decided on by
   the compiler. -- Copied out of 3rd ed. of JUD, pg. 3-58 */

/* Structure offsets of interest */

/* EE structure offsets */
public final static int	execenv_currentFrame = 8;
/**
 * These are byte displacements into runtime structures, all multiples of 8, and each fits the
 * 16-bit field kept by memoryMaskOffOpcode. Nothing here checks them against the real layout.
 */
public final static int	execenv_exceptionKind = 24;
public final static int execenv_exception = 32;

/**
 * This is eleven consecutive 8-byte fields from 0 to 80. Inserting one means shifting every later
 * offset.
 */
public final static int	javaframe_constantpool = 0;
public final static int	javaframe_returnpc	= 8;
public final static int	javaframe_optop		= 16;
public final static int	javaframe_vars		= 24;
public final static int	javaframe_prev		= 32;
public final static int	javaframe_javastack	= 40;
public final static int	javaframe_lastpc	= 48;
public final static int javaframe_method       = 56;
public final static int javaframe_monitor      = 64;
public final static int javaframe_mon_starttime  = 72;
public final static int javaframe_ostack       = 80;

/* Misc */
public final static int handle_obj 			= 0;
public final static int handle_methods			= 8;
public final static int methodtable_classdescriptor	= 0;
public final static int methodtable_methods		= 8;

public final static int	javastack_endData	= 24;

public final static int	class_constantpool	= 64;
public final static int class_superclass= 32;
public final static int methodblock_class= 0;

public final static int	methodblock_code		= 48;
public final static int	methodblock_CompiledCode	= 128;
public final static int	methodblock_CompiledCodeFlags	= 144;
public final static int methodInfo_elapsed = 0;
public final static int methodInfo_count = 48;

/* 
   Structure Format.
   --  Order Integer before floating point.

*/

}
