package cysaren.machinecode.alpha;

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
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.JavaType;

/** Backend generation library for Alpha Platforms */
public class
AlphaCodeStream
extends CodeStream
implements AlphaConstants, CodeConsts, Counters
{
	private CodeLabel setExceptionAndExit;
	public CodeLabel exitThrown;

	AlphaFrame frame;

	/* frame info for properly initializing information.*/
	private boolean returnEmitted;
	private CodeLabel exitMethod;
	private CodeLabel slowInvoke;
	private CodeLabel methodBody;

	private boolean pureLeaf;
	public boolean  shrinkWrapJavaFrame;
	private int    frameSize;

	private RegisterOffset  savedRetLoc;
	private Location  savedRegs[][];
	private RegisterOffset savedjVarsBaseLoc;
	private Location savedPV;

	/* Saved cycle counters */
	private RegisterOffset counterIndexLocation;
	private RegisterOffset timeStampLocation; 
	private RegisterOffset savedA0Location;
	private RegisterOffset savedA1Location;
	private RegisterOffset savedA2Location;
	public RegisterOffset methodTimeLocation;

	public RegisterOffset multiTable[];

	public MethodProperties props;

	private boolean    isLargeCS;

	private int modPVaddr;

	private int nodeCount;
	private int opCount;
	
	/**
	 * Emits the whole prologue. Register allocation must therefore be final before construction,
	 * because saved registers are chosen by isAllocated().
	 */
	public AlphaCodeStream (Frame newFrame, ProcessorInfo target,
													boolean isSynchronized, 
													int nodeCount, int opCount,
													boolean countCycles, 
													boolean countMethods ) 
		throws CodeGenerationException
	{
		super (false, target);

    this.frame = (AlphaFrame)newFrame;
		props = frame.getMethodProperties();

		int regOff = 0;
		int dims = frame.properties.maxMultiNewArrayDimensions;
		this.nodeCount = nodeCount;
		this.opCount = opCount;
		this.isLargeCS = nodeCount + opCount > 1500;
		this.isSynchronized = isSynchronized;
		// The 14 rows cover s0 to s5 and fp2 to fp9. Rows fill from 0 in that order, and unused
		// rows stay null, which the restore loop in gen_retFrame skips.
		savedRegs = new Location [14][2];

		// Large streams add constantTableOffset to pv on entry so that 16-bit pv-relative loads
		// can reach the constant table. The offset is unknown until close(), which patches these
		// two words at modPVaddr.
		if ( isLargeCS ) {
			modPVaddr = getIndex();
			memory (8, pv, pv, 0); // lda  pv, #(pv)+0000. Fixed up
			memory (9, pv, pv, 0); // ldah pv, #(pv)+0000. Fixed up
		}

		/* oops.  We can use any register that we want if we are a 
		 * true leaf function that is never called from C. */
		pureLeaf = props.isLeafNode;
		// A leaf that can throw still needs exitMethod, because its exception path branches back
		// to it.
		shrinkWrapJavaFrame = props.throwsExceptions && pureLeaf;

		// save off multinewarray dimensions tables.
		if ( dims > 0 ) {
			multiTable = new RegisterOffset [dims];
			for (int i = 0; i < dims; i++)
				multiTable[i] = (RegisterOffset) frame.allocateStackEntry (2); 
		}

		savedRetLoc = (RegisterOffset)frame.allocateStackEntry (2);

		// Only a pure-leaf accessor skips this slot. createJavaStackFrame leaves jVarsBase
		// untouched for it, and gen_call reloads jVarsBase only when the slot exists.
		if (!pureLeaf || !frame.isAccessor)
			savedjVarsBaseLoc = (RegisterOffset)frame.allocateStackEntry (2);

		savedPV = frame.allocateStackEntry (2);

		if (s0.isAllocated ()) {
			savedRegs [regOff][0] = s0;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (s1.isAllocated ()) {
			savedRegs [regOff][0] = s1;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (s2.isAllocated ()) {
			savedRegs [regOff][0] = s2;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (s3.isAllocated ()) {
			savedRegs [regOff][0] = s3;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (s4.isAllocated ()) {
			savedRegs [regOff][0] = s4;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (s5.isAllocated ()) {
			savedRegs [regOff][0] = s5;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		
		if (fp2.isAllocated ()) {
			savedRegs [regOff][0] = fp2;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (fp3.isAllocated ()) {
			savedRegs [regOff][0] = fp3; 
			savedRegs [regOff][1] = frame.allocateStackEntry (2); 
			regOff++; 
		}
		if (fp4.isAllocated ()) {
			savedRegs [regOff][0] = fp4;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (fp5.isAllocated ()) {
			savedRegs [regOff][0] = fp5;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (fp6.isAllocated ()) {
			savedRegs [regOff][0] = fp6;
			savedRegs [regOff][1] = frame.allocateStackEntry (2);
			regOff++; 
		}
		if (fp7.isAllocated ()) {
			savedRegs [regOff][0] = fp7;
			savedRegs [regOff][1] = frame.allocateStackEntry (2); 
			regOff++; 
		}
		if (fp8.isAllocated ()) {
			savedRegs [regOff][0] = fp8;
			savedRegs [regOff][1] = frame.allocateStackEntry (2); 
			regOff++; 
		}
		if (fp9.isAllocated ()) {
			savedRegs [regOff][0] = fp9;
			savedRegs [regOff][1] = frame.allocateStackEntry (2); 
			regOff++; 
		}

		/* If we are counting cycles, we need to allocate a big
		 * wad of stack space.
		 */
		if (countCycles) {
			timeStampLocation   = (RegisterOffset)frame.allocateStackEntry (2);
			counterIndexLocation= (RegisterOffset)frame.allocateStackEntry (2);
			savedA0Location     = (RegisterOffset)frame.allocateStackEntry (2);
			savedA1Location     = (RegisterOffset)frame.allocateStackEntry (2);
			savedA2Location     = (RegisterOffset)frame.allocateStackEntry (2);
		}
		if (countMethods)
			methodTimeLocation = (RegisterOffset)frame.allocateStackEntry (2);


		frameSize    = frame.getFrameSize ();
		// An exact multiple of 16 still gains 16 bytes: 40 becomes 48, and 48 becomes 64.
		// frameSize is fixed here, so every stack entry must be allocated above this line.
		frameSize   += 16 - (frameSize & 15);	/* Round up to 16 bytes. */

		gen_sub    (sp, sp, frameSize);
		// ra and pv are stored before anything that can call, because gen_call overwrites ra and
		// reloads pv from savedPV.
		gen_mov    (savedRetLoc,       ra);

		if (savedPV instanceof Register)
			gen_mov    ((Register)savedPV, pv);
		else
			gen_mov    ((RegisterOffset)savedPV, pv);

		// Counts invocations in the 32-bit word at offset 48 of the context read from a1 + 144,
		// then starts the method timer. At exit, gen_stopCycleCounter adds the elapsed time to
		// offset 0 of the same context.
		if (countMethods) {
			gen_mov           (t0, new RegisterOffset (24*6, a1, 2)); // method's invocation context
			gen_mov           (v0, new RegisterOffset (48,   t0, 1)); // invocation count ++
			gen_add           (v0, v0, 1);
			gen_mov           (new RegisterOffset (48, t0, 1), v0);
			gen_startCycleCounter (0, null, methodTimeLocation);
		}

		// start a Java counter (1 = leaf, 2 = method).
		gen_startCycleCounter (pureLeaf ? 1 : 2);

		// save off the call-save registers
		for (int i = 0; i < regOff; i++) {
			Object reg =                 savedRegs[i][0];
			RegisterOffset  dest = (RegisterOffset) savedRegs[i][1];

			if (reg != null) {
				if (reg instanceof AlphaFPRegister)
					gen_mov (dest, (AlphaFPRegister)reg);
				else
					gen_mov (dest, (Register)reg);
			}
		}

		// createJavaStackFrame reads a3 and a1 directly. These stored copies are what the exit
		// paths, the slow path and the timers reload once calls have overwritten the argument
		// registers.
		gen_mov (frame.cstackEE,     a3);
		gen_mov (frame.cstackMethod, a1);
		gen_mov (frame.cstackObject, a0);

		if (pureLeaf) {
			if (shrinkWrapJavaFrame)
				exitMethod = allocateLabel ("exitMethod", true);
		}
		else {
			slowInvoke = allocateLabel ("slowInvoke", true);
			methodBody = allocateLabel ("methodBody", true);
			exitMethod = allocateLabel ("exitMethod", true);
		}

		// Must follow the label allocation above, because the stack-limit check branches to
		// slowInvoke and the frame code places methodBody.
		createJavaStackFrame (props.maxStack, props.maxLocals);

		// we now have the new ptr in t1 and the old one in jVarsBase

		// save jVarsBase so it can be restored after calls
		if (savedjVarsBaseLoc != null)
			gen_mov (savedjVarsBaseLoc, jVarsBase);
		
		// This stomps t0 and t1. That is harmless only because createJavaStackFrame has already
		// stored the new frame from t1 into frameLocal.
		gen_reportCycleCounter();
		
		// Lock the monitor if necessary
		if (isSynchronized) {
			gen_startCycleCounter (142);
			
			gen_mov (a0, frame.cstackObject);
			gen_call (175);
			
			gen_reportCycleCounter ();
		}
		
		if (props.throwsExceptions) {
			exitThrown             = allocateLabel ("exitThrown",       true);
			setExceptionAndExit    = allocateLabel ("setExceptionAndExit", true);
		}
	}

	/** Retrieve the method properties for the dual of the code stream */
	public MethodProperties getMethodProperties ()
	{
		return props;
	}

	/** create the new Java Stack frame.  Assumes any callee-saves are
			already saved */
	private void createJavaStackFrame (int maxstack, int nlocals)
		throws CodeGenerationException
	{
		if (pureLeaf && frame.isAccessor)
			return; // no frame creation necessary.

		/* First we want to find the execution environment.  We know it is
		 * located at the parameter address */

		gen_mov    (t0, new RegisterOffset (1 * 8, a3, 2));
		// t0 is the current frame, taken from a3 + 8. Its word at offset 16 becomes the base of
		// this method's locals.
		gen_mov    (jVarsBase, new RegisterOffset (2 * 8, t0, 2));	/* Our new base */

		// A leaf needs nothing more than jVarsBase.
		if (pureLeaf)
			return;

		// The new frame header sits just past the locals. Example: 3 locals and maxStack 5 put the
		// header at jVarsBase + 24, the operand stack at + 104 and the limit at + 144.
		gen_lea (t1, new RegisterOffset (nlocals*8, jVarsBase,  2));

		/* The Java frame header is 10 quadwords.  Add this to the size of
			 the locals and the java stack to obtain the frame stack limit.  If
			 this passes the stack limit, don't do the fast allocation.
			 Explicitly do a slow allocate.
			 */
		int framesize = (nlocals + maxstack)*8 + 80;
		gen_lea (t2, new RegisterOffset (framesize,  jVarsBase, 2));

		gen_mov    (t3, new RegisterOffset ( 5*8, t0, 2));
		gen_mov    (v0, new RegisterOffset ( 3*8, t3, 2));
		gen_cmp    (29, v0, t2, v0);
		// Branches when the limit read through the old frame is below t2. The slow path builds the
		// frame by a call and rejoins at methodBody.
		gen_branch (57, v0, slowInvoke);

		// Header words: 0 is cleared, 16 is the operand stack just past the 80-byte header, 24 is
		// the locals base, 32 is the previous frame, 40 is copied from the old frame, and 56 is
		// the method. The exit path restores the previous frame from 32 and the slow path reads
		// the locals base from 24, so those offsets must stay in step.
		gen_mov    (new RegisterOffset ( 5*8, t1, 2), t3);
		gen_lea    (t2, new RegisterOffset (10*8, t1, 2));
		gen_mov    (new RegisterOffset (2*8, t1, 2), t2);
		gen_mov    (new RegisterOffset (0*8, t1, 2), zero);
		gen_mov    (new RegisterOffset (4*8, t1, 2), t0);
		gen_mov    (new RegisterOffset (3*8, t1, 2), jVarsBase);
		gen_mov    (new RegisterOffset (7*8, t1, 2), a1);
		/* make the new frame the active one in the exec env */
		gen_mov    (new RegisterOffset ( 1*8, a3, 2), t1);

		/* t1 now holds the value of the new frame. */
		affixHere  (methodBody);

		// Both the fast path and slowInvoke arrive here with the new frame in t1.
		gen_mov    (frame.frameLocal, t1);
	}

	public final void operate 
		(int  opcode,
		 Register ra,
		 Register rb,
		 int  function,
		 Register rc)
	{
		instrCount++;
		appendWord (opcode << 26 | ra.getRegCode () << 21 | rb.getRegCode () << 16 | function << 5 |
								rc.getRegCode ());
	}

	public final void operate 
		(int  opcode,
		 Register ra,
		 int  constant,
		 int  function,
		 Register rc)
		throws CodeGenerationException
	{
		// The literal field is 8 bits unsigned. Constants outside 0 to 255 need a form that falls
		// back to at.
		assert__2(fitsImm8Unsigned (constant), "Bogus offset in operate "+ Integer.toHexString (constant));
		instrCount++;
		appendWord (opcode << 26 | ra.getRegCode () << 21 | constant << 13 | (1 << 12) | function << 5 |
								rc.getRegCode ());
	}

	/* 'memory' instruction. */
	private void memory 
		(int  opcode,
		 Register ra, 
		 Register rb,
		 int  disp)
	{
		int d = disp;
		// Masking keeps a negative displacement as its 16-bit two's complement, so it does not
		// spill into the rb and opcode fields.
		d &= 0xffff;
		instrCount++;
		appendWord (opcode << 26 | ra.getRegCode () << 21 | rb.getRegCode () << 16 | d);
	}	
																	
	private void branch
		(int  opcode,
		 Register ra,
		 int  disp)
	{
		instrCount++;
		// disp is not masked here. Callers must pass at most 21 bits, or the ra and opcode fields
		// are corrupted.
		appendWord (opcode << 26 | ra.getRegCode () << 21 | disp);
	}

	public void gen_lea 
		(Register dest ,
		 RegisterOffset source)
	{
		memory (8, dest, source.baseRegister, (short)source.byteOffset);
	}

	public void gen_mov
		(Register dest ,
		 Register source)
	{
		if (source != dest)
			/* bis  zero, source -> dest: Actually bis (zero or zero -> dest ) */
			operate (0x11, source, source, 0x20, dest);
	}

	public void gen_mov
		(AlphaFPRegister dest ,
		 AlphaFPRegister source)
	{
		if (source != dest)
			/* copy source -> dest */
			operate (0x17, source, source, 0x20, dest);
	}

	public void gen_mov (Register dest, int constant)
	{
		/* dest = zero |  addres in a 16 bit area. */
		if (fitsImm16 (constant)) {
			if (constant == 0)
				gen_mov (dest, zero);
			else
				memory (8, dest, zero, (short)constant);
		} 
		else {
			// The low half goes in through lda, which sign-extends, so when bit 15 is set it
			// subtracts 0x10000 and the high half must be one larger. Example: 0x18000 gives lda
			// -0x8000, then ldah 2, and 0x20000 - 0x8000 = 0x18000.
			boolean lowWordNeg = (constant & 0x8000) != 0;

			/* constant + zero->dest: Low 16 bits. */
			memory (8, dest, zero, constant);	
			constant >>= 16;

			/* constant*2^16->dest: High 16 bits. */
			if ((constant != 0) || lowWordNeg) {
				// A high half of 0x7FFF cannot be raised to 0x8000, because ldah would sign-extend
				// that as negative. The carry goes into a second ldah of 1 instead.
				if (constant == 0x7FFF) {
					memory (9, dest, dest, constant);
					if (lowWordNeg) {
						memory (9, dest, dest, 1); /* Should add, but this is cheap. */
					}
				} else {

					if (lowWordNeg) {
						constant++;
					}

					memory (9, dest, dest, constant);	
				}
			}
		}
	}

	public void gen_mov (Register dest, long value)
		throws CodeGenerationException
	{
		if (fitsImm32 (value)) {
			gen_mov (dest, (int)value);
		} 
		else {
			// Constants wider than 32 bits are read from the code constant pool through pv. The
			// 16-bit displacement holds a token until updateForwardRef rewrites it.
			CodeLabel constAddr    = allocateLongCodeConstant (value);

			int loadToken = constAddr.genForwardRefToken ();

			// The token is kept in instruction units and masked to the 16-bit displacement field;
			// updateForwardRef shifts it back.
			loadToken >>= 2;											/* Instruction offset. */
			loadToken &= 0xffff;

			memory (0x29, dest, pv, loadToken);	/* Load the constant */
		}
	}

	/** used for classes and statics and fields */
	public void gen_mov (Register dest, String className, int poolIndex, int offset, int fixupType )
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateAddrCodeConstant (fixupType, className, poolIndex, offset);

		int loadToken = constAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;

		memory (0x29, dest, pv, loadToken);	/* Load the address */
	}

	/** used for offsets */
	public void gen_mov (Register dest, int offset, int fixupType)
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateAddrCodeConstant (fixupType, offset);
		int loadToken = constAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;

		memory (0x29, dest, pv, loadToken);	/* Load the address */
	}

	public void gen_mov
		(AlphaFPRegister fdest,
		 float       value)
		throws CodeGenerationException
	{
		/* Build a generatable floating point value. */
		if (Float.floatToIntBits (value) == 0) {
			gen_mov (fdest, fpzero);
		} else {
			CodeLabel constAddr = allocateFloatCodeConstant (value);

			int loadToken = constAddr.genForwardRefToken ();

			loadToken >>= 2;											/* Instruction offset. */
			loadToken &= 0xffff;

			memory (0x22, fdest, pv, loadToken);	/* Load the FP Register */
		}
	}

	public void gen_mov (Register dest, Label theLabels [], CodeLabel defaultLabel)
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateAddrCodeConstant 
			(0, theLabels, defaultLabel);

		int loadtoken = constAddr.genForwardRefToken ();

		loadtoken >>= 2;											/* Instruction offset. */
		loadtoken &= 0xffff;
				
		// Opcode 8 computes the table's address instead of loading from it, unlike the quadword
		// loads used for pool constants.
		memory (8, dest, pv, loadtoken);
	}

	public void gen_movObjectMethodTable (Register dest)
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateAddrCodeConstant (3, 0);

		int loadtoken = constAddr.genForwardRefToken ();

		loadtoken >>= 2;											/* Instruction offset. */
		loadtoken &= 0xffff;
				
		memory (0x29, dest, pv, loadtoken);
	}

	public final void gen_classFixupBlock
		(Register dest, String className)
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateClassFixupBlockHere (className);
		int loadToken = constAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;
				
		memory (0x8, dest, pv, loadToken);
	}

	public final void gen_constantPoolFixup
		(Register dest, String className, int poolIndex)
		throws CodeGenerationException
	{
		CodeLabel constAddr = allocateFieldFixupBlockHere (className, poolIndex);
		int loadToken = constAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;
				
		memory (0x8, dest, pv, loadToken);
	}

	public void gen_mov
		(AlphaFPRegister fdest,
		 double      value)
		throws CodeGenerationException
	{
		/* Build a generatable floating point value. */
		if (Double.doubleToLongBits (value) == 0) {
			gen_mov (fdest, fpzero);
		} 
		else {
			CodeLabel constAddr = allocateDoubleCodeConstant (value);
			int loadToken = constAddr.genForwardRefToken ();

			loadToken >>= 2;											  /* Instruction offset. */
			loadToken &= 0xffff;

			memory (0x23, fdest, pv, loadToken);	/* Load the FP Register */
		}
	}

	public void gen_loadSlotAddr (	Register dest)
	{
		CodeLabel slotAddr = allocateAddrZeroSlot();
		int loadToken = slotAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;
				
		memory (8, dest, pv, loadToken);
	}

	private void gen_mov
		(int  op,
		 Register dest,
		 Register base,
		 int  offset)
	{
		// Offsets outside the signed 16-bit range are built in at, so at is overwritten and base
		// must not be at in that case.
		if (fitsImm16 (offset)) {
			memory (op, dest, base, offset);
		} 
		else {
			// Ahhh.  Too big.  Lets load the big boy in at.
			gen_mov    (at, offset);
			gen_addLong (at, at, base);

			memory (op, dest, at, 0);
		}
	}

	public void gen_mov
		(AlphaFPRegister dest    ,
		 RegisterOffset  source)
	{
		if (source.getAllocSize () == 1) /* LDS */
			gen_mov (0x22, dest, source.baseRegister, source.byteOffset);
		else
			gen_mov (0x23, dest, source.baseRegister, source.byteOffset);
	}

	public void gen_mov
		(Register dest, int displacement, Register source, int allocSize)
	{
		if (allocSize == 1)
			gen_mov (0x2c, source, dest, displacement);
		else
			gen_mov (0x2d, source, dest, displacement);
	}

	public final void gen_movUnaligned
		(RegisterOffset dest, Register source)
		throws CodeGenerationException
	{
		// Only quadword-sized locations are accepted.
		assert__2 (source.getAllocSize () == 2, "Bad use of gen_movUnaligned");

		gen_mov (0xF, source, dest.baseRegister, dest.byteOffset);

	}

	public void gen_mov
		(Register dest ,
		 int  displacement,
		 AlphaFPRegister source,
		 int  allocSize)
	{
		gen_mov (allocSize == 1 ? 0x26 : 0x27, source, dest, displacement);
	}

	public void gen_mov
		(RegisterOffset dest   ,
		 Register source)
	{
		gen_mov (dest.baseRegister, dest.byteOffset, source, dest.getAllocSize ());
	}

	public void gen_mov
		(RegisterOffset dest   ,
		 AlphaFPRegister source)
	{
		gen_mov (dest.baseRegister, dest.byteOffset, source, dest.getAllocSize ());
	}

	public void gen_mov
		(Register dest   ,
		 RegisterOffset source)
	{
		gen_mov (source.getAllocSize () == 1 ? 0x28 : 0x29, 
						 dest, source.baseRegister, source.byteOffset);
	}

	public void gen_movUnaligned
		(Register dest   ,
		 RegisterOffset source)
		throws CodeGenerationException
	{
		// Only quadword-sized locations are accepted.
		assert__2 (source.getAllocSize () == 2, "Bad use of gen_movUnaligned");

		gen_mov (0xB, dest, source.baseRegister, source.byteOffset);
	}

	public void gen_movLong
		(Register dest  ,
		 Register source, /* Base reg */
		 int displacement)
	{
		gen_mov (0x29, dest, source, displacement);
	}

	public void gen_add
		(Register dest   ,
		 Register source1,
		 Register source2)
	{
		operate (0x10, source1, source2, 0x00, dest);
	}

	public void gen_addLong
		(Register dest,
		 Register source1,
		 Register source2)
	{
		/* Produces an "addq" instuction. */
		operate (0x10, source1, source2, 0x20, dest);
	}

	public final void gen_add
		(Register dest,
		 Register source,
		 int  constant)
		throws CodeGenerationException
	{
		/* Produces an addl r1, i8, r3 */
		operate (0x10, source, constant, 0x00, dest);
	}

	public final void gen_addLong
		(Register dest,
		 Register source,
		 int  constant)
		throws CodeGenerationException
	{
		// There are three tiers: 0 to 255 as an operate literal, signed 16-bit through lda, and
		// anything else through at. Example: 300 takes lda, and 70000 takes at.
		if (fitsImm8Unsigned (constant))
			/* addq i8, r2, r3 */
			operate (0x10, source, constant, 0x20, dest);
		else if (fitsImm16 (constant)) {
			/* use short form: */
			/* lda r2, i16(r3) */
			memory (0x8, dest, source, (short)constant);
		} else {	
			/* Produces an "addq. */
			/* Too big, we have to move this into at first. */
			gen_mov (at, constant);
			operate (0x10, source, at, 0x20, dest);
		}
	}

	public void gen_sub
		(Register dest       ,
		 Register subtrahend ,
		 Register minuend) 
	{
		/* The instruction ordering is actually (source2, source1). */
		operate (0x10, subtrahend, minuend, 0x09, dest);	
	}

	public void gen_subLong
		(Register dest       ,
		 Register subtrahend ,
		 Register minuend) 
	{
		/* The instruction ordering is actually (source2, source1). */
		operate (0x10, subtrahend, minuend, 0x29, dest);	
	}

	public void gen_subLong
		(Register dest       ,
		 Register subtrahend ,
		 int  minuend)
		throws CodeGenerationException
	{
		/* The instruction ordering is actually (source2, source1). */
		operate (0x10, subtrahend, minuend, 0x29, dest);	
	}

	public final void gen_sub
		(Register dest       ,
		 Register source,
		 int  constant) 
		throws CodeGenerationException
	{
		// The constant is subtracted by adding its negation, so the short form needs the negated
		// value to fit the lda range.
		constant = -constant;

		if (fitsImm16 (constant))
			/* use short form: */
			/* lda r2, i16(r3) */
			memory (0x8, dest, source, (short)constant);
		else {	
			/* Too big, move the constant into at first. */
			gen_mov (at, constant);
			gen_add (dest, source, at);
		}
	}


	public void gen_mul
		(Register dest   ,
		 Register source1,
		 Register source2) 
	{
		/* Produces an "mull" instuction. */
		operate (0x13, source1, source2, 0x00, dest);
	}

	public void gen_mul
		(Register dest   ,
		 Register source, 
		 int  constant) 
		throws CodeGenerationException
	{
		/* Produces an "mull" instuction. */
		operate (0x13, source, constant, 0x00, dest);
	}

	public void gen_mulLong
		(Register dest   ,
		 Register source1,
		 Register source2) 
	{
		/* Produces an "mulq" instuction. */
		operate (0x13, source1, source2, 0x20, dest);
	}

	public void gen_mulLong
		(Register dest   ,
		 Register source, 
		 int  constant) 
		throws CodeGenerationException
	{
		/* Produces an "mulq" instuction. */
		operate (0x13, source, constant, 0x20, dest);
	}

	public void gen_sll
		(Register dest   ,
		 Register source1,
		 Register source2) 
	{
		/* Produces an "sll" instuction. */
		operate (0x12, source1, source2, 0x39, dest);
	}

	public void gen_sll
		(Register dest   ,
		 Register source, 
		 int  constant) 
		throws CodeGenerationException
	{
		/* Produces an "sll" instuction. */
		operate (0x12, source, constant, 0x39, dest);
	}

	public void gen_srl
		(Register dest   ,
		 Register source, 
		 int  constant) 
		throws CodeGenerationException
	{
		/* Produces an "srl" instuction. */
		operate (0x12, source, constant, 0x34, dest);
	}

	public void gen_srl
		(Register dest   ,
		 Register source1,
		 Register source2) 
		throws CodeGenerationException
	{
		/* Produces an "srl" instuction. */
		operate (0x12, source1, source2, 0x34, dest);
	}

	public void gen_sra
		(Register dest   ,
		 Register source, 
		 int  constant) 
		throws CodeGenerationException
	{
		/* Produces an "sra" instuction. */
		operate (0x12, source, constant, 0x3C, dest);
	}

	public void gen_sra
		(Register dest   ,
		 Register source1,
		 Register source2) 
		throws CodeGenerationException
	{
		/* Produces an "sra" instuction. */
		operate (0x12, source1, source2, 0x3C, dest);
	}

	public void gen_extractWord
		(Register dest   ,
		 Register which, 
		 Register source) 
	{
		operate (0x12, source, which, 0x16, dest);
	}

	public void gen_extractWord
		(Register dest   ,
		 int  which,
		 Register source) 
		throws CodeGenerationException
	{
		operate (0x12, source, which, 0x16, dest);
	}

	public void gen_maskWord
		(Register dest   ,
		 Register which, 
		 Register source) 
	{
		operate (0x12, source, which, 0x12, dest);
	}

	public void gen_maskWord
		(Register dest   ,
		 int  which,
		 Register source) 
		throws CodeGenerationException
	{
		operate (0x12, source, which, 0x12, dest);
	}

	public void gen_insertWord
		(Register  dest   ,
		 Register  where, 
		 Register  source)
	{
		operate (0x12, source, where, 0x1B, dest);
	}

	public void gen_insertWord
		(Register  dest   ,
		 int  where, 
		 Register  source)
		throws CodeGenerationException
	{
		operate (0x12, source, where, 0x1B, dest);
	}

	public void gen_extractByte
		(Register dest   ,
		 Register which, 
		 Register source)
	{
		operate (0x12, source, which, 0x06, dest);
	}

	public void gen_extractByte
		(Register dest   ,
		 int  which,
		 Register source)
		throws CodeGenerationException
	{
		operate (0x12, source, which, 0x06, dest);
	}

	public void gen_maskByte
		(Register dest   ,
		 Register which, 
		 Register source) 
	{
		operate (0x12, source, which, 0x02, dest);
	}

	public void gen_maskByte
		(Register  dest   ,
		 int  which,
		 Register  source) 
		throws CodeGenerationException
	{
		operate (0x12, source, which, 0x02, dest);
	}

	public void gen_insertByte
		(Register  dest   ,
		 Register  where, 
		 Register  source)
	{
		operate (0x12, source, where, 0x0B, dest);
	}

	public void gen_insertByte
		(Register  dest   ,
		 int  where, 
		 Register  source)
		throws CodeGenerationException
	{
		operate (0x12, source, where, 0x0B, dest);
	}

	public void gen_bitClear
		(Register dest,
		 Register source,
		 int  constant)
		throws CodeGenerationException
	{
		operate (0x11, source, constant, 0x08, dest);
	}

	public void gen_cmp
		(int  subcode,
		 Register dest    ,
		 Register source1 ,
		 Register source2 )
	{
		operate (0x10, source1, source2, subcode, dest);
	}

	public void gen_FPcmp
		(int  subcode,
		 AlphaFPRegister dest,
		 AlphaFPRegister source1,
		 AlphaFPRegister source2)
	{
		operate (0x16, source1, source2, subcode, dest);
	}

	public void gen_cmp
		(int  subcode,
		 Register dest  ,
		 Register source,
		 int  constant)
		throws CodeGenerationException
	{
		if (fitsImm8Unsigned (constant)) 
			operate (0x10, source, constant, subcode, dest);
		else {	
			gen_mov (at, constant);
			operate (0x10, source, at, subcode, dest);
		}
	}

	public void gen_branch
		(int  branchCode,
		 Register           register,
		 CodeLabel   dest)
		throws CodeGenerationException
	{
		int displacement;
		if (dest.isLabelAssigned ()) {
			displacement = dest.getCurrentOffset () - 0x4;
			displacement >>= 2;
			// Masking to 21 bits keeps a backward, negative displacement inside the branch field.
			displacement &= 0x1fffff;

			branch (branchCode, register, displacement);
		}
		else {
			int branchToken = dest.genForwardRefToken ();
			branchToken >>= 2;
			branchToken &= 0x1fffff;

			branch (branchCode, register, branchToken);
		}
	}

	public void gen_call (int callFlag)
		throws CodeGenerationException
	{
		// pv is loaded with the address fixed up for callFlag, then gen_call jumps through it.
		gen_mov (pv, 0, callFlag);				/* load the pv */
		gen_call (pv);
	}

	public final void gen_call (Register dest)
	{
		gen_mov    (pv, dest);
		// The callee may change pv and jVarsBase, so both are reloaded from their saved slots
		// after the call.
		memory (0x1A, ra, pv, 0x4000);	// Jsr ra <- dest
		if (savedPV instanceof Register)
			gen_mov    (pv, (Register)savedPV);
		else
			gen_mov    (pv, (RegisterOffset)savedPV);
		if (savedjVarsBaseLoc != null) 
			gen_mov    (jVarsBase, savedjVarsBaseLoc);
	}

	/* No return address. */
	public final void gen_jump
		(Register dest)
	{
		memory (0x1A, zero, dest, 0);	// Jmp zero <- dest
	}

	public final void gen_throw ()
		throws CodeGenerationException
	{
		// setExceptionAndExit is allocated only when props.throwsExceptions, so this call is valid
		// only for such methods.
		gen_branch (48, zero, setExceptionAndExit);
	}

	public int updateForwardRef (CodeLabel theLabel,
		int refAddress,
		int targetAddress)
		throws CodeGenerationException
	{
		int unfixedOp = retrieveWord (refAddress);
		int result, newWord;

		if (theLabel.isCodeRef) {
			// Counted in instructions from the one after the branch. Example: ref 100 and target
			// 200 give (200 - 100 - 4) >> 2 = 24.
			int displacement = 
				(targetAddress - refAddress - 4) >> 2;
			int control =  unfixedOp & (~0x1FFFFF);

			// The field still holds the token stored when the reference was emitted. Shifting left
			// by 2 undoes the >> 2 applied then and gives back a byte offset.
			result = (unfixedOp & 0x1FFFFF) << 2;

			assert__2 (fitsImm16 (displacement), "Out-of-range branch in updateForwardRef: " + 
				displacement);

			newWord  = control;
			newWord |= displacement & 0x1FFFFF;
		} 
		else {
			/* A piece of data. */
			int control =  unfixedOp & (~0xFFFF);
			int displacement = (targetAddress - 4);

			// A reference that lies past the start of the constant table is itself a table entry.
			// The whole word becomes a displacement relative to that entry, and the old word is
			// returned unchanged.
			if (refAddress > constantTableOffset) {
				result = unfixedOp;
				newWord = displacement - refAddress;
			} 
			else {
				assert__2 (constantTableOffset != 0, "nonzero constant table!");
				// With the pv bias in place, data displacements are measured from the constant
				// table, not from the entry.
				if (isLargeCS)
					displacement -= constantTableOffset;

				assert__2 (fitsImm16 (displacement), "Out-of-range constant in updateForwardRef: " + 
					displacement + " startConstTable is " + 
					constantTableOffset + " total size " + getIndex () +
					" from label " + theLabel.getName () +
					", nodeCount " + nodeCount + ", opCount " + opCount +
					", isLargeCS " + isLargeCS);
				result = (unfixedOp & 0xFFFF) << 2;

				newWord  = control | (displacement & 0xFFFF);
			}
		}

		setWord (refAddress, newWord);
		return result;
	}

	public void gen_SimpleRet ()
	{
		memory (0x1A, zero, ra, -32767);	/* Branch to $26.*/
	}

	public void gen_break (String string)
		throws CodeGenerationException
	{
		gen_debugprint (string);
		gen_break ();
	}

	/* Trap barrier. */
	public final void gen_trapb ()
	{
		memory (0x18, fp0, fp0, 0); /* trapb */
	}

	/* A trap-breakpoint. */
	public void gen_break ()
	{
		instrCount++;
		/* Should be call_pal bpt. */
		appendWord (0x80);
	}

	public final void gen_debugprint (String string)
		throws CodeGenerationException
	{
		CodeLabel constAddr    = allocateStringCodeConstant (string, false);
		int loadToken = constAddr.genForwardRefToken ();

		loadToken >>= 2;											/* Instruction offset. */
		loadToken &= 0xffff;

		memory (8, a0, pv, loadToken);	/* Load the string address */
		gen_call (513);
	}


	/** Pushes Java Frame elements onto the stack.  Offset is the number of bytes
	 * into the stack already.
	 */
	public final int pushJavaStackElements(Register stackreg,
																				 Register workingReg,
																				 Location object,
																				 Location[] values,
																				 Type[] types,
																				 int offset)
	{
		// The object slot is reserved first but written last. long and double take 16 bytes and
		// everything else takes 8. Example: an object, an int and a long from offset 0 land at 0,
		// 8 and 16, and 32 is returned.
		int objectOffset = offset;

		if (object != null) 
			offset += 8;

		for (int i=0; i < values.length; i++)
			{
				Location res = values[i];
				JavaType resType = (JavaType) types[i];

				RegisterOffset dest32 = new RegisterOffset (offset, stackreg, 1);
				RegisterOffset dest64 = new RegisterOffset (offset, stackreg, 2);

				int size = (resType == JavaType.LONG || resType == JavaType.DOUBLE) ? 16 : 8;

				if (res instanceof RegisterOffset) {
					gen_mov (workingReg, (RegisterOffset)res);
					gen_mov (dest64, workingReg);
				} 
				else if (res instanceof Immediate) {
					gen_mov (workingReg, ((Immediate)res).getValue ());
					gen_mov (dest64, workingReg);
				} 
				else if (res instanceof AlphaFPRegister) { // types are important here
					// A float is stored as 32 bits into its 8-byte slot; a double uses the full
					// width.
					if (size == 16)
						gen_mov (dest64, (AlphaFPRegister)res);
					else
						gen_mov (dest32, (AlphaFPRegister)res);
				} 
				else  {
					gen_mov (dest64, (Register)res);
				}

				offset += size;
			}

		if (object != null) {
			if (object instanceof RegisterOffset) {
				gen_mov (workingReg, (RegisterOffset)object);
				gen_mov (stackreg, objectOffset, workingReg, 2);
			} 
			else {
				gen_mov (stackreg, objectOffset, (Register)object, 2);
			}
		}

		return offset;
	}

	public void gen_retFrame (Type[] types, Location[] returnValues)
		throws CodeGenerationException
	{
		returnEmitted = true;
	
		// stop the Java counter.
		gen_startCycleCounter (3);

		if (isCountingCycles ()) 
			gen_reportCycleCounter ();

		if  (isSynchronized)
			{
				gen_startCycleCounter (143);
				
				gen_mov (a0, frame.cstackObject);
				gen_call (176);

				gen_reportCycleCounter ();
			}
		
		// v0 is 1 on a normal return. The exception path sets 0 and joins at exitMethod, after the
		// return-value moves.
		gen_mov (v0, 1);

		if (returnValues.length > 0)
			{
				Location retval = returnValues[0];
				JavaType resType = (JavaType) types[0];

				// Floating results go in fp0 and everything else in t0. Later steps stomp only t1
				// to t5 and the restored saved registers, so t0 survives to the return.
				if (resType == JavaType.DOUBLE || resType == JavaType.FLOAT) { 
					if (retval instanceof AlphaFPRegister) {
						gen_mov (AlphaConstants.fp0, (AlphaFPRegister)retval);
					} else {
						gen_mov (AlphaConstants.fp0, (RegisterOffset)retval);
					} 
				} 
				else {
					if (retval instanceof Register)
						gen_mov (t0, (Register)retval);
					else if (retval instanceof RegisterOffset)
						gen_mov (t0, (RegisterOffset)retval);
					else
						gen_mov (t0, ((Immediate)retval).getValue ());
				}
			}

		// restore the execution frame
		if (!pureLeaf) {
			// exitMethod is placed before the frame restore, so the exception path also pops the
			// Java frame.
			affixHere  (exitMethod);
			gen_mov    (t3,  frame.cstackEE);
			gen_mov    (t1,  frame.frameLocal);
			gen_mov    (t1,  new RegisterOffset (4*8, t1, 2));
			gen_mov    (new RegisterOffset (1*8, t3, 2), t1); 
		}
		else if (shrinkWrapJavaFrame) {
			affixHere  (exitMethod);
		}


		// All 14 rows are walked; null rows are the ones the constructor left unused.
		for (int i = 0; i < 14; i++) {
			Object reg = savedRegs [i][0];
			RegisterOffset  frameoffset = (RegisterOffset) savedRegs [i][1];
			
			if ( reg != null ) 
				if (reg instanceof AlphaFPRegister)
					gen_mov ((AlphaFPRegister)reg, frameoffset);
				else
					gen_mov ((Register)reg, frameoffset);
		}

		gen_stopCycleCounter (methodTimeLocation);

		gen_mov  (ra, savedRetLoc);
		gen_addLong (sp, sp, frameSize);
		gen_SimpleRet ();

		// Lastly, we are going to place our exit-it slave labels.

		// Everything here is exception handling - if there are no exceptions,
		// it is not emitted.
		if (setExceptionAndExit != null) {
			affixHere  (setExceptionAndExit);

			/* Load a0 with the EE. */
			gen_mov    (a0, frame.cstackEE);
			// Falls through into exitThrown. The public exitThrown entry skips this call when the
			// exception is already set.
			gen_call   (778);

			affixHere  (exitThrown);	/* Don't set the exception, someone already did. */
			
			if (isCountingCycles ()) 
				gen_reportCycleCounter ();
			
			if (isSynchronized) 
				{
					gen_startCycleCounter (143);
					gen_mov    (a0, frame.cstackObject);
					gen_call (176);
					gen_reportCycleCounter ();
					gen_mov    (v0, s0);
				}

			gen_mov    (v0, 0);
			
			/* Branch to the invocation exit. */
			gen_branch (48, zero, exitMethod);
		}

		if (!pureLeaf) {
			// Placed only for non-leaf methods, matching where slowInvoke was allocated and
			// branched to.
			affixHere  (slowInvoke);
			/* The frame is messed up in this case.  Call the slow alloc, and
				 restore the stats. */
			gen_call   (169);
			gen_mov    (t0, frame.cstackEE);
			gen_mov    (t1, new RegisterOffset ( 1*8, t0, 2));
			gen_mov    (jVarsBase, new RegisterOffset ( 3*8, t1, 2));

			/* Branch to the normal method body. */
			gen_branch (48, zero, methodBody);
		}
	}

	public void close ()
		throws CodeGenerationException
	{
		// A stream closed without a return still gets an epilogue, so every allocated exit label
		// is placed.
		if (!returnEmitted)
			gen_retFrame (new Type[] {}, new Location [] {});

		super.close ();

		// Patches the two pv instructions emitted first by the constructor. constantTableOffset is
		// split into low and high halves with the same carry rule as gen_mov(Register, int). When
		// the offset fits 16 bits, the high instruction keeps displacement 0.
		if (isLargeCS) {
			int unfixedOp = retrieveWord (modPVaddr);
			int control = unfixedOp & (~0xFFFF);

			int displacement = constantTableOffset & 0xFFFF;
			int result = control | displacement;
			setWord (modPVaddr, result);

			unfixedOp = retrieveWord (modPVaddr + 4);

			if (!fitsImm16 (constantTableOffset))
				{
					boolean lowWordNeg = (constantTableOffset & 0x8000) != 0;
					int offset = constantTableOffset >> 16;
					
					control =  unfixedOp & (~0xFFFF);
					
					if ((offset != 0) || lowWordNeg)
						{
							if (offset == 0x7FFF)
								{
									if (lowWordNeg)
										{
											offset = 1; // nuthin wrong with overflowing to 0's.
										} 
									else         
										offset = 0;
												// it means no correction necessary. 
								}
							else if (lowWordNeg)
								offset++;
						}

					if (offset != 0)
						setWord (modPVaddr + 4, control | (offset & 0xFFFF));
				}
		}
	}

	/** Returns true if we are counting cycles. */
	public final boolean isCountingCycles () 
	{
		// counterIndexLocation is allocated only when countCycles was passed to the constructor.
		return counterIndexLocation != null;
	}

	/* Stomps t0, t1, t2 */
	public final void gen_startCycleCounter 
		(int index, RegisterOffset indexLoc, RegisterOffset timerLoc)
		throws CodeGenerationException
	{
		// A null timer slot means that kind of counting is off, and nothing is emitted.
		if (timerLoc == null)
			return;

		// With indexLoc null the index is not stored; the per-method timer uses that form.
		if (indexLoc != null) {
			gen_mov (t0, index);
			gen_mov (counterIndexLocation, t0);
		}

		memory (24, t1, t1, 0xC000);			// read the cycle counter
		// The upper half of the sum is the counter's high and low 32-bit halves added modulo 2^32.
		// The logical shift by 36 keeps that sum divided by 16.
		operate (0x12, t1, 0x20, 0x39, t2);// t2 = t1 << 32
		operate (0x10, t1, t2, 0x20, t1);  // t1 = t1 + t2
		operate (0x12, t1, 36, 0x34, t1);  // t1 = t1 >> 36
		gen_mov (timerLoc, t1);
	}

	/* Stomps t0, t1, t2 */
	public final void gen_startCycleCounter (int index)
		throws CodeGenerationException
	{
		if (isCountingCycles ())
			gen_startCycleCounter (index, counterIndexLocation, timeStampLocation);
	}

	/* Stomps t1, t2, t3, t4, t5 */
	public final void gen_stopCycleCounter (RegisterOffset timerLoc)
		throws CodeGenerationException
	{
		if (timerLoc == null)
			return;

		gen_mov (t3, frame.cstackMethod);

		gen_mov (t5, timerLoc); 

		memory (24, t1, t1, 0xC000);			// read the cycle counter
		operate (0x12, t1, 0x20, 0x39, t2);// t2 = t1 << 32
		operate (0x10, t1, t2, 0x20, t1);  // t1 = t1 + t2
		gen_mov (t3, new RegisterOffset (24*6, t3, 2)); // method's invocation context
		operate (0x12, t1, 36, 0x34, t1); // t1 = t1 >> 36

		//
		// here we are computing the delta
		//
		gen_mov (t4, new RegisterOffset (0, t3, 2)); // get timervalue
		// The elapsed time, now minus start, is added to the running total at offset 0 of the
		// invocation context.
		operate (0x10, t1, t5, 0x29, t1);  // ... - start
		operate (0x10, t1, t4, 0x20, t1);  // ... + previous delta
		gen_mov (new RegisterOffset (0, t3, 2), t1); // store result

	}

	/* Stomps t0, t1, a0, a1, a2 */
	public final void gen_reportCycleCounter ()
		throws CodeGenerationException
	{
		if (isCountingCycles()) {
			memory (24, t0, t0, 0xC000);			// read the cycle counter
			// The argument registers are saved around the call, so the method's own a0 to a2
			// survive the report.
			gen_mov    (savedA0Location, a0);
			gen_mov    (savedA1Location, a1);
			gen_mov    (savedA2Location, a2);
			
			/* compute the elapsed time ... */
			
			operate (0x12, t0, 0x20, 0x39, t1);// t1 = t0 << 32
			operate (0x10, t0, t1, 0x20, t0);  // t0 = t0 + t1
			operate (0x12, t0, 36, 0x34, a2); // a2 = t0 >> 36
			gen_mov    (a1, timeStampLocation);
			gen_mov    (a0, counterIndexLocation);
			gen_call (800);
			gen_mov    (counterIndexLocation, zero); // don't loop on exception
			gen_mov    (a0, savedA0Location);
			gen_mov    (a1, savedA1Location);
			gen_mov    (a2, savedA2Location);
		}
	}
}
