/*
 * Emits IA-32 machine code for one compiled Java method into the inherited byte stream, using
 * fixups and labels for addresses that are known only later. The constructor writes the whole
 * prologue: an EBP frame, saved EDI/EBX, optional cycle and call counters, a Java interpreter
 * frame with a fast in-line path and an out-of-line slow path, and an optional monitor lock. The
 * method body is then emitted through the gen_* methods, each of which appends opcode, ModRM/SIB,
 * displacement and immediate bytes through a few shared encoding helpers. gen_retFrame writes the
 * epilogue and then the out-of-line exception and slow-invoke blocks, binding the labels the
 * constructor allocated; close emits a default epilogue only if gen_retFrame never ran. The
 * labels, savedFPU, frameLocal and the counter slots are the state that ties the prologue to the
 * epilogue.
 */
package cysaren.machinecode.intel86;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Frame;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.Counters;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeConsts;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.JavaType;

public class Arch86CodeStream extends CodeStream implements x86Constants, CodeConsts, Counters
	{

	/**
	 * These are the ModRM mod field values, which modrm shifts into bits 7-6; mod 3 names a
	 * register operand directly, and the other three select memory forms.
	 */
	private final static  int INDIRECT_DISP0        = 0; 	//  [r]            
	private final static  int  INDIRECT_DISP8       = 1; 	//  [r + disp8]           
	private final static  int INDIRECT_DISP32        = 2;  	// [r + disp32]           
	private final static  int DIRECT                 = 3; 	// r              


	/**
	 * Non-null only when props.throwsExceptions; gen_throw jumps here, and gen_retFrame binds it
	 * after the normal ret.
	 */
	private CodeLabel  setExceptionAndExit;
	/**
	 * The exit for paths whose exception is already recorded; it sits just past the recording call
	 * in the exception block.
	 */
	public  CodeLabel  exitThrown;

	/**
	 * Supplies the stack slots, the frame size and the cstack* locations used by the prologue and
	 * epilogue.
	 */
	Intel86Frame			  	frame;
	/**
	 * Set by gen_retFrame; close checks it so that an epilogue is always present.
	 */
	private boolean				returnEmitted;
	/**
	 * The shared tail where normal and exceptional returns meet. It is allocated only for non-leaf
	 * methods, or for leaves when shrinkWrapJavaFrame is set.
	 */
	private CodeLabel			exitMethod;
	/**
	 * slowInvoke and methodBody exist only for non-leaf methods, because only createJavaStackFrame
	 * branches to or binds them.
	 */
	private CodeLabel			slowInvoke;
	private CodeLabel			methodBody;
	private boolean	   			pureLeaf;
	/**
	 * True only for leaf methods that throw; such methods build no Java frame but still need
	 * exitMethod for the exception path.
	 */
	public  boolean     		shrinkWrapJavaFrame;
	public 	MethodProperties 	props;
	/**
	 * Non-null only when call counting was requested; both gen_startCycleCounter and
	 * gen_stopCycleCounter treat null as "emit nothing".
	 */
	public  RegisterOffset      methodTimeLocation;
	/**
	 * Holds one two-word slot per FPU register in use, indexed by register code; it is null when
	 * the frame reports no FPU registers.
	 */
	public  RegisterOffset[]    savedFPU;
	/**
	 * Set only by createJavaStackFrame, so it stays null for leaf methods; the epilogue reloads
	 * EBX from it.
	 */
	private RegisterOffset      frameLocal;
	/**
	 * The cycle-counter slots are allocated by initializeCycleCounter; a non-null
	 * counterIndexLocation is what isCountingCycles tests.
	 */
	private RegisterOffset 	    counterIndexLocation;
	private RegisterOffset		timeStampLocation;

	/**
	 * Emits the prologue in a fixed order. All allocateStackEntry calls must happen before
	 * getFrameSize is read for the SUB, and labels must exist before createJavaStackFrame refers
	 * to them.
	 */
	public  Arch86CodeStream (Frame newFrame, ProcessorInfo target, boolean isSynchronized, 
							   boolean countCycles, boolean countMethods) throws CodeGenerationException
		{
		super (true, target);
		
		frame = (Intel86Frame) newFrame;
		this.isSynchronized = isSynchronized;

		// Each saved FPU slot is two words so it can hold a double written by FSTP.
		int fpuRegCount = frame.getFPURegCount();
		if (fpuRegCount > 0)
			{
			System.out.println("Allocating FP registers: " + fpuRegCount);
			savedFPU = new RegisterOffset[fpuRegCount];
			for (int i = 0; i < fpuRegCount; ++i)
				savedFPU[i] = frame.allocateStackEntry(2);
			}

		if (countMethods)
			methodTimeLocation = frame.allocateStackEntry(2);

		// This is a standard EBP frame. gen_retFrame tears it down with LEAVE, which restores ESP
		// from EBP no matter how much was reserved below.
		gen_push(EBP);
		gen_mov(EBP, ESP);
		// The cycle-counter slots are allocated here, after the EBP setup but still before the
		// frame size is read.
		if (countCycles)
			initializeCycleCounter();

		int locals = frame.getFrameSize();
		// A zero-sized frame skips the SUB entirely; otherwise gen_sub picks the shortest
		// immediate form.
		if (locals != 0)
			gen_sub(ESP, frame.getFrameSize(), false);
		
		props = frame.getMethodProperties();
		pureLeaf = props.isLeafNode;

		shrinkWrapJavaFrame = props.throwsExceptions && pureLeaf;

		// Emits nothing unless countCycles was set; leaf and non-leaf prologues record different
		// counter indexes.
		gen_startCycleCounter(pureLeaf ? 1 : 2);

		// Non-leaf methods always save EDI and EBX, because createJavaStackFrame writes both
		// registers. gen_retFrame pops EBX, then EDI, under the same tests, so the two conditions
		// must stay matched.
		if (!pureLeaf || EDI.isAllocated())
			gen_push(EDI);
		if (!pureLeaf || EBX.isAllocated())
			gen_push(EBX);
		
		for (int i = 0; i < fpuRegCount; ++i)
			{
			// Push a zero onto the FPU stack for each saved FP register
			gen_fldd(0.0);
			}

		if (countMethods)
			{
			// Count the call and start timing the method
			gen_mov(ACC, frame.cstackMethod);
			// ACC serves as scratch: it follows a pointer stored in the method block and
			// increments a 32-bit word it points into. methodTimeLocation is then stamped for
			// gen_stopCycleCounter.
			gen_mov(ACC, new RegisterOffset(76, ACC, 1));
			gen_inc1(new RegisterOffset(28, ACC, 1));
			gen_startCycleCounter(0, null, methodTimeLocation);
			}
		
		// A leaf that cannot throw needs no exitMethod, because nothing in gen_retFrame jumps to
		// it in that case.
		if (pureLeaf)
			{
 			if (shrinkWrapJavaFrame)	
 				exitMethod = allocateLabel("exitMethod", true);
 			}
		else
			{
			slowInvoke = allocateLabel("slowInvoke", true);
			methodBody = allocateLabel("methodbody", true);
			exitMethod = allocateLabel("exitMethod", true);
			}

		// This must follow the label allocation above, since createJavaStackFrame branches to
		// slowInvoke and binds methodBody.
		if (!pureLeaf)
			createJavaStackFrame(props.maxStack, props.maxLocals);
		
		// Closes the counting period opened at the prologue start; like the other cycle-counter
		// helpers, it emits nothing when cycles are not counted.
		gen_reportCycleCounter();

		if (isSynchronized)
			{
			// Lock the object
			gen_startCycleCounter(142);
			// The object is the single argument, and the ADD of 4 pops it again after the call.
			gen_push(frame.cstackObject);
			gen_call(175);
			gen_add(ESP, 4, false);
			gen_reportCycleCounter();
			}

		if (props.throwsExceptions)
			{
			// These labels are allocated here but bound only in gen_retFrame, after the normal
			// ret.
			setExceptionAndExit = allocateLabel("setExceptionAndExit", true);
			exitThrown = allocateLabel("exitThrown", true);
			}	
		}

	public  MethodProperties getMethodProperties()
		{
		return props;
		}

	/**
	 * Builds a Java frame in place. If the new frame's end fails the unsigned limit test, it takes
	 * slowInvoke instead. Both paths reach methodBody with EBX pointing at the new frame.
	 */
	private void createJavaStackFrame(int maxstack, int nlocals)
		throws CodeGenerationException
		{
		// ESI keeps the environment until the frame is committed, because the slow path pushes ESI
		// as its first argument.
		gen_mov(ESI, frame.cstackEE);
		gen_mov(ECX, new RegisterOffset (4, ESI, 1));
		
		gen_mov(EDI, new RegisterOffset (8, ECX, 1));

		// New frame pointer for fast case...
		gen_lea(EBX, new RegisterOffset ((nlocals * 4), EDI, 1));

		// New top of frame lies past the 40-byte header, the locals and the operand stack
		int framesize = 40 + (nlocals * 4) + (maxstack * 4);

		// For example, nlocals 3 and maxstack 2 give EBX = EDI + 12 and EAX = EDI + 40 + 12 + 8 =
		// EDI + 60.
		gen_lea(EAX, new RegisterOffset (framesize, EDI, 1));

		// Check to see if new frame can fit on the stack...
		gen_mov(EDX, new RegisterOffset (20, ECX, 1));
		// The comparison is unsigned (GEU), so an end address at or past the limit read through
		// EDX goes to slowInvoke with nothing yet written.
		gen_cmp(EAX, new RegisterOffset (12, EDX, 1));
		gen_branch(GEU, slowInvoke);

		// Make the new frame the current one
		gen_mov ( new RegisterOffset (4, ESI, 1), EBX);

		gen_mov (new RegisterOffset (12, EBX, 1), EDI);

		// Now the fast case...
	
		gen_mov (ESI, frame.cstackMethod);

		// EAX becomes the first address past the 40-byte header, that is, the start of the region
		// after the header.
		gen_lea (EAX, new RegisterOffset (40, EBX, 1));

		// fill out callee frame type struct
		gen_mov (new RegisterOffset (20, EBX, 1), EDX);
		gen_mov (new RegisterOffset (8, EBX, 1), EAX);
	
		// The previous frame pointer is stored in the header, and gen_retFrame reads it back into
		// ECX to make that frame current again.
		gen_mov (new RegisterOffset (16, EBX, 1), ECX);
		
		// With force false, a zero becomes XOR EAX,EAX, which is shorter; the flags it changes are
		// not needed after the branch above.
		gen_mov (EAX, 0, false);

		gen_mov (new RegisterOffset (28, EBX, 1), ESI);
		gen_mov (new RegisterOffset (0, EBX, 1), EAX);
		
		// The slow path rejoins here after loading EBX from the environment, so the code below
		// runs on both paths.
		affixHere(methodBody);

		// record the frame pointer in its local slot
		gen_mov(frame.frameLocal, EBX);

		frameLocal = frame.frameLocal;
		}

	/**
	 * Each FSTP stores ST(0) and pops it. savedFPU[0] therefore gets ST(0), savedFPU[1] the old
	 * ST(1), and so on, and afterwards those values are off the FPU stack.
	 */
	public final void pushFPUState()
		{
		// Save the current contents of the FP registers into the saved areas
		if (savedFPU != null)
			{
			for (int i = 0; i < savedFPU.length; ++i)
					gen_fstp(savedFPU[i]);
			}
		}

	/**
	 * Loading in reverse puts the old ST(0) back on top. With two slots, savedFPU[1] is loaded
	 * first and savedFPU[0] ends up as ST(0).
	 */
	public final void popFPUState()
		{
		// Reload the FP registers from the saved areas
		if (savedFPU != null)
			{
			for (int i = savedFPU.length - 1; i >= 0; --i)
					gen_fld(savedFPU[i]);
			}
		}

												  
	// Generation of instruction fields
			
											// ModRM byte
	private final void modrm(int mode, int digitOrReg, int regCode)
		{
		// The fields are mod in bits 7-6, reg/digit in bits 5-3 and r/m in bits 2-0. For example,
		// modrm(DIRECT, 2, 3) gives 0xC0 | 0x10 | 0x03 = 0xD3.
		appendByte((mode << 6) | (digitOrReg << 3) | regCode);
		}

	private final void sib(int size_lg2, int reg1, int reg2)
		{
		// The SIB byte uses the same bit layout as ModRM: scale in bits 7-6, index in 5-3, base in
		// 2-0. size_lg2 2 means a scale of 4.
		appendByte((size_lg2 * 64) + (reg1 * 8) + reg2);
		}

	// Many instructions take an optional oversized immediate operand.
	// In the best case, it fits in one byte and can be simply sign-extended.
	// When it does not fit, but the instruction has an EAX-specific variant, 
	// we use up to 5 bytes. When it does not fit in the EAX case, we have 
	// an absurd 6 bytes of instruction stream to represent it.

	private final void aluImm(Register register, int constant, int eaxCode, int code8,
							  int code32, int digit)
		{
		// An opcode argument of 0 disables that form. For example, a cmp of a non-EAX register
		// against 5 emits 83 /7 ib (3 bytes). Against EAX with a wide value it emits 3D id (5
		// bytes), and against another register with a wide value 81 /7 id (6 bytes).
		if (CodeStream.fitsImm8(constant) && code8 != 0)
			{
			appendByte(code8);
			modrm(DIRECT, digit, register.getRegCode());
			// Only the low byte is written; the processor sign-extends it back to 32 bits.
			appendByte((constant & 0xFF));
			}
		else if (register == EAX && eaxCode != 0)
			{
			appendByte(eaxCode);
			appendWord (constant);
			}
		else
			{
			appendByte(code32);
			modrm(DIRECT, digit, register.getRegCode());
			appendWord (constant);
			}
		}

	// Emits the opcode and a [base + disp] operand, using the shortest
	// displacement form that holds disp.
	
	private final void loadStoreDisp (int aRegCode, int disp, int bRegCode, int opcode)
		{
		int mode;

		appendByte(opcode);
		// A zero displacement uses mod 0 and emits no displacement bytes; otherwise the
		// displacement is one byte or four, depending on fitsImm8.
		mode = (disp == 0 ? INDIRECT_DISP0 
						  : CodeStream.fitsImm8(disp) ? INDIRECT_DISP8 : INDIRECT_DISP32);
		modrm(mode, aRegCode, bRegCode);

		// In x86 encoding, r/m 4 means a SIB byte follows. A SIB byte of 0x24 (index ESP, meaning
		// no index, and base ESP) encodes a plain [ESP + disp].
		if (bRegCode == ESP.getRegCode())
			sib(0, ESP.getRegCode(), ESP.getRegCode());
		if (mode == INDIRECT_DISP8)
			appendByte (disp);
		else if (disp != 0)
			appendWord (disp);
		}

	private final void loadStoreIndexDisp (Register dest, Register index, 
										  Register base, int scaleFactor,
										  int disp, int opcode)
		{
		int mode;

		appendByte(opcode);

		mode = (disp == 0 ? INDIRECT_DISP0 
					: CodeStream.fitsImm8(disp) ? INDIRECT_DISP8 : INDIRECT_DISP32);

		// r/m 4 forces the SIB byte that carries index and base. An index of ESP would mean "no
		// index", so ESP cannot serve as index here.
		modrm(mode, dest.getRegCode(), ESP.getRegCode());

		// The scaling factor is 1 << scaleFactor. i.e. 1, 2, 4, 8

		sib(scaleFactor, index.getRegCode(), base.getRegCode());

		if (mode == INDIRECT_DISP8)
			appendByte (disp);
		else if (disp != 0)
			appendWord (disp);
		}

	private final void constOpMemory (Register indexReg, int offset, int constant,
									  int opcode8, int opcode32, int key)
		{
		// The opcode depends only on the constant's size, while a displacement is always emitted.
		// An offset of 0 therefore still costs one disp8 byte.
		boolean constantfitsb = CodeStream.fitsImm8(constant);
		boolean offsetfitsb   = CodeStream.fitsImm8(offset);

		if (constantfitsb)
			appendByte(opcode8);
		else 
			appendByte(opcode32);
		modrm(offsetfitsb ? INDIRECT_DISP8 : INDIRECT_DISP32, key, indexReg.getRegCode());
		if (offsetfitsb)
			appendByte (offset);
		else
			appendWord (offset);
		if (constantfitsb)
			appendByte (constant);
		else
			appendWord (constant);
		}

	private final void shiftConst(Register register, int count, int modrmDigit)
		{ 
		instrCount++;
		// A count of 1 uses the D1 form without an immediate (2 bytes); any other count uses C1
		// with a count byte (3 bytes). The digit chooses the operation: 4 SHL, 5 SHR, 7 SAR, 2
		// RCL, 3 RCR.
		if (count == 1)
			{
			appendByte(0xD1);
			modrm(DIRECT, modrmDigit, register.getRegCode());
		   	}
		else
			{
			appendByte(0xC1);
			modrm(DIRECT, modrmDigit, register.getRegCode());
			appendByte(count);
			}
		}
		

	private final void aluReg (Register destination, Register source, int opcode)
		{ 
		appendByte(opcode);
		// destination goes in the reg field, which suits "r32, r/m32" opcodes such as 03, 2B and
		// 3B. gen_mov swaps its arguments because 0x89 has the reverse direction.
		modrm(DIRECT, destination.getRegCode(), source.getRegCode());
		} 
										// Nullary 

	public final void gen_nop()
		{
		instrCount++;
		appendByte(0x90);
		}
					    
					    					// Unary 
		  				    

	public final void gen_inc1 (Register register)
		{
		instrCount++;
		// FF /0 is INC r/m32, FF /1 is DEC and F7 /3 is NEG; all of them encode the register
		// directly through mod 3.
		appendByte(0xFF);
		modrm(DIRECT, 0, register.getRegCode());
		}

	public final void gen_inc1 (RegisterOffset dest)
		{
		instrCount++;
		loadStoreDisp(0, dest.byteOffset, dest.baseRegister.getRegCode(), 0xFF);
		}

	public final void gen_dec1 (Register register)
		{
		instrCount++;
		appendByte(0xFF);
		modrm(DIRECT, 1, register.getRegCode());
		}

	public final void gen_neg (Register register)
		{
		instrCount++;
		appendByte(0xF7);
		modrm(DIRECT, 3, register.getRegCode());
		}

	public final void gen_fchs ()
		{
		instrCount++;
		appendByte(0xD9);
		appendByte(0xE0);
		}

	public final void gen_ffree(int register)
		{
		instrCount++;
		appendByte(0xDD);
		appendByte(0xC0 + register);
		}

	public final void gen_fincstp()
		{
		instrCount++;
		appendByte(0xD9);
		appendByte(0xF7);
		}

	public final void gen_fdecstp()
		{
		instrCount++;
		appendByte(0xD9);
		appendByte(0xF6);
		}



	public final void gen_fxch(Intel86FPRegister reg, int offset)
		{
		// offset shifts the stack index: register code 1 with offset 1 gives D9 CA, which is FXCH
		// ST(2).
		int register = (offset + reg.getRegCode());
		instrCount++;
		appendByte(0xD9);
		appendByte(0xC8 + register);
		}

	public final void gen_short2intSignExt()
		{
		instrCount++;
		// Without a 0x66 prefix, 0x98 is CWDE, which sign-extends AX into EAX.
		appendByte(0x98);
		}

	public final void gen_sll (Register register, int constant)
		{
		instrCount++;
		shiftConst(register, constant, 4);
		}

	public final void gen_rcl (Register register, int constant)
		{
		instrCount++;
		shiftConst(register, constant, 2);
		}

	public final void gen_sll (Register register)
		{ 
		instrCount++;
		appendByte(0xD3);
		modrm(DIRECT, 4, register.getRegCode());
		}

	public final void gen_sll (Register register, Register count)
		{	
		// Variable x86 shifts take their count only from CL, so ECX is saved, loaded with the
		// count and restored. When ECX itself is shifted, its value is popped into EAX, shifted
		// there and copied back, so EAX is overwritten in that case.
		boolean isECX = register == ECX;

		instrCount++;
		
		if (register == ECX)
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_pop (EAX);
			gen_sll(EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_sll (register);
			gen_pop (ECX);
			}
		}
	
	public final void gen_sll (Register register, RegisterOffset count) throws CodeGenerationException
		{	
		boolean isECX = register == ECX;

		instrCount++;
		
		if (register == ECX)
			{
			// This variant does not push. ECX is copied to EAX, shifted there and copied back, and
			// EAX is overwritten.
			gen_mov (EAX, ECX);
			gen_mov (ECX, count);
			gen_sll(EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_sll (register);
			gen_pop (ECX);
			}
		}
	
	public final void gen_srl (Register register, int constant)
		{
		instrCount++;
		shiftConst(register, constant, 5);
		}

	public final void gen_srl (Register register)
		{ 
		instrCount++;
		appendByte(0xD3);
		modrm(DIRECT, 5, register.getRegCode());
		}

	public final void gen_srl (Register register, Register count)
		{	
		boolean isECX = register == ECX;

		// Uses the same CL handling as gen_sll; shifting ECX itself overwrites EAX.
		if (register == ECX)
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_pop (EAX);
			gen_srl (EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_srl (register);
			gen_pop (ECX);
			}
		}

	public final void gen_srl (Register register, RegisterOffset count) throws CodeGenerationException
		{	
		boolean isECX = register == ECX;

		if (register == ECX)
			{
			gen_mov (EAX, ECX);
			gen_mov (ECX, count);
			gen_srl (EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_srl (register);
			gen_pop (ECX);
			}
		}

	public final void gen_sra (Register register, int constant)
		{
		instrCount++;
		shiftConst(register, constant, 7);
		}

	public final void gen_rcr (Register register, int constant)
		{
		instrCount++;
		shiftConst(register, constant, 3);
		}

	public final void gen_sra (Register register)
		{ 
		instrCount++;
		appendByte(0xD3);
		modrm(DIRECT, 7, register.getRegCode());
		}

	public final void gen_sra (Register register, Register count)
		{	
		boolean isECX = register == ECX;

		// Uses the same CL handling as gen_sll, with SAR (D3 /7) as the arithmetic shift.
		if (register == ECX)
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_pop (EAX);
			gen_sra (EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_sra (register);
			gen_pop (ECX);
			}
		}
	public final void gen_sra (Register register, RegisterOffset count) throws CodeGenerationException
		{	
		boolean isECX = register == ECX;

		if (register == ECX)
			{
			gen_mov (EAX, ECX);
			gen_mov (ECX, count);
			gen_sra (EAX);
			gen_mov (ECX, EAX);
			}
		else
			{
			gen_push (ECX);
			gen_mov (ECX, count);
			gen_sra (register);
			gen_pop (ECX);
			}
		}
	

	// Unary ALU ops, immediate mode.

	public final void gen_add (Register register, int constant, boolean force)
		{
		instrCount++;
		// force always emits the ADD encoding. Without it, ±1 becomes INC or DEC, which leave CF
		// unchanged, so code that needs the carry of this add must pass force.
		if (force)
			aluImm (register, constant, 0x05, 0x83, 0x81, 0);
		else if (constant == -1)
			gen_dec1(register);
		else if (constant == 1)
			gen_inc1(register);
		else
			aluImm (register, constant, 0x05, 0x83, 0x81, 0);
		}


	public final void gen_add (RegisterOffset dest, int constant)
		{
		boolean small = CodeStream.fitsImm8(constant);

		instrCount++;
		// loadStoreDisp writes the opcode, ModRM and displacement; the immediate follows last, as
		// x86 requires.
		loadStoreDisp (0, dest.byteOffset, dest.baseRegister.getRegCode(), small ? 0x83 : 0x81);
		if (small)
			appendByte (constant);
		else	
			appendWord (constant);	
		}

	public final void gen_adc (Register register, int constant)
		{
		instrCount++;
		aluImm (register, constant, 0x15, 0x83, 0x81, 2);
		}

	public final void gen_adc (RegisterOffset dest, int constant)
		{
		boolean small = CodeStream.fitsImm8(constant);

		instrCount++;
		loadStoreDisp (2, dest.byteOffset, dest.baseRegister.getRegCode(), small ? 0x83 : 0x81);
		if (small)
			appendByte (constant);
		else	
			appendWord (constant);	
		}
	
	public final void gen_sub (Register register, int constant, boolean force)
		{
		// Mirrors gen_add: subtracting -1 becomes INC and subtracting 1 becomes DEC.
		if (force)
			{
			instrCount++;
			aluImm (register, constant, 0x2D, 0x83, 0x81, 5);
			}
		else	
			{
			if (constant == -1)
				gen_inc1 (register);
			else if (constant == 1)
				gen_dec1 (register);
			else
				{
				instrCount++;
				aluImm (register, constant, 0x2D, 0x83, 0x81, 5);
				}
			}
		}

	public final void gen_sub (Register destination, RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0x2b);
		}

	public final void gen_sbb (Register destination, RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0x1b);
		}

	public final void gen_sbb (Register register, int constant)
		{
		instrCount++;
		aluImm (register, constant, 0x1D, 0x83, 0x81, 3);
		}

	public final void gen_fsub (RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(4, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fsub (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xe0 + source.getRegCode());
		}

	public final void gen_fsubr (RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(5, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fsubr (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xe8 + source.getRegCode());
		}

	public final void gen_fsubrp (Intel86FPRegister dest, 
								 Intel86FPRegister source, int offset)
		throws CodeGenerationException
		{
		// The DE "pop" forms always use ST(0) as the second operand and pop it, so only FP0 can be
		// encoded.
		assert__2(source == FP0, "Can't use non-FP0 as addend in gen_fsubrp");
		instrCount++;
		appendByte(0xDE);
		appendByte(offset + 0xe0 + dest.getRegCode());
		}

	public final void gen_fsubp (Intel86FPRegister dest, 
								 Intel86FPRegister source, int offset)
		throws CodeGenerationException
		{
		assert__2(source == FP0, "Can't use non-FP0 as addend in gen_fsubrp");
		instrCount++;
		appendByte(0xDE);
		appendByte(offset + 0xe8 + dest.getRegCode());
		}

	public final void gen_mul (Register dest, Register source, int constant)
		{
		// Special cases: -1 copies and negates, 0 clears and changes flags through XOR, and 1 copies.
		if (constant == (0 - 1))
			{
			gen_mov(dest, source);
			gen_neg(dest);
			}
		else if (constant == 0)
			{
			gen_mov(dest, 0, false);
			}
		else if (constant == 1)
			{
			gen_mov(dest, source);
			}
		else
			{
			// This is IMUL r32, r/m32, imm: 6B takes a sign-extended byte, 69 a full word.
			int destRegCode = dest.getRegCode();
			int srcRegCode = source.getRegCode();
			instrCount++;
			if (CodeStream.fitsImm8(constant))
				{
				appendByte(0x6B);
				modrm(DIRECT, destRegCode, srcRegCode);
				appendByte(constant);
				}
			else
				{
				appendByte(0x69);
				modrm(DIRECT, destRegCode, srcRegCode);
				appendWord(constant);
				}
			}
		}

	public final void gen_mul (Register register, int constant)
		{
		if (constant == (0 - 1))
			{
			gen_neg(register);
			}
		else if (constant == 0)
			{
			gen_mov(register, 0, false);
			}
		else if (constant != 1)
			{
			instrCount++;
			// Passing the register code as the digit puts the same register in reg and r/m, giving
			// IMUL reg, reg, imm. An eaxCode of 0 turns off the EAX short form, which IMUL lacks.
			// A constant of 1 emits nothing.
			aluImm (register, constant, 0, 0x6B, 0x69, register.getRegCode());
			}
		}

	public final void gen_mul (Register destination, RegisterOffset source)
		{ 
		instrCount++;
		// 0F AF is IMUL r32, r/m32. The 0F escape is written here and AF is passed to
		// loadStoreDisp as the opcode byte.
		appendByte(0x0F);
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0xaf);
		}

	public final void gen_mul (Register destination, Register source)
		{ 
		instrCount++;
		appendByte(0x0F);
		aluReg (destination, source, 0xaf);
		}

	public final void gen_fmul (RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(1, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fmul (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xC8 + source.getRegCode());
		}

	public final void gen_fmulp (Intel86FPRegister dest, 
								 Intel86FPRegister source, int offset)
		throws CodeGenerationException
		{
		assert__2(source == FP0, "Can't use non-FP0 as addend in gen_fmulp");
		instrCount++;
		appendByte(0xDE);
		appendByte(offset + 0xC8 + dest.getRegCode());
		}

	public final void gen_and (Register register, int constant)
		{
		aluImm (register, constant, 0x25, 0x83, 0x81, 4);
		}

	public final void gen_and (Register register, RegisterOffset data)
		{ 
		instrCount++;
		loadStoreDisp(register.getRegCode(), data.byteOffset, data.baseRegister.getRegCode(), 0x23);
		}

	public final void gen_or (Register register, int constant)
		{ 
		instrCount++;
		aluImm (register, constant, 0x0D, 0x83, 0x81, 1);
		}

	public final void gen_or (Register register, RegisterOffset data)
		{ 
		instrCount++;
		loadStoreDisp(register.getRegCode(), data.byteOffset, data.baseRegister.getRegCode(), 0x0B);
		}

	public final void gen_xor (Register register, int constant)
		{
		instrCount++;
		aluImm (register, constant, 0x35, 0x83, 0x81, 6);
		}

	public final void gen_xor (RegisterOffset location, int constant) throws CodeGenerationException 
		{
		instrCount++;
		constOpMemory(location.baseRegister, location.byteOffset, constant, 0x83, 0x81, 6);
		}
	public final void gen_xor (Register register, RegisterOffset data)
		{ 
		instrCount++;
		loadStoreDisp(register.getRegCode(), data.byteOffset, data.baseRegister.getRegCode(), 0x33);
		}

	public final void gen_test (Register register, int constant)
		{
		instrCount++;
		// TEST has no sign-extended imm8 form, so always use the 32-bit encoding
		aluImm (register, constant, 0xA9, 0, 0xF7, 0);
		}

	public final void gen_cmp(Register register, int constant)
		{
		instrCount++;
		aluImm (register, constant, 0x3D, 0x83, 0x81, 7);
		}

	public final void gen_cmp (RegisterOffset source, int constant)
		{ 
		instrCount++;
		constOpMemory(source.baseRegister, source.byteOffset, constant, 0x83, 0x81, 7);
		}

	public final void gen_add (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x03);
		}

	public final void gen_add (Register destination, RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0x03);
		}

	public final void gen_adc (Register destination, RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0x13);
		}

	public final void gen_fadd (RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(0, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fadd (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xC0 + source.getRegCode());
		}

	public final void gen_faddp (Intel86FPRegister dest, 
								 Intel86FPRegister source, int offset)
		throws CodeGenerationException
		{
		assert__2(source == FP0, "Can't use non-FP0 as addend in gen_faddp");
		instrCount++;
		appendByte(0xDE);
		appendByte(offset + 0xC0 + dest.getRegCode());
		}

	public final void gen_sub (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x2B);
		}

	public final void gen_div (Register destination, Register source)
		{
		// assume EAX
	
		instrCount++;
		// CDQ (0x99) sign-extends EAX into EDX. F7 /7 (IDIV) then divides EDX:EAX by source,
		// leaving the quotient in EAX and the remainder in EDX.
		appendByte(0x99);

		instrCount++;
		appendByte(0xF7);
		modrm(DIRECT, 7, source.getRegCode());
		}

	public final void gen_fdiv (RegisterOffset dest)
		{
		instrCount++;
		loadStoreDisp(6, dest.byteOffset, 
					  dest.baseRegister.getRegCode(),
					  dest.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fdiv (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xF0 + source.getRegCode());
		}

	public final void gen_fdivr (RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(7, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDC : 0xD8);
		}

	public final void gen_fdivr (Intel86FPRegister source, int offset)
		{
		instrCount++;
		appendByte(0xD8);
		appendByte(offset + 0xF8 + source.getRegCode());
		}

	public final void gen_fdivp (Intel86FPRegister dest, 
								 Intel86FPRegister source, int offset)
		throws CodeGenerationException
		{
		instrCount++;
		assert__2(source == FP0, "Can't use non-FP0 as addend in gen_fdivrp");
		appendByte(0xDE);
		appendByte(offset + 0xF8 + dest.getRegCode());
		}

	public final void gen_fprem()
		{
		instrCount++;
		appendByte(0xd9);
		appendByte(0xf8);
		}

	public final void gen_fprem1()
		{
		instrCount++;
		appendByte(0xd9);
		appendByte(0xf5);
		}

	public final void gen_and (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x23);
		}

	public final void gen_or (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x0B);
		}

	public final void gen_xor (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x33);
		}

	public final void gen_test (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x85);
		}

	public final void gen_cmp (Register destination, Register source)
		{
		instrCount++;
		aluReg (destination, source, 0x3B);
		}

	public final void gen_FPcmp(Intel86Branch branchCode, CodeLabel dest,
								 boolean nanFallThrough)
		throws CodeGenerationException
		{
		// The label is used only when NaN operands should skip the branch; it is bound right after
		// the final branch.
		CodeLabel fallthrough = nanFallThrough ? allocateLabel("anon", true) : null;

		instrCount++;
		// DA E9 is FUCOMPP, which compares ST(0) with ST(1) and pops both. DF E0 then copies the
		// FPU status word into AX.
		appendByte(0xda);
		appendByte(0xe9);

		instrCount++;
		appendByte(0xdf);
		appendByte(0xe0);
		
		// The explicit NaN test is emitted only when branchesOnOne disagrees with the wanted NaN
		// outcome. With nanFallThrough that means codes for which branchesOnOne is true; without
		// it, codes for which it is false.
		boolean cantOptimize = nanFallThrough ? branchCode.branchesOnOne
											   : !branchCode.branchesOnOne;
		if (cantOptimize)
			{ 	
			// The mask 0x4500 keeps C3, C2 and C0. All three are set only for an unordered result,
			// so the EQ branch fires exactly on NaN and sends it to the chosen label.
			gen_and(EAX, 0x4500);
			gen_cmp(EAX, 0x4500);
			gen_branch(EQ, nanFallThrough ?  fallthrough : dest);
			}

		instrCount++;
		// SAHF loads AH into the flags, with C0 going to CF, C2 to PF and C3 to ZF, so integer
		// condition codes can test the comparison. The earlier AND leaves those bits intact.
		appendByte(0x9e);
		gen_branch(branchCode, dest);
		if (nanFallThrough)
			affixHere(fallthrough);
		}

	public final void gen_cmp (Register destination, RegisterOffset source)
		{
		instrCount++;
		loadStoreDisp(destination.getRegCode(), source.byteOffset, 
					  source.baseRegister.getRegCode(), 0x3B);
		}


