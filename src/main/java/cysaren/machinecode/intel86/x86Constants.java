/*
 * Shared constants for x86 code generation: the integer and FPU register objects, the branch
 * condition table, and byte offsets into runtime structures. Every implementer, such as
 * Intel86Frame and Intel86Branch, sees the same static instances, so state set on a register
 * object, like its allocated flag, is visible to all users.
 */
package cysaren.machinecode.intel86;

import cysaren.machinecode.Register;

/**
 *  Constants Used for 86 Platform
 */
public interface x86Constants {
  /**
   * Register codes follow the standard x86 encoding, eax 0 through edi 7; integer registers use
   * allocSize 1 and the FPU registers below use 2.
   */
  public final static Register EAX = new Register("eax", 0, 1); 
  public final static Register ECX = new Register("ecx", 1, 1);
  public final static Register EDX = new Register("edx", 2, 1);
  public final static Register EBX = new Register("ebx", 3, 1);
  public final static Register ESP = new Register("esp", 4, 1);
  public final static Register EBP = new Register("ebp", 5, 1);
  public final static Register ESI = new Register("esi", 6, 1);
  public final static Register EDI = new Register("edi", 7, 1);

  /**
   * ACC is an alias for the same EAX object, not a separate register.
   */
  public final static Register ACC = EAX;
  
  public final static Intel86FPRegister FP0 = new Intel86FPRegister("FP0", 0, 2); 
  public final static Intel86FPRegister FP1 = new Intel86FPRegister("FP1", 1, 2);
  public final static Intel86FPRegister FP2 = new Intel86FPRegister("FP2", 2, 2);
  public final static Intel86FPRegister FP3 = new Intel86FPRegister("FP3", 3, 2);
  public final static Intel86FPRegister FP4 = new Intel86FPRegister("FP4", 4, 2);
  /**
   * FP0 through FP5 are Intel86FPRegister objects, whose constructor clears unhandRef;
   * Intel86Frame hands out only FP0 to FP4 as locals.
   */
  public final static Intel86FPRegister FP5 = new Intel86FPRegister("FP5", 5, 2);
  
  // ASM instructions and encoding for jumps
  public static final Intel86Branch GTU = new Intel86Branch(0x77, 0x47, false, true);                                // JA  rel8
  /**
   * Each entry passes the short-jump opcode, the conditional-move opcode, branchesOnOne and
   * isOrdered; among the compare conditions only EQ and NE pass false for isOrdered.
   */
  public static final Intel86Branch GEU = new Intel86Branch(0x73, 0x43, false, true);                                // JAE rel8
  public static final Intel86Branch LTU = new Intel86Branch(0x72, 0x42, true, true);                               // JB  rel8
  public static final Intel86Branch LEU = new Intel86Branch(0x76, 0x46, true, true);                               // JBE rel8

  public static final Intel86Branch EQ = new Intel86Branch(0x74, 0x44, true, false);                                 // JE  rel8
  public static final Intel86Branch NE = new Intel86Branch(0x75, 0x45, false, false);                                // JNE  rel8

  public static final Intel86Branch GE = new Intel86Branch(0x7d, 0x4d, true, true);                                 // JGE  rel8
  public static final Intel86Branch LE = new Intel86Branch(0x7e, 0x4e, true, true);                                 // JLE  rel8
  public static final Intel86Branch GT = new Intel86Branch(0x7f, 0x4f, false, true);                                 // JG   rel8
  public static final Intel86Branch LT = new Intel86Branch(0x7c, 0x4c, false, true);                                 // JL   rel8

  /**
   * NC and CS reuse the opcodes of GEU and LTU but are separate objects, so identity checks such
   * as those in getComplement tell them apart.
   */
  public static final Intel86Branch NC = new Intel86Branch(0x73, 0x43, false, true);                                 // JNC rel8
  public static final Intel86Branch CS = new Intel86Branch(0x72, 0x42, false, true);                                 // JC  rel8

  /**
   * SUBR and ALWAYS pass 0 as the conditional-move opcode and have no complement.
   */
  public static final Intel86Branch SUBR = new Intel86Branch(0xe8, 0, true, false);                                  // CALL rel32
  public static final Intel86Branch ALWAYS = new Intel86Branch(0xeb, 0, true, false);                                // JMP  rel8
  
  
  // ExecEnv offsets
  public final static int execenv_currentFrame_offset = 4;        // EE->currentFrame
  public final static int execenv_exceptionKind = 12;
  public final static int execenv_exception = 16;   // the current exception
  // JavaFrame offsets
  public final static int javaframe_constantpool_offset     =  0;
  /**
   * JavaFrame fields lie four bytes apart, from the constant pool at 0 up to ostack at 40.
   */
  public final static int javaframe_returnpc_offset         =  4;
  public final static int javaframe_optop_offset            =  8;
  public final static int javaframe_vars_offset             = 12;
  public final static int javaframe_prev_offset             = 16;
  public final static int javaframe_javastack_offset        = 20;
  public final static int javaframe_lastpc_offset           = 24;
  public final static int javaframe_method_offset           = 28;
  public final static int javaframe_monitor_offset          = 32;
  public final static int javaframe_mon_starttime_offset    = 36;
  public final static int javaframe_ostack_offset           = 40;
  public final static int javaframe_sizeof                  = 40;
  // MethodBlock offsets
  public final static int methodblock_class_offset          =  0;
  public final static int methodblock_code_offset           = 24;
  // Class offsets
  public final static int class_constantpool_offset         = 32;
  public final static int class_superclass                  = 16;
  // JavaStack offsets
  public final static int javastack_endData_offset          = 12;
  // Handle offsets
  public final static int handle_obj_offset                 = 0;
  public final static int handle_methods_offset             = 4;
  /**
   * These three method-block fields sit four bytes apart, at 68, 72 and 76.
   */
  public final static int methodblock_CompiledCode          = 68;
  public final static int methodblock_CompiledCodeInfo      = 72;
  public final static int methodblock_CompiledCodeFlags     = 76;
  
  public final static int methodInfo_elapsed                = 0;
  public final static int methodInfo_count                  = 28;
}