// Move/transfer type instructions.

	public final void gen_mov(Register destination, Register source)
		{ 
		instrCount++;
		// Moving a register to itself emits no bytes, yet instrCount is still incremented above.
		if (source != destination)
			aluReg(source, destination, 0x89);
		}

	public final void gen_cmov(Intel86Branch branchCode, Register destination, 
							   Register source) throws CodeGenerationException
		{
		// When the processor feature bit is set, CMOVcc is emitted as 0F followed by
		// conditionalMoveCode. Otherwise a branch on the complement jumps over a plain MOV, so
		// destination again changes only when the condition holds.
		if ((getProcessorInfo().getFeatures() & 4) != 0)
			{
			// The processor supports CMOVcc
			instrCount++;
			appendByte(0x0f);
			aluReg(destination, source, branchCode.conditionalMoveCode);
			}
		else
			{
			CodeLabel jumpover = allocateLabel("anonymous", true);

			branchCode = branchCode.getComplement();

			gen_branch (branchCode, jumpover);
			gen_mov (destination, source);
			affixHere (jumpover);
			}
		}
	
	public final void gen_mov(Register dest, int constant, boolean force)
		{
		// force keeps the 5-byte B8+r form, which leaves the flags alone and has a fixed length. A
		// non-forced zero uses XOR instead, which is 2 bytes but clears CF and sets ZF.
		if (force)
			{
			instrCount++;
			appendByte(0xB8 + dest.getRegCode());
			appendWord(constant);
			}
		else if (constant == 0)
			gen_xor(dest, dest);
		else
			{
			instrCount++;
			appendByte(0xB8 + dest.getRegCode());
			appendWord(constant);
			}
		}

	public final void gen_movFixup(Register dest, int fixupCode)
		{
		instrCount++;
		appendByte(0xB8 + dest.getRegCode());
		// The fixup is recorded at the current position, which is the first byte of the immediate;
		// the 0 written after it is only a placeholder.
		addFixupHere (fixupCode);
		appendWord(0);
		}

	public final void gen_movStringConstant(Register dest, String className, int poolIndex) 
		throws CodeGenerationException
		{
		instrCount++;
		appendByte(0xB8 + dest.getRegCode());
		// Uses the same placeholder pattern as gen_movFixup, but the fixup is keyed by class name
		// and pool index.
		addFixupHere(Integer.MIN_VALUE, className, poolIndex);		 
		appendWord(0);
		}											

	public final void gen_movMethodID(Register dest, String className, int poolIndex) 
		throws CodeGenerationException
		{
		instrCount++;
		appendByte(0xB8 + dest.getRegCode());
		addFixupHere(Integer.MIN_VALUE, className, poolIndex);		 
		appendWord(0);
		}		

	public final void gen_movObjectMethodTable (Register dest)
		{
		instrCount++;
		appendByte(0xB8 + dest.getRegCode());
		addFixupHere(3);		 
		appendWord(0);
		}										
													
	public final void gen_movImm(Register dest, String className, int fieldPoolIndex, 
								int offset) throws CodeGenerationException
		{
		instrCount++;
		appendByte(0xB8 + dest.getRegCode());
		addFixupHere(Integer.MIN_VALUE, className, fieldPoolIndex);		 
		// Unlike the other fixup movs, offset is written into the immediate instead of 0.
		appendWord(offset);
		}		

	public final void gen_classFixupBlock (Register dest, String className) throws CodeGenerationException
		{
		// The block is allocated before any bytes are emitted. The immediate holds the label's
		// forward-reference token until the label is resolved, and fixup type 0 is recorded on the
		// same word.
		CodeLabel constAddr = allocateClassFixupBlockHere(className);
		instrCount++;
		
		// This is an absolute addr fixup bound to the class fixup block
		appendByte(0xB8 + dest.getRegCode());
		addFixupHere(0);
		appendWord(constAddr.genForwardRefToken());
		}

	public final void gen_constantPoolFixup (Register dest, String className, int poolIndex) 
		throws CodeGenerationException
		{
		CodeLabel constAddr = allocateFieldFixupBlockHere(className, poolIndex);
		instrCount++;

		// This is an absolute addr fixup bound to a field 
		appendByte(0xB8 + dest.getRegCode());
		addFixupHere(0);
		appendWord(constAddr.genForwardRefToken());
		}
												
		
	public final void gen_mov(String className, int fieldPoolIndex, int offset,
							  Register source) throws CodeGenerationException
		{		// Fixed offset, data store
		instrCount++;
		// A3 is MOV moffs32, EAX and needs no ModRM. Other registers use 89 with mod 0 and r/m 5,
		// which x86 reads as a bare disp32 address.
		if (source == EAX)
			{
			appendByte(0xA3);
			}
				  	 	   
		else
			{ 			
			appendByte(0x89);
			modrm (0, source.getRegCode(), 5);
			}
		addFixupHere(Integer.MIN_VALUE, className, fieldPoolIndex);
		appendWord (offset);
		}

	public final void gen_mov(Register dest, String className, int fieldPoolIndex, int offset)
		throws CodeGenerationException
		{		// Fixed offset, data load
		instrCount++;
		// A1 is the EAX-only load from an absolute address; other registers use 8B with the bare
		// disp32 form.
		if (dest == EAX)
			{
			appendByte(0xA1);
			}
				  	 	   
		else
			{
			appendByte(0x8B);
			modrm (0, dest.getRegCode(), 5 /* [disp32] */);
			}
		addFixupHere(Integer.MIN_VALUE, className, fieldPoolIndex);
		appendWord (offset);
		}

	public final void gen_lea(Register dest, String className, int fieldPoolIndex, int offset) 
		throws CodeGenerationException
		{  	
		instrCount++;
		appendByte(0x8d);
		modrm(0, dest.getRegCode(), 5 /* [disp32] */);
		addFixupHere(Integer.MIN_VALUE, className, fieldPoolIndex);
		appendWord (offset);
		}

	public final void gen_debugprint(String string) throws CodeGenerationException
		{
		// PUSHA and POPA preserve every general register across the call, and the ADD of 4 drops
		// the pushed string address.
		gen_pusha();
		gen_push(string);
		gen_call(513);
		gen_add(ESP, 4, false);
		gen_popa();		 
		}

	public final void gen_fldf(float value) throws CodeGenerationException
		{
		instrCount++;
		// D9 EE (FLDZ) and D9 E8 (FLD1) need no memory operand. Any other value is loaded from a
		// code constant through D9 /0 with the absolute disp32 form (ModRM 5).
		if (value == 0.0f)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xEE);
			}
		else if (value == 1.0f)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xE8);    // FLD1
			}
		else
			{
			CodeLabel constAddr = allocateFloatCodeConstant(value);
			appendByte(0xD9);	 // Floating point load
			appendByte(5);
			addFixupHere(0);
			appendWord(constAddr.genForwardRefToken());
			}
		}
	public final void gen_fldd(double value) throws CodeGenerationException
		{
		instrCount++;
		if (value == 0.0f)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xEE);
			}
		else if (value == 1.0f)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xE8);    // FLD1
			}
		else
			{
			CodeLabel constAddr = allocateDoubleCodeConstant(value);
			// DD /0 loads a 64-bit double from the constant's absolute address.
			appendByte(0xDD);	 // Floating point load
			appendByte(5);
			addFixupHere(0);
			appendWord(constAddr.genForwardRefToken());
			}
		}

	public final void gen_fldl(long value) throws CodeGenerationException
		{
		instrCount++;
		if (value == 0L)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xEE);
			}
		else if (value == 1L)
			{
			appendByte(0xD9);	 // Floating point load
			appendByte(0xE8);
			}
		else
			{
			CodeLabel constAddr = allocateLongCodeConstant(value);
			// DF /5 is FILD m64int; ModRM 0x2D is mod 0, digit 5, r/m 5 (absolute disp32).
			appendByte(0xDF);	 // 64-bit integer load
			appendByte(0x2D);
			addFixupHere(0);
			appendWord(constAddr.genForwardRefToken());
			}
		}

	public final void gen_fld(RegisterOffset source) throws CodeGenerationException
		{
		instrCount++;

		// An allocation size of 2 marks a double: D9 /0 loads 32 bits and DD /0 loads 64 bits.
		loadStoreDisp(0, source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  source.getAllocSize() == 2 ? 0xDD : 0xD9);
		}

	public final void gen_fld(Intel86FPRegister source, int offset) throws CodeGenerationException
		{
		instrCount++;
		appendByte(0xD9);
		// D9 C0+i is FLD ST(i), which pushes a copy of ST(i) so that the original stays in place.
		appendByte(0xC0 + source.getRegCode() + offset);
		}

	public final void gen_fst(RegisterOffset dest)
		{
		instrCount++;
		// FST (/2) stores and keeps ST(0); FSTP (/3) stores and pops it.
		loadStoreDisp(2, dest.byteOffset, 
					  dest.baseRegister.getRegCode(),
					  dest.getAllocSize() == 2 ? 0xDD : 0xD9);
		}

	public final void gen_fstp(RegisterOffset dest)
		{
		instrCount++;
		loadStoreDisp(3, dest.byteOffset, 
					  dest.baseRegister.getRegCode(),
					  dest.getAllocSize() == 2 ? 0xDD : 0xD9);
		}

	public final void gen_fild(RegisterOffset source)
		{
		// DB /0 loads a 32-bit integer; DF /5 loads a 64-bit integer.
		boolean large = source.getAllocSize() == 2;
		instrCount++;
		loadStoreDisp((large ? 0x5 : 0x0), source.byteOffset, 
					  source.baseRegister.getRegCode(),
					  large ? 0xDF : 0xDB);
		}

	public final void gen_fistp(RegisterOffset dest)
		{
		instrCount++;
		// DB /3 stores a 32-bit integer and DF /7 a 64-bit one, and both pop ST(0).
		loadStoreDisp(dest.getAllocSize() == 2 ? 7 : 3, dest.byteOffset, 
					  dest.baseRegister.getRegCode(),
					  dest.getAllocSize() == 2 ? 0xDF : 0xDB);
		}

	public final void gen_mov(Register destination, RegisterOffset source) 
		throws CodeGenerationException
		{
		// A null index sends the load down the plain base-plus-displacement path.
		gen_mov(destination, null, 0, source.baseRegister, source.byteOffset);
		}

	private final void gen_mov(Register destReg, int destOffset, Register sourceReg)
		{
		instrCount++;
		// 89 /r places the source in the reg field and the destination base in r/m.
		loadStoreDisp(sourceReg.getRegCode(), destOffset, destReg.getRegCode(), 0x89);
		}

	public final void gen_lea(Register destReg, RegisterOffset src)
		{
		instrCount++;
		loadStoreDisp(destReg.getRegCode(), src.byteOffset, 
					  src.baseRegister.getRegCode(), 0x8d);
		}

	public final void gen_mov(RegisterOffset destination, Register source)
		{
		gen_mov(destination.baseRegister, destination.byteOffset, source);
		}

	public final void gen_movShort(RegisterOffset destination, Register source)
		{
		instrCount++;
		// The 0x66 operand-size prefix must come before the opcode, so it is appended before the
		// 0x89 store is built.
		appendByte(0x66);
		gen_mov(destination.baseRegister, destination.byteOffset, source);
		}

	public final void gen_movByte(RegisterOffset destination, Register source) throws CodeGenerationException
		{
		// In byte-register encoding, codes 6 and 7 select DH and BH, not the low bytes of ESI and
		// EDI.
		assert_(source != ESI && source != EDI);
		instrCount++;
		loadStoreDisp(source.getRegCode(), destination.byteOffset, 
					  destination.baseRegister.getRegCode(), 0x88);
		}

	public final void gen_mov(RegisterOffset destination, int constant)
		{
		// C7 /0 stores a full 32-bit immediate, which comes after any displacement bytes.
		instrCount++;
		loadStoreDisp(0, destination.byteOffset, 
					  destination.baseRegister.getRegCode(), 0xc7);
		appendWord(constant);
		}

	public final void gen_movShort(RegisterOffset destination, int constant)
		{
		instrCount++;
		appendByte(0x66);
		loadStoreDisp(0, destination.byteOffset, 
					  destination.baseRegister.getRegCode(), 0xc7);
		// With the 0x66 prefix the same C7 /0 form takes a 16-bit immediate.
		appendHalfWord(constant);
		}

	public final void gen_movByte(RegisterOffset destination, int constant)
		{
		instrCount++;
		// C6 /0 stores an 8-bit immediate.
		loadStoreDisp(0, destination.byteOffset, 
					  destination.baseRegister.getRegCode(), 0xc6);
		appendByte(constant);
		}

	public final void gen_mov(Register dest, int offset, Register index, int scaleFactor,
							  Register source) throws CodeGenerationException
		{
		instrCount++;
		// A null index uses the plain form; otherwise a SIB byte encodes dest + index *
		// 2^scaleFactor + offset.
		if (index == null)
			loadStoreDisp(source.getRegCode(), offset, dest.getRegCode(), 0x89);
		else
			loadStoreIndexDisp(source, index, dest, scaleFactor, offset, 0x89);
		}

	public final void gen_movShort(Register dest, int offset, Register index, int scaleFactor,
							  Register source) throws CodeGenerationException
		{
		instrCount++;
		appendByte(0x66);
		if (index == null)
			loadStoreDisp(source.getRegCode(), offset, dest.getRegCode(), 0x89);
		else
			loadStoreIndexDisp(source, index, dest, scaleFactor, offset, 0x89);
		}

	public final void gen_movByte(Register dest, int offset, Register index, int scaleFactor,
							  Register source) throws CodeGenerationException
		{
		assert_(source != ESI && source != EDI);
		instrCount++;
		if (index == null)
			loadStoreDisp(source.getRegCode(), offset, dest.getRegCode(), 0x88);
		else
			loadStoreIndexDisp(source, index, dest, scaleFactor, offset, 0x88);
		}

	public final void gen_mov(Register dest, Register index, int scaleFactor, Register source,
							  int offset) throws CodeGenerationException
		{
		instrCount++;
		if (index == null)
			loadStoreDisp(dest.getRegCode(), offset, source.getRegCode(), 0x8b);
		else
			loadStoreIndexDisp(dest, index, source, scaleFactor, offset, 0x8b);
		}
	
	public final void gen_movByte(Register dest, Register index, int scaleFactor, Register source,
							  int offset, boolean signExtend) throws CodeGenerationException
		{
		// 0F BE is MOVSX and 0F B6 is MOVZX, both from a byte; the loaded value fills all 32 bits
		// of dest.
		int opcode = signExtend ? 0xbe : 0xb6;

		instrCount++;
		appendByte(0x0f);
		if (index == null)
			loadStoreDisp(dest.getRegCode(), offset, source.getRegCode(), opcode);
		else
			loadStoreIndexDisp(dest, index, source, scaleFactor, offset, opcode);
		}

	public final void gen_movShort(Register dest, Register index, int scaleFactor, Register source,
							  int offset, boolean signExtend) throws CodeGenerationException
		{ 
		// 0F BF and 0F B7 are the 16-bit sign- and zero-extending loads.
		int opcode = signExtend ? 0xbf : 0xb7;

		instrCount++;
		appendByte(0x0f);
		if (index == null)
			loadStoreDisp(dest.getRegCode(), offset, source.getRegCode(), opcode);
		else
			loadStoreIndexDisp(dest, index, source, scaleFactor, offset, opcode);
		}

	public final void gen_lea(Register dest, Register index, int scaleFactor, Register source,
							  int offset) throws CodeGenerationException
		{
		instrCount++;
		if (index == null)
			loadStoreDisp(dest.getRegCode(), offset, source.getRegCode(), 0x8d);
		else	
			loadStoreIndexDisp(dest, index, source, scaleFactor, offset, 0x8d);
		}

	public final void gen_push (Register register)
		{ 
		instrCount++;
		// 50+r is the one-byte PUSH; 58+r below is its matching POP.
		appendByte(0x50 + register.getRegCode());
		}

	public final void gen_push (String string) throws CodeGenerationException
		{
		// 68 pushes the string constant's address, which is filled through the fixup and the label
		// token.
		CodeLabel constAddr = allocateStringCodeConstant(string, false);
		instrCount++;
		appendByte(0x68);
		addFixupHere(0);
		appendWord(constAddr.genForwardRefToken());
		}

	public final void gen_pushSlot() throws CodeGenerationException
		{
		CodeLabel constAddr = allocateAddrZeroSlot();
		instrCount++;
		appendByte(0x68);
		addFixupHere(0);
		appendWord(constAddr.genForwardRefToken());
		}

	public final void gen_push (int constant) 
		{ 
		instrCount++;
		// 6A pushes a sign-extended byte and 68 a full word; either way one 32-bit stack word is
		// used.
		if (CodeStream.fitsImm8 (constant))	
			{
			appendByte(0x6A);
			appendByte(constant);
			}
		else
			{
			appendByte(0x68);
			appendWord(constant);
			}
		}
				  
	public final void gen_pusha()
		{
		instrCount++;
		appendByte(0x60);
		}

	public final void gen_pushf()
		{
		instrCount++;
		appendByte(0x9c);
		}

	public final void gen_popf()
		{
		instrCount++;
		appendByte(0x9d);
		}

	public final void gen_pop(Register register)
		{
		instrCount++;
		appendByte(0x58 + register.getRegCode());
		}

	public final void gen_popa()
		{
		instrCount++;
		appendByte(0x61);
		}

	public final void gen_push(RegisterOffset source)
		{
		instrCount++;
		// FF /6 is PUSH r/m32, which pushes a memory word without going through a register.
		loadStoreDisp(6, source.byteOffset, 
					  source.baseRegister.getRegCode(), 0xFF);
		}

	public final void gen_stc()
		{
		instrCount++;
		appendByte(0xF9);
		}

	public final void gen_clc()
		{
		instrCount++;
		appendByte(0xF8);
		}

	public final void gen_branch(Intel86Branch branchCode, CodeLabel label)
		throws CodeGenerationException
		{
		instrCount++;
		if (label.isLabelAssigned())
			{
			// The 2 accounts for the two-byte short form, and longer forms subtract their extra
			// bytes. For example, if getCurrentOffset gives -100, a short branch encodes -102, a
			// 5-byte JMP or call encodes -105 and a 6-byte 0F 8x conditional encodes -106.
			int offset = ((label.getCurrentOffset()) - 2);

			if (CodeStream.fitsImm8(offset) && 
				branchCode != SUBR)
				{
				appendByte(branchCode.simpleBranchCode);
				appendByte (offset);			  
				}			   
			else if (branchCode == SUBR)
				{
				appendByte(branchCode.simpleBranchCode);
				appendWord (offset - 3);
				}
			else if (branchCode == ALWAYS)
				{
				appendByte(branchCode.simpleBranchCode - 2);
				appendWord (offset - 3);
				}
			else
				{
				appendByte(0x0f);
				appendByte(branchCode.simpleBranchCode + 0x10);
				appendWord (offset - 4);
				}
			}
		else
			{
			// Forward branches always take the 4-byte displacement forms, since the target
			// distance is unknown. The field carries the label's token until updateForwardRef
			// patches it.
			if (branchCode == SUBR)
				appendByte(branchCode.simpleBranchCode);
			else
				if (branchCode == ALWAYS)
					appendByte(branchCode.simpleBranchCode - 2);
				else
					{
					appendByte(0x0f);
					appendByte(branchCode.simpleBranchCode + 0x10);
					}
			appendWord(label.genForwardRefToken());
			}
		}

	public final void gen_call (int fixupType)
		{
		instrCount++;
		// E8 rel32 with a zero placeholder; fixupType identifies the target to patch.
		appendByte(0xE8);
		addFixupHere(fixupType);
		appendWord (0);
		}

	public final void gen_call (Register dest)
		{
		instrCount++;
		appendByte(0xFF);
		// FF /2 is an indirect CALL through the register.
		modrm(DIRECT, 2, dest.getRegCode());
		}


	public final void gen_throw () throws CodeGenerationException
		{
		// Jump to the shared exception exit

		instrCount++;
		// setExceptionAndExit exists only when props.throwsExceptions, so only such methods can
		// emit this jump.
		gen_branch (ALWAYS, setExceptionAndExit);
		}
		

	public final void gen_tblswitch (Register reg1, Register reg2, int baseVal, 
									 Label [] jumpTable, CodeLabel defltLabel)
		throws CodeGenerationException
		{
  
		// The selector is normalised by subtracting baseVal, then the unsigned CMOV keeps it only
		// when it is below activeLength. Otherwise reg2 stays at activeLength. For example, with
		// baseVal 10 and 4 entries, selector 12 gives index 2, while 9 gives -1, which is large as
		// unsigned, and so gives index 4. reg1 and reg2 are both overwritten.
		CodeLabel constAddr = allocateAddrCodeConstant(0, jumpTable, defltLabel);
		int activeLength = jumpTable.length;
	 
		// Skip if baseVal is zero...
		if (baseVal != 0)
			gen_sub(reg1, baseVal, false);	 
		gen_mov(reg2, activeLength, false);
		gen_cmp(reg1, reg2);
		gen_cmov (LTU, reg2, reg1);
		instrCount++;

		appendByte (0xFF);
		// FF /4 is an indirect JMP. With mod 0, a SIB base of 5 means "no base, disp32", so the
		// address becomes table + reg2 * 4.
		modrm (INDIRECT_DISP0, 4, ESP.getRegCode() /* uses an SIB */);
		sib (2, reg2.getRegCode(), EBP.getRegCode() /* no base reg */);
		addFixupHere(0);
		appendWord(constAddr.genForwardRefToken());
		}

	public final void gen_lkpswitch (Register selector, int[] targetValues, 
									 Label[] targetLabels, CodeLabel defaultLabel)
		throws CodeGenerationException
		{
		// Compares in array order, so for duplicate values the first entry wins. An empty table
		// emits only the jump to defaultLabel.
		for (int i = 0; i < targetValues.length; i++)
			{
			gen_cmp(selector, targetValues[i]);
			gen_branch(EQ, (CodeLabel) targetLabels[i]);
			}
		
		gen_branch(ALWAYS, defaultLabel);
		}

	public final void gen_break(String msg) throws CodeGenerationException
		{
		gen_debugprint(msg);
		instrCount++;
		appendByte(0xcc);
		}

	public final void codePadTo(int quantum) throws CodeGenerationException 
		{
		// For example, index 13 with quantum 4 emits three NOPs. A quantum of 1 emits none, and 0
		// throws ArithmeticException.
		while ((index % quantum) != 0)
			gen_nop(); 
		}

	public final int pushJavaStackElements(Register object, Location [] values,
											 Type [] types) 
		throws CodeGenerationException
		{
		// Iterating from the last value to the first leaves values[0] nearest the stack top, with
		// the object, if any, pushed last. The result counts 4-byte words, so long and double
		// values add 2.
		int wordc = 0;

		for (int i = values.length -1; i >= 0; --i)
			{
			Location res = values[i];

			if (res instanceof Intel86FPRegister)
				{
				JavaType resType = (JavaType) types[i];
				boolean isDouble = resType == JavaType.DOUBLE;
				int wordSize = isDouble ? 2 : 1;
				// After the SUB, [ESP] is the freshly reserved space; wordSize 2 makes the store a
				// double.
				RegisterOffset resDest = new RegisterOffset(0, ESP, wordSize);
				Intel86FPRegister src = (Intel86FPRegister) res;

				// Make room on the machine stack and store the FP value there;
				// a value not on top of the FPU stack is loaded first and popped after.

				if (src != FP0)
					{
					// FLD first copies a register that is not on top to ST(0), so that FSTP pops
					// only that copy. FP0 uses FST, which leaves the FPU stack unchanged.
					gen_fld((Intel86FPRegister) res, 0);
					gen_sub (ESP, wordSize * 4, false);
					gen_fstp(resDest); 			
				    }
				else
					{
					gen_sub (ESP, wordSize * 4, false);
					gen_fst(resDest);
					}
							  		
				if (isDouble)
					++wordc;
				}
			else if (res instanceof RegisterOffset)
				{
				RegisterOffset resValue = (RegisterOffset) res;
				if (resValue.getAllocSize() == 2)
					{
					// The second half is pushed first, so the first half ends up at the lower
					// address, matching the order of an in-memory long.
					gen_push(resValue.getSecondHalf());
					++wordc;
					}
				gen_push (resValue);
				}
			else if (res instanceof Immediate)
				{
				gen_push(((Immediate) res).getValue());
				}
			else if (res instanceof ImmediateLong)
				{
				ImmediateLong value = (ImmediateLong) res;
				// Pushing the high word first puts the low word at the lower address. For example,
				// an int, a long and a double with an object give 1 + 2 + 2 + 1 = 6 words.
				gen_push(value.getValueHi());
				gen_push(value.getValueLo());
				++wordc;
				}
			else	
				gen_push ((Register) res);
			++wordc;
			}
		if (object != null)
			{
			gen_push(object);
			++wordc;
			}
		return wordc;
		}


	public final void gen_retFrame (Type [] types,
									  Location [] returnValues) throws CodeGenerationException
		{
		// Emits the return sequence, then the out-of-line exception and slow-invoke blocks that
		// branch back into it.
		returnEmitted = true;

		gen_startCycleCounter(3);

		// This must come first: after it, FPU-register results exist only in savedFPU, which is
		// why the FP return is loaded from there below.
		pushFPUState();

		if (returnValues.length > 0)
			{
			Location retval = returnValues[0];
			JavaType resType = (JavaType) types[0];

			if (resType == JavaType.DOUBLE || resType == JavaType.FLOAT)
				{
				if (retval instanceof Intel86FPRegister)
					gen_fld(savedFPU[((Intel86FPRegister) retval).getRegCode()]);
				else
					gen_fld((RegisterOffset) retval);
				}
			else if (resType == JavaType.LONG)
				{
				if (retval instanceof ImmediateLong)
					{
					ImmediateLong value = (ImmediateLong) retval;
					// A long is returned in EDX:EAX, low word in EAX and high word in EDX.
					gen_mov(EAX, value.getValueLo(), false);
					gen_mov(EDX, value.getValueHi(), false);
					}
				else
					{
					RegisterOffset regValue = (RegisterOffset) retval;
					gen_mov (EAX, regValue);
					gen_mov (EDX, regValue.getSecondHalf());
					}
				}
			else if (retval instanceof Register)
				gen_mov (EAX, (Register) retval);
			else if (retval instanceof RegisterOffset)
				gen_mov (EAX, (RegisterOffset) retval);
			else
				gen_mov (EAX, ((Immediate) retval).getValue(), false);
			}

		// Generate return frame instructions, update the JIT stack..

		gen_stc(); // Carry set marks a normal return
		// The flags carry the normal or exception marker in CF across the counter, unlock and
		// frame-restore code. The same condition guards the PUSHF here, the POPF below and the
		// PUSHF on the exception path, so all three must stay identical.
		if (!pureLeaf || isSynchronized || isCountingCycles() || methodTimeLocation != null)
			gen_pushf(); // FLAGS

		if (!pureLeaf)
			{
			// EBX is reloaded from frameLocal, and ECX receives the previous frame pointer that
			// createJavaStackFrame stored in the header.
			gen_mov(EBX, frameLocal);
			gen_mov(ECX, new RegisterOffset(16, EBX, 1));

			// The exception path arrives here with EBX and ECX loaded in the same way and CF
			// clear.
			affixHere(exitMethod);
			
			gen_mov(EBX, frame.cstackEE);
	
			// Make the caller's frame the current one again
				
			gen_mov(new RegisterOffset(4, EBX, 1), ECX);	
			}
		else if (shrinkWrapJavaFrame)		
			affixHere(exitMethod);


		gen_reportCycleCounter();

		if (isSynchronized)
			{
			// Unlock the object
			gen_startCycleCounter(143);
			gen_pusha();
			gen_push(frame.cstackObject);
			gen_call(176);
			gen_add(ESP, 4, false);
			gen_popa();
			gen_reportCycleCounter();
			}

		// Emits nothing unless call counting was requested.
		gen_stopCycleCounter(methodTimeLocation);

		if (!pureLeaf || isSynchronized || isCountingCycles() || methodTimeLocation != null)
			gen_popf(); // FLAGS

		// Pops in the reverse order of the prologue pushes and under the same tests.
		if (!pureLeaf || EBX.isAllocated())
			gen_pop(EBX);
		if (!pureLeaf || EDI.isAllocated())
			gen_pop(EDI);
		
		instrCount++;
		
		// LEAVE restores ESP from EBP and pops EBP, releasing the space the constructor reserved
		// with SUB.
		appendByte(0xc9); //leave

		instrCount++;
		appendByte(0xc3); //ret
		
		// And generate the exception handling path if needed

		if (setExceptionAndExit != null)
			{
		//
		// Record the pending exception; EAX holds the thrown object.
		//

			affixHere(setExceptionAndExit);

			gen_push(EAX);

			// The environment and the thrown object are the two arguments; the ADD of 8 pops both.
			gen_push(frame.cstackEE);

			gen_call(778);

			gen_add(ESP, 8, false);

		//
		// Exit with the exception already recorded.
		//

			affixHere(exitThrown);

			// The exceptional exit also stores and pops the FPU registers, so both exits leave the
			// FPU stack the same way.
			pushFPUState();

			// With shrinkWrapJavaFrame there is no Java frame, and exitMethod then sits after the
			// frame-restore block, so EBX and ECX are not needed.
			if (!shrinkWrapJavaFrame)
				{
				gen_mov(EBX, frameLocal);
				gen_mov(ECX, new RegisterOffset(16, EBX, 1));
				}

			gen_clc(); // Carry clear marks an exceptional return
			if (!pureLeaf || isSynchronized || isCountingCycles() || methodTimeLocation != null)
				gen_pushf(); // FLAGS
			gen_branch(ALWAYS, exitMethod);
			}

		// Emit the slow invocation code, if needed

		if (!pureLeaf)
			{	
			// ESI still holds the environment here, because createJavaStackFrame branches to this
			// label before it reassigns ESI. The four pushed arguments are popped by the ADD of
			// 16.
			affixHere(slowInvoke);

			gen_push(ESI); // The execution environment

			gen_push(frame.getArgCount());
			
			gen_push(frame.cstackMethod);

			gen_push(frame.cstackObject); // The object
				
			gen_call(169);

			gen_add(ESP, 16, false);

			// Pick up the frame built by the runtime and continue in the method body

			gen_mov(EAX, frame.cstackEE);

			// EBX is taken from the environment word that the fast path would have written, so
			// methodBody sees the same register state on both paths.
			gen_mov(EBX, new RegisterOffset(4, EAX, 1));

			gen_branch(ALWAYS, methodBody);
			}
		}

	public void close() throws CodeGenerationException
		{
		// Ensures every stream ends with an epilogue, using no return value when the body emitted
		// none.
		if (!returnEmitted)
			gen_retFrame(new Type [0], new Location [0]);
		super.close();
		}
	
	public int updateForwardRef(CodeLabel theLabel, int refAddress, int targetAddress)
		{
		int result = retrieveWord (refAddress);
						  
		// rel32 counts from the end of the 4-byte field. For example, a field at 100 with a target
		// at 200 stores 96. The previous contents, which are the token, are returned.
		setWord(refAddress,  targetAddress - refAddress - 4);
		return result;
		}

	private void initializeCycleCounter()
		{
		// Uses one word for the index and two for the 64-bit timestamp. It runs in the constructor
		// before the frame size is read.
		counterIndexLocation = frame.allocateStackEntry(1);
		timeStampLocation = frame.allocateStackEntry(2);
		}

	public final boolean isCountingCycles()
		{
		return counterIndexLocation != null;
		}

	public final void gen_startCycleCounter(int index, RegisterOffset indexLoc, 
        								    RegisterOffset timerLoc)
		{
		if (timerLoc != null)
			{
			// RDTSC writes EDX:EAX, so both registers are saved. EDX goes into the second half of
			// the timer slot and ACC into the first.
			gen_push(EAX);
			gen_push(EDX);
			if (indexLoc != null)
				gen_mov(indexLoc, index);
			gen_rdtsc();
			gen_mov(timerLoc.getSecondHalf(), EDX);
			gen_mov(timerLoc, ACC);
			gen_pop(EDX);
			gen_pop(EAX);
			}
		}

	public final void gen_startCycleCounter(int index)
		{
		if (isCountingCycles())
			gen_startCycleCounter(index, counterIndexLocation, timeStampLocation);
		}
		
	public final void gen_stopCycleCounter(RegisterOffset timerLoc)
		throws CodeGenerationException
		{
		if (timerLoc != null)
			{
			gen_push(EAX);
			gen_push(EDX);
			gen_rdtsc();
			gen_push(ESI);
			// SUB and SBB form a 64-bit elapsed count. For example, a start of 0x1_FFFFFFF0 and a
			// current value of 0x2_00000010 give 0x20 once the borrow propagates.
			gen_sub(EAX, timerLoc);
			gen_sbb(EDX, timerLoc.getSecondHalf());
			gen_mov(ESI, frame.cstackMethod);
			// Follows the same method-block pointer as the prologue and adds the elapsed time to
			// the 64-bit total at its first two words using ADD and ADC; ESI is saved around this.
			gen_mov(ESI, new RegisterOffset(76, ESI, 1));
			RegisterOffset countLoc = new RegisterOffset(0, ESI, 2);
			gen_add(EAX, countLoc);
			gen_adc(EDX, countLoc.getSecondHalf());
			gen_mov(countLoc, EAX);
			gen_mov(countLoc.getSecondHalf(), EDX);
			gen_pop (ESI);
			gen_pop(EDX);
			gen_pop(EAX);
			}   		
		}

	public final void gen_reportCycleCounter()
		{
		if (isCountingCycles())
			{
			// EAX and EDX are saved before RDTSC overwrites them, and PUSHA protects the rest
			// across the call. The five pushed words are the current time (high, low), the stored
			// timestamp (high, low) and the index, which is why 20 bytes are popped. The index is
			// then zeroed.
			gen_push(EAX);			
			gen_push(EDX);
		
			gen_rdtsc();
			gen_pusha();
			
			gen_push(EDX);
			gen_push(ACC);

			gen_push(timeStampLocation.getSecondHalf());
			gen_push(timeStampLocation);
			gen_push(counterIndexLocation);
		
			gen_call(800);
			gen_add(ESP, 20, false);

			gen_mov(counterIndexLocation, 0);
		 	gen_popa();
			gen_pop(EDX);
			gen_pop(EAX);
			}
		}

	public final void gen_rdtsc ()
		{
		instrCount++;
		appendByte(0x0f);
		instrCount++;
		appendByte(0x31);
		}

	}
