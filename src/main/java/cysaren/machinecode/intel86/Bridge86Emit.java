/*
 * Translates the compiler's Java-level operations into x86 instructions, written to the one
 * Arch86CodeStream created in the constructor. Covered are moves, constants, integer, long and
 * floating arithmetic, conversions, compare-and-branch, field and array access, allocation, type
 * tests, invocation, monitors and switches. Most operations branch on the run-time class of their
 * Location operands: Register, RegisterOffset (a memory slot), Immediate, ImmediateLong or an x87
 * register. They use ACC and ESI, and sometimes EBX, ECX and EDX, as scratch, and save on the
 * machine stack the registers they must keep. A long occupies two memory words reached through
 * getSecondHalf. A float or double held in an x87 register is replaced by pushing the new value,
 * exchanging it into its slot and popping the displaced value into savedFPU[0]. Constant-pool
 * entries come through resolveConstantPoolEntry, and larger operations call numbered runtime
 * routines.
 */
package cysaren.machinecode.intel86;

import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.UnusedLocation;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.BridgeEmitter;
import cysaren.machinecode.CodeConsts;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.IntegerType;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;
import cysaren.metajava.Method;
import cysaren.metajava.PrimitiveType;
import cysaren.metajava.ReferenceType;

/**
 * Holds the state for emitting one method's code and implements every JavaOpEmitter operation as a
 * fixed instruction sequence. The code stream, frame and method properties are bound in the
 * constructor and used by every operation that follows.
 */
public class Bridge86Emit extends BridgeEmitter implements JavaOpEmitter, CodeStreamEmitter,
                                                           x86Constants, CodeConsts {

    /**
     * Receives the instructions emitted by this class. It also supplies labels, the x87 save slots
     * savedFPU, the shared exitThrown label and the cycle-counter calls.
     */
    protected Arch86CodeStream cs;
    /**
     * The same frame object passed to the constructor. It is read for the execution-environment
     * slot cstackEE, the target machine used for type sizes, and the frame fields used by
     * loadKnownException.
     */
    private Intel86Frame frame;
    /**
     * Method name, recorded by entry.
     */
    protected String name; 
    /**
     * Properties of the method being compiled. Only maxLocals is read, to compute stackOffset.
     */
    private MethodProperties props;
    /**
     * Computed once in the constructor from the local-variable count and not changed afterwards.
     */
    private int stackOffset;
    /**
     * Maps each dotted class name to its slash-separated form, so resolveConstantPoolEntry builds
     * that string only once per class for this emitter.
     */
    private Hashtable classNameCache;


    /**
     * The frame must be an Intel86Frame; the cast fails with ClassCastException for any other
     * kind. The stream is told whether the method is synchronized and whether cycle counting and
     * method counting are wanted.
     */
    public Bridge86Emit(Frame frame, ProcessorInfo target, 
			int nodeCount, int opCount,
			boolean countCycles, boolean countMethods) {
	Intel86Frame i86Frame = (Intel86Frame) frame;
	// A failure to build the stream is printed with its stack trace and then rethrown. The
	// constructor has no throws clause, so CodeGenerationException must be unchecked. That is also
	// why initializeClass and getPendingException can raise it without declaring it.
	try {
        this.cs = new Arch86CodeStream(frame, target,
                    i86Frame.isSynchronized, countCycles, countMethods);
	} catch (CodeGenerationException e) {
	    System.out.println("code generation exception " + e);
	    System.out.println("stack trace:");
	    e.printStackTrace();
	    throw e;
	}
	this.frame = (Intel86Frame) frame;
	// The properties come from the frame just stored.
	this.props = this.frame.getMethodProperties();
	this.classNameCache = new Hashtable();
	// Four bytes per local plus 40: a method with 3 locals gives 52, and one with 10 locals gives
	// 80.
	this.stackOffset = props.maxLocals * 4 +40;
    }
    

// ----- Document Class Operations ----- 
    public void comment(String text) throws CodeGenerationException {
    }
    
    public void printMessage(String message) {cs.gen_debugprint(message);}
    public void breakpoint(String message) {cs.gen_break(message);}
    /**
     * Labels come from the code stream as CodeLabel objects. label, jump and the branch helpers
     * cast each Label back to CodeLabel, so any label handed back to them must be one made here.
     */
    public Label newLabel(String name) throws CodeGenerationException {
	return cs.allocateLabel(name, true);
    }
    /**
     * Same as the named form with the fixed name anonymous. Names need not be unique; many labels
     * below share one name.
     */
    public Label newLabel() throws CodeGenerationException {
	return cs.allocateLabel("anonymous", true);
    }

    /**
     * Binds the label to the current stream position. Branches emitted both before and after this
     * call may target it, as the forward jumps to jumparound below rely on.
     */
    public void label(Label label) throws CodeGenerationException {
	cs.affixHere((CodeLabel) label);
    }

    // Calls into the runtime at a loop head when the flag word is set.
    public void markLoopEntry() {
        // ACC receives an address through fixup 801 and is then replaced by the word stored at
        // that address. Only that word decides whether the runtime call is made.
        cs.gen_movFixup(x86Constants.ACC, 801);
        cs.gen_mov(x86Constants.ACC, new RegisterOffset(0, x86Constants.ACC, 1));
        // The skip label is placed after the call, so a zero word costs one load, one compare and
        // one branch.
        CodeLabel label = cs.allocateLabel("noPreempt", true);
        cs.gen_cmp(x86Constants.ACC, 0);
        cs.gen_branch(x86Constants.EQ, label);
        // ECX and EDX are saved around routine 802. ACC is not saved, and its earlier contents are
        // overwritten by this sequence whether or not the call runs.
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(x86Constants.EDX);
        cs.gen_call(802);
        cs.gen_pop(x86Constants.EDX);
        cs.gen_pop(x86Constants.ECX);
        cs.affixHere(label);
    }

    /**
     * Only records the method name. No code is emitted and the parameter locations are not read.
     */
    public void entry(String name, Location[] parameters) throws CodeGenerationException {
        this.name = name;
    }

    /**
     * Emits nothing; return code comes from returnAndExit.
     */
    public void end() {}

    // Operations used by the downcompiler to implement the Ret opcode.

    public void returnAndExit(Type[] types, Location[] returnValues) 
        throws CodeGenerationException {
        // The code stream emits the frame teardown and the return of the given values, with their
        // types.
        cs.gen_retFrame(types, returnValues);
    }

    /**
     * Closes the code stream once all operations for the method have been emitted.
     */
    public void finalizeCS() throws CodeGenerationException {
	    cs.close();
    }

    public CodeStream getCodeStream() {
        return cs;
    }

    // emit helpers!

    private final void movLocation(Register register, Location data)
	throws CodeGenerationException {
	// Loads a 32-bit source into a register according to its kind: register to register, memory to
	// register, or an immediate. Any other Location is cast to Immediate, so long constants and
	// x87 registers are not valid sources here.
	if (data instanceof Register) {
	    cs.gen_mov(register, (Register)data);
	}
	else if (data instanceof RegisterOffset) {
	    cs.gen_mov(register, (RegisterOffset)data);
	}
	else {
	    cs.gen_mov(register, ((Immediate)data).getValue(), false);
	}
    }

    // Emits code to get the constant pool entry of the reference into ACC.
    // If the defining class requires deferred resolution, the pool entry is
    // resolved at run time.

    private final void resolveConstantPoolEntry(Metaobject metaobject,
						ConstantPoolReference reference,
						boolean ecxIsSafe) {
	// Resolution is eager by default. It is deferred only when the defining class of a non-null
	// metaobject asks for it.
	boolean lateResolve = false;
	int poolIndex = reference.getIndex();
	String className = reference.getOwner().getName();
		
	// Looks up the slash form of the owner's name and stores it on first use; a.b.C becomes a/b/C.
	String mangledName = (String) classNameCache.get(className);
	if (mangledName == null) {
	    mangledName = className.replace('.','/');
	    classNameCache.put(className, mangledName);
	}

	// If asking the defining class raises MetaclassLoaderException, the entry is treated as
	// needing deferred resolution. A load failure therefore leads to the run-time path rather than
	// to an error here.
	if (metaobject != null) {
	    Metaclass definer = metaobject.getDefiningClass();
	    try {lateResolve = definer.requiresDeferredResolution();}
	    catch (MetaclassLoaderException e) {lateResolve = true;}
	}
	// The parameter is overwritten here. Because of that, the push and pop of ECX around the
	// resolver call below are emitted on every deferred path.
	ecxIsSafe = false;

	// Deferred path: ACC first receives the owner. A direct reference loads the owner's class name
	// as an immediate with index 0. An indirect one first resolves the owner's own reference,
	// recursing until a direct owner is reached.
	if (lateResolve) {
	    if (reference.isDirect()) {
		cs.gen_movImm(x86Constants.ACC, className, 0, 0);
	    } else {
		resolveConstantPoolEntry(reference.getOwner(), 
					 reference.getOwnerReference(), 
					 ecxIsSafe);
	    }
	    // The resolver is called through ECX, so ECX is overwritten there and saved around the
	    // call.
	    if (!ecxIsSafe) cs.gen_push(x86Constants.ECX);
	    // By fixup, ESI gets the address of the pool slot for this class name and index. The word
	    // held in that slot is the routine called, with ACC carrying the owner from the step
	    // above. ESI is changed on this path.
	    cs.gen_constantPoolFixup(x86Constants.ESI, mangledName, poolIndex);
	    cs.gen_mov(x86Constants.ECX, new RegisterOffset(0, x86Constants.ESI, 1));
	    cs.gen_call(x86Constants.ECX);
	    if (!ecxIsSafe) cs.gen_pop(x86Constants.ECX);
	} else {
	    // Eager path: one immediate load into ACC, whose value the stream ties to the class name
	    // and pool index. No call is made and no other register is touched.
	    cs.gen_movImm(x86Constants.ACC, className, poolIndex, 0);
	}
    }

    /****************************************
     *
     * Implementation of JavaOpEmitter ops!!
     *
     ****************************************/

    // Data Movement ------------------------------------------------------------------

    public void copy(Location dest, Location source)
        throws CodeGenerationException {
        // Identical Location objects need no code. Distinct objects describing the same place
        // still produce a move.
        if (dest == source) return;
        // x87 destination: push the source on top (offset 0, nothing pushed yet) and exchange it
        // into dest, whose index is shifted by one for the push. Then pop the displaced old value
        // into savedFPU[0], which leaves the stack depth as it was.
        if (dest instanceof Intel86FPRegister) {
        Intel86FPRegister d = (Intel86FPRegister)dest;
            if (source instanceof RegisterOffset) {
                cs.gen_fld((RegisterOffset)source);
            } else {
                cs.gen_fld((Intel86FPRegister)source, 0);
            }   
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        } else if (dest instanceof Register) {
            // General register destination: movLocation handles register, memory and immediate
            // sources.
            movLocation((Register)dest, source);
        } else {
        // Anything else is treated as a memory slot.
        RegisterOffset destRO = (RegisterOffset)dest;
            // fld pushes a copy of the x87 register and fstp writes and pops it, so the register
            // keeps its value and the depth is restored.
            if (source instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister)source, 0);
                cs.gen_fstp(destRO);
            } else if (source instanceof Register) {
                cs.gen_mov(destRO, (Register) source);
            } else if (source instanceof RegisterOffset) {
            RegisterOffset src = (RegisterOffset)source;
                // x86 has no memory-to-memory mov, so the value passes through ACC, which is
                // overwritten.
                cs.gen_mov(x86Constants.ACC, src);
                cs.gen_mov(destRO, x86Constants.ACC);
                // A two-word source also copies its second half; the source's allocation size
                // decides this.
                if (src.getAllocSize() == 2) {
                    cs.gen_mov(x86Constants.ACC, src.getSecondHalf());
                    cs.gen_mov(destRO.getSecondHalf(), x86Constants.ACC);
                }
            } else if (source instanceof Immediate) {
                cs.gen_mov(destRO, ((Immediate)source).getValue());
            } else {
            // The remaining case is a long constant, written low word first and then high word.
            ImmediateLong val = (ImmediateLong)source;
                cs.gen_mov(destRO, val.getValueLo());
                cs.gen_mov(destRO.getSecondHalf(), val.getValueHi());
            }
        }
    }

    // Branching and Comparison --------------------------------------------------------

    public void jump(Label dest) throws CodeGenerationException { 
        // Unconditional branch; dest must be a CodeLabel from this emitter.
        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
    }

    // Constants ------------------------------------------------------------------------

    // CONST_NULL
    public void loadNullConstant(Location dest)
        throws CodeGenerationException {
        // Null is the word 0. A destination that is not a register is taken to be memory.
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, 0, false);
        } else {
            cs.gen_mov((RegisterOffset)dest, 0);
        }
    }
  
    // CONST
    public void loadIntConstant(Location dest, int value)
        throws CodeGenerationException {
        // Register or memory store of the constant. Any other destination kind fails the cast.
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, value, false);
        } else {
            cs.gen_mov((RegisterOffset)dest, value);
        }
    }

    // CONST_
    public void loadLongConstant(Location dest, long value)
        throws CodeGenerationException {
    // Splits the value into words. For 4294967298 (2^32 + 2), lo is 2 and hi is 1. For -1 both
    // halves are -1, because >> is an arithmetic shift.
    int lo = (int)value, hi = (int)(value >> 32);
    RegisterOffset destination = (RegisterOffset)dest;
        // Long constants go only to a two-word memory slot.
        CodeStream.assert__2(dest instanceof RegisterOffset,
                    "loadLongConstant: can only use memory as target");
        CodeStream.assert__2(dest.getAllocSize() == 2, 
                    "loadLongConstant: long target has wrong size");
        // The low word goes at the slot address and the high word in its second half.
        cs.gen_mov((RegisterOffset)dest, lo);
        cs.gen_mov(destination.getSecondHalf(), hi);
    }
  
    /**
     * Memory, the x87 top and other x87 registers each take a different sequence.
     */
    public void loadFloatConstant(Location dest, float value)
        throws CodeGenerationException {
        // A memory destination receives the float's IEEE bit pattern as an int; 1.0f is stored as
        // 0x3F800000.
        if (dest instanceof RegisterOffset) {
            loadIntConstant(dest, Float.floatToIntBits(value));
        } else if (dest == x86Constants.FP0) {
            cs.gen_fstp(cs.savedFPU[0]);
            cs.gen_fldf(value);
        } else {
            // Any other x87 register: push the constant, exchange it into dest (offset 1 for the
            // push) and pop the old value.
            cs.gen_fldf(value);
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }
  
    /**
     * Same three cases as loadFloatConstant, for a 64-bit constant.
     */
    public void loadDoubleConstant(Location dest, double value)
        throws CodeGenerationException {
        // A memory destination gets the raw 64-bit pattern through loadLongConstant, so it must be
        // a two-word slot.
        if (dest instanceof RegisterOffset) {
            loadLongConstant(dest, Double.doubleToLongBits(value));
        } else if (dest == x86Constants.FP0) {
            cs.gen_fstp(cs.savedFPU[0]);
            cs.gen_fldd(value);
        } else {
            cs.gen_fldd(value);
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }
  
    /**
     * The string is identified by the name of the reference's owner class and the reference's pool
     * index, not by the value argument.
     */
    public void loadStringConstant(Location dest, String value, ConstantPoolReference reference) 
	throws CodeGenerationException {
	Register destReg = x86Constants.ACC;
	Metaclass definer = reference.getOwner();
	String className = definer.getName();

	// A register destination receives the string directly; any other destination is filled through
	// ACC.
	if (dest instanceof Register) destReg = (Register)dest;

	cs.gen_movStringConstant(destReg, className, reference.getIndex());
	// When ACC was used, the destination is treated as memory and receives the value from ACC.
	if (destReg == x86Constants.ACC) cs.gen_mov((RegisterOffset)dest, destReg);
    }

    // Arithmetic ---------------------------------------------------------------------

    public void addInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        // The sum is built in ACC unless the destination is a register, in which case it is built
        // there.
        Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest; 
        // When the destination register also holds source2, loading source1 first would destroy
        // source2. So source1 is added into that register instead; addition commutes, so the sum
        // is unchanged.
        if (destReg == source2) { // dest == source2
            if (source1 instanceof Register) {
                cs.gen_add(destReg, (Register) source1);
            } else if (source1 instanceof RegisterOffset) {
                cs.gen_add(destReg, (RegisterOffset) source1);
            } else {
                cs.gen_add(destReg, ((Immediate)source1).getValue(), false);
            }
        } else {
            // Otherwise load source1 into the work register, then add source2.
            movLocation(destReg, source1);
            if (source2 instanceof Register) {
                cs.gen_add(destReg, (Register) source2);
            } else if (source2 instanceof RegisterOffset) {
                cs.gen_add(destReg, ((RegisterOffset) source2));
            } else {
                cs.gen_add(destReg, ((Immediate)source2).getValue(), false);
            }
            // A memory destination receives the sum from ACC.
            if (destReg == x86Constants.ACC) 
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }

    /**
     * Longs live in two-word memory slots. The low words are added with add, then the high words
     * with adc, so the carry out of the low half is included. For example, 0x00000000_FFFFFFFF + 1
     * gives a low word of 0 with carry 1, and the high word becomes 0 + 0 + 1.
     */
    public void addLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;      
        // Constant first operand: source2 is loaded into ACC and the constant's halves are added
        // to it. Both operands may be constants, in which case the sum is still computed at run
        // time.
        if (source1 instanceof ImmediateLong) {
        ImmediateLong s1 = (ImmediateLong)source1;
            if (source2 instanceof ImmediateLong) {
                cs.gen_mov(x86Constants.ACC, ((ImmediateLong)source2).getValueLo(), false);
            } else {
                cs.gen_mov(x86Constants.ACC, (RegisterOffset)source2);
            }
            cs.gen_add(x86Constants.ACC, s1.getValueLo(), true);
            cs.gen_mov(destination, x86Constants.ACC);
            if (source2 instanceof ImmediateLong) {
                // The high word is loaded with mov, which leaves the flags unchanged on x86, so
                // adc still sees the carry from the low add.
                cs.gen_mov(x86Constants.ACC, ((ImmediateLong)source2).getValueHi(), true);
            } else {
                cs.gen_mov(x86Constants.ACC, ((RegisterOffset)source2).getSecondHalf());
            }
            cs.gen_adc(x86Constants.ACC, s1.getValueHi());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        } else if (source2 instanceof ImmediateLong) {
        RegisterOffset addend1 = (RegisterOffset)source1;
        ImmediateLong s2 = (ImmediateLong)source2;
            cs.gen_mov(x86Constants.ACC, addend1);
            cs.gen_add(x86Constants.ACC, s2.getValueLo(), true);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, addend1.getSecondHalf());
            cs.gen_adc(x86Constants.ACC, s2.getValueHi());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        } else {
        // Both operands in memory, each half passed through ACC.
        RegisterOffset addend1 = (RegisterOffset)source1;
        RegisterOffset addend2 = (RegisterOffset)source2;
            cs.gen_mov(x86Constants.ACC, addend1);
            cs.gen_add(x86Constants.ACC, addend2);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, addend1.getSecondHalf());
            cs.gen_adc(x86Constants.ACC, addend2.getSecondHalf());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        }
    }
    
    /**
     * Float and double share one instruction sequence. The operand width is carried by the memory
     * operands' sizes.
     */
    public void addFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        addDouble(dest, source1, source2);
    }
  
    /**
     * Three destination cases: the x87 top (FP0), a memory slot, or another x87 register. The
     * integer passed with a register operand offsets its index for values pushed or popped earlier
     * in the same sequence.
     */
    public void addDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        if (dest == x86Constants.FP0) {
            // The top already holds source1: add source2 into it in place.
            if (source1 == x86Constants.FP0) {
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fadd((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fadd((RegisterOffset)source2);
                }
            } else if (source2 == x86Constants.FP0) {
                // The top holds source2: add source1 into it; addition commutes.
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fadd((Intel86FPRegister)source1, 0);
                } else {
                    cs.gen_fadd((RegisterOffset)source1);
                }
            } else {
                // Neither source is the top. Popping the old top into savedFPU[0] moves every
                // register down one place, hence the -1 when loading source1. After that push the
                // depth is back to normal, so source2 uses offset 0.
                cs.gen_fstp(cs.savedFPU[0]);
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fld((Intel86FPRegister) source1, -1);
                } else {
                    cs.gen_fld((RegisterOffset) source1);
                }
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fadd((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fadd((RegisterOffset)source2);
                }
            }
        } else if (dest instanceof RegisterOffset) {
            // Memory destination: build the result on a pushed temporary and pop it into dest,
            // leaving the depth unchanged. source2 needs offset 1 because of the push.
            if (source1 instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister) source1, 0);
            } else {
                cs.gen_fld((RegisterOffset) source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fadd((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fadd((RegisterOffset)source2);
            }
            // The pop that stores the result also removes the temporary.
            cs.gen_fstp((RegisterOffset)dest);
        } else {
        // Any other x87 register as destination.
        Intel86FPRegister d=(Intel86FPRegister)dest;
            if (source1 instanceof Intel86FPRegister) {
                // If dest already holds source1, push source2 and let faddp add it into dest and
                // pop it. The early return skips the exchange sequence.
                if (source1 == d) {
                    if (source2 instanceof RegisterOffset) {
                        cs.gen_fld((RegisterOffset)source2);
                    } else {
                        cs.gen_fld((Intel86FPRegister)source2, 0);
                    }
                    cs.gen_faddp(d, x86Constants.FP0, 1);
                    return;
                } else {
                    // Otherwise build source1 + source2 on a pushed temporary, exchange it into
                    // dest and pop dest's old value into savedFPU[0].
                    cs.gen_fld((Intel86FPRegister)source1, 0);
                }
            } else {
                cs.gen_fld((RegisterOffset)source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fadd((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fadd((RegisterOffset)source2);
            }
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }
  
    /**
     * Same register choice as addInt. Subtraction does not commute, so the case where the
     * destination holds source2 needs its own sequence.
     */
    public void subInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest; 
        // The destination register holds source2: negate it and add source1, since s1 + (-s2) = s1
        // - s2. For example, s1 = 10 and s2 = 3 gives -3 + 10 = 7.
        if (destReg == source2) { // dest == source2
            cs.gen_neg(destReg);
            if (source1 instanceof Register) {
                cs.gen_add(destReg, (Register) source1);
            } else if (source1 instanceof RegisterOffset) {
                cs.gen_add(destReg, (RegisterOffset) source1);
            } else if (source1 instanceof Immediate) {
                cs.gen_add(destReg, ((Immediate)source1).getValue(), false);
            }
        } else {
            // Otherwise load source1 and subtract source2 in that order; a memory destination then
            // receives ACC.
            movLocation(destReg, source1);
            if (source2 instanceof Register) {
                cs.gen_sub(destReg, (Register) source2);
            } else if (source2 instanceof RegisterOffset) {
                cs.gen_sub(destReg, (RegisterOffset) source2);
            } else {
                cs.gen_sub(destReg, ((Immediate)source2).getValue(), false);
            }
            if (destReg == x86Constants.ACC)
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }
  
    /**
     * Subtracts the low words with sub, then the high words with sbb to take in the borrow. For
     * example, 0x00000001_00000000 - 1: the low word gives 0 - 1 = 0xFFFFFFFF with a borrow, the
     * high word 1 - 0 - 1 = 0, so the result is 0x00000000_FFFFFFFF.
     */
    public void subLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        if (source1 instanceof ImmediateLong) {
        ImmediateLong minuend = (ImmediateLong)source1;
            // Constant minuend: it is loaded into ACC first, since the operation must start from
            // source1.
            cs.gen_mov(x86Constants.ACC, minuend.getValueLo(), false);
            if (source2 instanceof ImmediateLong) {
                cs.gen_sub(x86Constants.ACC, ((ImmediateLong)source2).getValueLo(), true);
            } else {
                cs.gen_sub(x86Constants.ACC, (RegisterOffset)source2);
            }
            cs.gen_mov(destination, x86Constants.ACC);
            // mov keeps the borrow from the low-word subtraction intact for sbb.
            cs.gen_mov(x86Constants.ACC, minuend.getValueHi(), true);
            if (source2 instanceof ImmediateLong) {
                cs.gen_sbb(x86Constants.ACC, ((ImmediateLong)source2).getValueHi());
            } else {
                cs.gen_sbb(x86Constants.ACC, ((RegisterOffset)source2).getSecondHalf());
            }
        } else if (source2 instanceof ImmediateLong) {
        // Constant subtrahend: the memory minuend goes into ACC and the constant halves are
        // subtracted.
        RegisterOffset minuend = (RegisterOffset)source1;
        ImmediateLong subtrahend = (ImmediateLong)source2;
            cs.gen_mov(x86Constants.ACC, minuend);
            cs.gen_sub(x86Constants.ACC, subtrahend.getValueLo(), true);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, minuend.getSecondHalf());
            cs.gen_sbb(x86Constants.ACC, subtrahend.getValueHi());
        } else {
        RegisterOffset minuend = (RegisterOffset)source1;
        RegisterOffset subtrahend = (RegisterOffset)source2;
            cs.gen_mov(x86Constants.ACC, minuend);
            cs.gen_sub(x86Constants.ACC, subtrahend);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, minuend.getSecondHalf());
            cs.gen_sbb(x86Constants.ACC, subtrahend.getSecondHalf());
      }
        // Each branch leaves the high-word result in ACC, so this one store serves all three.
        cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
    }
  
    /**
     * Shares subDouble's sequence; the width comes from the memory operands.
     */
    public void subFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        subDouble(dest, source1, source2);
    }

    /**
     * Same structure as addDouble, but operand order matters, so the reversed subtract is used
     * where the top holds source2.
     */
    public void subDouble(Location dest, Location source1, Location source2) 
        throws CodeGenerationException {
        // The top is the destination.
        if (dest == x86Constants.FP0) {
            if (source1 == x86Constants.FP0) {
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fsub((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fsub((RegisterOffset)source2);
                }
            } else if (source2 == x86Constants.FP0) {
                // The top holds source2: fsubr computes source1 minus the top, reversing the usual
                // order so the result is still source1 - source2.
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fsubr((Intel86FPRegister)source1, 0);
                } else {
                    cs.gen_fsubr((RegisterOffset)source1);
                }
            } else {
                // Pop the old top, load source1 (offset -1 after the pop), then subtract source2
                // from it.
                cs.gen_fstp(cs.savedFPU[0]);
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fld((Intel86FPRegister) source1, -1);
                } else {
                    cs.gen_fld((RegisterOffset) source1);
                }
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fsub((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fsub((RegisterOffset)source2);
                }
            }
        } else if (dest instanceof RegisterOffset) {
            // Memory destination: push source1, subtract source2 (offset 1 for the push), then pop
            // into dest.
            if (source1 instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister) source1, 0);
            } else {
                cs.gen_fld((RegisterOffset) source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fsub((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fsub((RegisterOffset)source2);
            }
            cs.gen_fstp((RegisterOffset)dest);
        } else {
        // Any other x87 register as destination.
        Intel86FPRegister d=(Intel86FPRegister)dest;
            if (source1 instanceof Intel86FPRegister) {
                // dest already holds source1: push source2, let fsubp combine it into dest and pop
                // it, then return without the exchange.
                if (source1 == d) {
                    if (source2 instanceof RegisterOffset) {
                        cs.gen_fld((RegisterOffset)source2);
                    } else {
                        cs.gen_fld((Intel86FPRegister)source2, 0);
                    }
                    cs.gen_fsubp(d, x86Constants.FP0, 1);
                    return;
                } else {
                    // Otherwise compute on a pushed copy of source1, then exchange it into dest
                    // and pop the old value.
                    cs.gen_fld((Intel86FPRegister)source1, 0);
                }
            } else {
                cs.gen_fld((RegisterOffset)source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fsub((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fsub((RegisterOffset)source2);
            }
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }
  
    /**
     * Chooses between the three-operand multiply-by-immediate form and the two-operand form,
     * depending on where the operands are.
     */
    public void mulInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        // One source is a constant and the other source and the destination are registers: the
        // three-operand form writes dest directly with no scratch register.
        if ((source1 instanceof Immediate)&&(source2 instanceof Register)&&(dest instanceof Register)) {
            cs.gen_mul((Register)dest, (Register)source2, ((Immediate)source1).getValue());
        } else if ((source2 instanceof Immediate)&&(source1 instanceof Register)&&(dest instanceof Register)) {
            cs.gen_mul((Register)dest, (Register)source1, ((Immediate)source2).getValue());
        } else {
            // Otherwise the product is built in d: the destination register, or ACC for a memory
            // destination.
            Register d;
            if (dest instanceof Register) d=(Register)dest;
            else d=x86Constants.ACC;
            // d already holds source1: multiply it by source2 in place. A constant uses the
            // three-operand form with d as both source and target.
            if (d == source1) {
                if (source2 instanceof RegisterOffset) {
                    cs.gen_mul(d, (RegisterOffset)source2);
                } else if (source2 instanceof Immediate) {
                    cs.gen_mul(d, d, ((Immediate)source2).getValue());
                } else {
                    cs.gen_mul(d, (Register)source2);
                }
            } else if (d == source2) {
                // d holds source2: multiplication commutes, so multiply d by source1 in place.
                if (source1 instanceof RegisterOffset) {
                    cs.gen_mul(d, (RegisterOffset)source1);
                } else if (source1 instanceof Immediate) {
                    cs.gen_mul(d, d, ((Immediate)source1).getValue());
                } else {
                    cs.gen_mul(d, (Register)source1);
                }
            } else {
                // d holds neither source: load source1 into d first.
                movLocation(d, source1);
                if (source2 instanceof RegisterOffset) {
                    cs.gen_mul(d, (RegisterOffset)source2);
                } else if (source2 instanceof Immediate) {
                    cs.gen_mul(d, d, ((Immediate)source2).getValue());
                } else {
                    cs.gen_mul(d, (Register)source2);
                }
            }
            // A memory destination receives the product from ACC. For a register destination d is
            // that register.
            if (dest instanceof Register) cs.gen_mov((Register)dest, d);
            else cs.gen_mov((RegisterOffset)dest, d);
        } 
    }
  
    /**
     * The 64-bit product is computed by runtime routine 768. Each operand is pushed high word then
     * low word, so in memory its low word sits at the lower address. The product comes back with
     * the low word in ACC and the high word in EDX.
     */
    public void mulLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset d = (RegisterOffset)dest;
        // EDX is saved first, because memory operands are staged through it and the routine
        // returns the high word in it.
        cs.gen_push(x86Constants.EDX);
        if (source1 instanceof RegisterOffset) {
        RegisterOffset m1 = (RegisterOffset)source1;
            // Two words are pushed per memory operand, staged through EDX and ACC; ACC is
            // overwritten.
            cs.gen_mov(x86Constants.EDX, m1.getSecondHalf());
            cs.gen_mov(x86Constants.ACC, m1);
            cs.gen_push(x86Constants.EDX);
            cs.gen_push(x86Constants.ACC);
        } else {
        ImmediateLong m1 = (ImmediateLong)source1;
            cs.gen_push(m1.getValueHi());
            cs.gen_push(m1.getValueLo());
        }
        if (source2 instanceof RegisterOffset) {
        RegisterOffset m2 = (RegisterOffset)source2;
            cs.gen_mov(x86Constants.EDX, m2.getSecondHalf());
            cs.gen_mov(x86Constants.ACC, m2);
            cs.gen_push(x86Constants.EDX);
            cs.gen_push(x86Constants.ACC);
        } else {
        ImmediateLong m2 = (ImmediateLong)source2;
            cs.gen_push(m2.getValueHi());
            cs.gen_push(m2.getValueLo());
        }
        cs.gen_call(768);
        cs.gen_mov(d, x86Constants.ACC);
        cs.gen_mov(d.getSecondHalf(), x86Constants.EDX);
        // Drops the four operand words (16 bytes). EDX is restored only after the result has been
        // stored, so the high word is not lost.
        cs.gen_add(x86Constants.ESP, 16, false);
        cs.gen_pop(x86Constants.EDX);
    }    
  
    /**
     * Shares mulDouble's sequence; the width comes from the memory operands.
     */
    public void mulFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        mulDouble(dest, source1, source2);
    }
  
    /**
     * Same structure as addDouble. Multiplication commutes, so the case where the top holds
     * source2 mirrors the case where it holds source1.
     */
    public void mulDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        // The top is the destination.
        if (dest == x86Constants.FP0) {
            if (source1 == x86Constants.FP0) {
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fmul((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fmul((RegisterOffset)source2);
                }
            } else if (source2 == x86Constants.FP0) {
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fmul((Intel86FPRegister)source1, 0);
                } else {
                    cs.gen_fmul((RegisterOffset)source1);
                }
            } else {
                // Neither source is the top: pop the old top, load source1 at offset -1, then
                // multiply by source2.
                cs.gen_fstp(cs.savedFPU[0]);
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fld((Intel86FPRegister) source1, -1);
                } else {
                    cs.gen_fld((RegisterOffset) source1);
                }
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fmul((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fmul((RegisterOffset)source2);
                }
            }
        } else if (dest instanceof RegisterOffset) {
            // Memory destination: multiply on a pushed temporary and pop the result into dest.
            if (source1 instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister) source1, 0);
            } else {
                cs.gen_fld((RegisterOffset) source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fmul((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fmul((RegisterOffset)source2);
            }
            cs.gen_fstp((RegisterOffset)dest);
        } else {
        Intel86FPRegister d=(Intel86FPRegister)dest;
            if (source1 instanceof Intel86FPRegister) {
                // dest holds source1: push source2, multiply it into dest with fmulp and pop it.
                if (source1 == d) {
                    if (source2 instanceof RegisterOffset) {
                        cs.gen_fld((RegisterOffset)source2);
                    } else {
                        cs.gen_fld((Intel86FPRegister)source2, 0);
                    }
                    cs.gen_fmulp(d, x86Constants.FP0, 1);
                    return;
                } else {
                    cs.gen_fld((Intel86FPRegister)source1, 0);
                }
            } else {
                cs.gen_fld((RegisterOffset)source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fmul((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fmul((RegisterOffset)source2);
            }
            // Exchange the product into dest and pop the old value.
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }

    public void divInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

        // The processor can't cope with x / -1 when the dividend is Integer.MIN_VALUE:
        // it overflows and raises an exception.  The fixups here depend
        // on the values of the source operands.

        boolean requireTest = true,
                mustTest1 = true,
                mustTest2 = true;
        CodeLabel endOperation = null,
                  doDivide = null;

        // A constant dividend decides how much run-time checking is needed. Any value other than
        // Integer.MIN_VALUE cannot overflow, so no test is emitted.
        if (source1 instanceof Immediate) {
            int val1 = ((Immediate)source1).getValue();
            if (val1 != Integer.MIN_VALUE) {
                requireTest = false;
            } else if (source2 instanceof Immediate) {
                // Both operands are constants with MIN_VALUE as dividend.
                int val2 = ((Immediate)source2).getValue();
                // A divisor of -1 gives Integer.MIN_VALUE itself in Java, because the quotient
                // wraps. That constant is stored and no division is emitted.
                if (val2 == -1) {
                    loadIntConstant(dest, val1);
                    return;
                } else {
                    // MIN_VALUE divided by any other constant cannot overflow.
                    requireTest = false;
                    mustTest2 = false;
                }
            } else {
                // MIN_VALUE over a variable divisor: the dividend is known, so only the divisor
                // test is needed.
                mustTest1 = false;
            }
        }

        // Labels are allocated only when a run-time test will be emitted. Otherwise doDivide and
        // endOperation stay null and are never placed.
        if (requireTest) {
            endOperation = cs.allocateLabel("divInt:endOperation", true);
            doDivide = cs.allocateLabel("divInt:doDivide", true);
        }
        // EBX is saved because it carries the divisor.
        cs.gen_push(x86Constants.EBX);
        if (source1 instanceof Register) {
            cs.gen_mov(x86Constants.ACC, (Register)source1);
        } else if (source1 instanceof Immediate) {
            cs.gen_mov(x86Constants.ACC, ((Immediate)source1).getValue(), false);
        } else {
            cs.gen_mov(x86Constants.ACC, (RegisterOffset)source1);
        }
        if (source2 instanceof RegisterOffset) {
            cs.gen_mov(x86Constants.EBX, (RegisterOffset)source2);
        } else if (source2 instanceof Register) {
            cs.gen_mov(x86Constants.EBX, (Register)source2);
        } else {
            cs.gen_mov(x86Constants.EBX, ((Immediate)source2).getValue(), false);
        }

        if (requireTest) {
            if (mustTest1) {
                // A dividend other than MIN_VALUE goes straight to the divide.
                cs.gen_cmp(x86Constants.ACC, Integer.MIN_VALUE);
                cs.gen_branch(x86Constants.NE, doDivide);
            }
            if (mustTest2) {
                // Divisor -1 reached with dividend MIN_VALUE: skip the divide. ACC still holds
                // MIN_VALUE, which is the Java result.
                cs.gen_cmp(x86Constants.EBX, -1);
                cs.gen_branch(x86Constants.EQ, endOperation);
            }
        }
        // Placed only when tests were emitted.
        if (doDivide != null) cs.affixHere(doDivide);
        // x86 signed division uses EDX as part of the dividend and writes the remainder to it, so
        // EDX is saved around it. The quotient stays in ACC.
        cs.gen_push(x86Constants.EDX);
        cs.gen_div(x86Constants.ACC, x86Constants.EBX);
        cs.gen_pop(x86Constants.EDX);
        if (endOperation != null) cs.affixHere(endOperation);
        // EBX is restored before the store, so a destination of EBX receives the quotient rather
        // than the saved value.
        cs.gen_pop(x86Constants.EBX);
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }
  
    /**
     * 64-bit division through runtime routine 777. The divisor is pushed before the dividend, so
     * the dividend lies at the lower address. Each operand is pushed high word first.
     */
    public void divLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset d = (RegisterOffset)dest;
        // EBX, ECX and EDX are saved, and restored in reverse order at the end.
        cs.gen_push(x86Constants.EBX);
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(x86Constants.EDX);
        if (source2 instanceof ImmediateLong) {
        ImmediateLong m2 = (ImmediateLong)source2;
            cs.gen_push(m2.getValueHi());
            cs.gen_push(m2.getValueLo());
        } else {
        RegisterOffset m2 = (RegisterOffset)source2;
            cs.gen_mov(x86Constants.EDX, m2.getSecondHalf());
            cs.gen_mov(x86Constants.ACC, m2);
            cs.gen_push(x86Constants.EDX);
            cs.gen_push(x86Constants.ACC);
        }
        if (source1 instanceof ImmediateLong) {
        ImmediateLong m1 = (ImmediateLong)source1;
            cs.gen_push(m1.getValueHi());
            cs.gen_push(m1.getValueLo());
        } else {
        RegisterOffset m1 = (RegisterOffset)source1;
            cs.gen_mov(x86Constants.EDX, m1.getSecondHalf());
            cs.gen_mov(x86Constants.ACC, m1);
            cs.gen_push(x86Constants.EDX);
            cs.gen_push(x86Constants.ACC);
        }
        // The quotient comes back with the low word in ACC and the high word in EDX. It is stored
        // before EDX is restored.
        cs.gen_call(777);
        cs.gen_mov(d, x86Constants.ACC);
        cs.gen_mov(d.getSecondHalf(), x86Constants.EDX);
        // Drops the four operand words.
        cs.gen_add(x86Constants.ESP, 16, false);
        cs.gen_pop(x86Constants.EDX);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EBX);
    }
  
    /**
     * Shares divDouble's sequence; the width comes from the memory operands.
     */
    public void divFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        divDouble(dest, source1, source2);
    }
  
    /**
     * Same structure as subDouble. Division does not commute, so fdivr handles the case where the
     * top holds source2.
     */
    public void divDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        if (dest == x86Constants.FP0) {
            if (source1 == x86Constants.FP0) {
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fdiv((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fdiv((RegisterOffset)source2);
                }
            } else if (source2 == x86Constants.FP0) {
                // The top holds source2: fdivr divides source1 by the top, keeping source1 /
                // source2.
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fdivr((Intel86FPRegister)source1, 0);
                } else {
                    cs.gen_fdivr((RegisterOffset)source1);
                }
            } else {
                // Neither source is the top: pop the old top, load source1 at offset -1, then
                // divide by source2.
                cs.gen_fstp(cs.savedFPU[0]);
                if (source1 instanceof Intel86FPRegister) {
                    cs.gen_fld((Intel86FPRegister) source1, -1);
                } else {
                    cs.gen_fld((RegisterOffset) source1);
                }
                if (source2 instanceof Intel86FPRegister) {
                    cs.gen_fdiv((Intel86FPRegister)source2, 0);
                } else {
                    cs.gen_fdiv((RegisterOffset)source2);
                }
            }
        } else if (dest instanceof RegisterOffset) {
            // Memory destination: divide on a pushed temporary and pop the result into dest.
            if (source1 instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister) source1, 0);
            } else {
                cs.gen_fld((RegisterOffset) source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fdiv((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fdiv((RegisterOffset)source2);
            }
            cs.gen_fstp((RegisterOffset)dest);
        } else {
        Intel86FPRegister d = (Intel86FPRegister)dest;
            if (source1 instanceof Intel86FPRegister) {
                if (source1 == d) {
                    if (source2 instanceof RegisterOffset) {
                        cs.gen_fld((RegisterOffset)source2);
                    } else {
                        cs.gen_fld((Intel86FPRegister)source2, 0);
                    }
                    cs.gen_fdivp(d, x86Constants.FP0, 1);
                    return;
                } else {
                    cs.gen_fld((Intel86FPRegister)source1, 0);
                }
            } else {
                cs.gen_fld((RegisterOffset)source1);
            }
            if (source2 instanceof Intel86FPRegister) {
                cs.gen_fdiv((Intel86FPRegister)source2, 1);
            } else {
                cs.gen_fdiv((RegisterOffset)source2);
            }
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }
  
    /**
     * Follows divInt step for step, but the result is the remainder.
     */
    public void remInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

        // The processor throws an exception on Integer.MIN_VALUE % -1 (which
        // should return 0).  So check for this special case and fix it.

        boolean requireTest = true,
                mustTest1 = true,
                mustTest2 = true;
        CodeLabel endOperation = null,
                  doDivide = null;

        // Same constant analysis as divInt. MIN_VALUE % -1 is 0 in Java, so that constant pair
        // folds to 0.
        if (source1 instanceof Immediate) {
            int val1 = ((Immediate)source1).getValue();
            if (val1 != Integer.MIN_VALUE) {
                requireTest = false;
            } else if (source2 instanceof Immediate) {
                int val2 = ((Immediate)source2).getValue();
                if (val2 == -1) {
                    loadIntConstant(dest, 0);
                    return;
                } else {
                    requireTest = false;
                    mustTest2 = false;
                }
            } else {
                mustTest1 = false;
            }
        }
        
        if (requireTest) {
            endOperation = cs.allocateLabel("divInt:endOperation", true);
            doDivide = cs.allocateLabel("divInt:doDivide", true);
        }
        cs.gen_push(x86Constants.EBX);
        if (source1 instanceof Register) {
            cs.gen_mov(x86Constants.ACC, (Register)source1);
        } else if (source1 instanceof Immediate) {
            cs.gen_mov(x86Constants.ACC, ((Immediate)source1).getValue(), false);
        } else {
            cs.gen_mov(x86Constants.ACC, (RegisterOffset)source1);
        }
        if (source2 instanceof RegisterOffset) {
            cs.gen_mov(x86Constants.EBX, (RegisterOffset)source2);
        } else if (source2 instanceof Register) {
            cs.gen_mov(x86Constants.EBX, (Register)source2);
        } else {
            cs.gen_mov(x86Constants.EBX, ((Immediate)source2).getValue(), false);
        }

        if (requireTest) {
            if (mustTest1) {
                cs.gen_cmp(x86Constants.ACC, Integer.MIN_VALUE);
                cs.gen_branch(x86Constants.NE, doDivide);
            }
            if (mustTest2) {
                cs.gen_cmp(x86Constants.EBX, -1);
                // ACC is set to 0 before the branch so that the skipped path yields 0. The mov
                // does not change the flags set by the cmp above.
                cs.gen_mov(x86Constants.ACC, 0, true);
                cs.gen_branch(x86Constants.EQ, endOperation);
            }
        }
        if (doDivide != null) cs.affixHere(doDivide);
        cs.gen_push(x86Constants.EDX);
        cs.gen_div(x86Constants.ACC, x86Constants.EBX);
        // The divide leaves the remainder in EDX; it is copied to ACC before EDX is restored.
        cs.gen_mov(x86Constants.ACC, x86Constants.EDX);
        cs.gen_pop(x86Constants.EDX);
        if (endOperation != null) cs.affixHere(endOperation);
        // EBX is restored before the store, as in divInt.
        cs.gen_pop(x86Constants.EBX);
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }

    /**
     * Like divLong but through routine 782. Memory operands are pushed straight from memory, high
     * word first, with no staging through EDX and ACC.
     */
    public void remLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        cs.gen_push(x86Constants.EBX);
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(x86Constants.EDX);
        if (source2 instanceof ImmediateLong) {
            ImmediateLong val2 = (ImmediateLong)source2;
            cs.gen_push(val2.getValueHi());
            cs.gen_push(val2.getValueLo());
        } else {
            RegisterOffset val2 = (RegisterOffset)source2;
            cs.gen_push(val2.getSecondHalf());
            cs.gen_push(val2);
        }
        if (source1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)source1;
            cs.gen_push(val1.getValueHi());
            cs.gen_push(val1.getValueLo());
        } else {
            RegisterOffset val1 = (RegisterOffset)source1;
            cs.gen_push(val1.getSecondHalf());
            cs.gen_push(val1);
        }
        // The remainder comes back low word in ACC and high word in EDX, and is stored before the
        // saved registers are restored.
        cs.gen_call(782);
        cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        cs.gen_mov(((RegisterOffset)dest).getSecondHalf(), x86Constants.EDX);
        cs.gen_add(x86Constants.ESP, 16, false);
        cs.gen_pop(x86Constants.EDX);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EBX);
    }

    /**
     * Each operand is passed to runtime routine 774 as a 4-byte single on the stack. source2 is
     * pushed first, so source1 sits at the lower address.
     */
    public void remFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        // A memory operand is pushed directly.
        if (source2 instanceof RegisterOffset) cs.gen_push((RegisterOffset)source2);
        else {
            // An x87 operand: reserve a word, copy the register to the top, then store and pop it
            // into that word as a single.
            cs.gen_sub(x86Constants.ESP, 4, false);
            cs.gen_fld((Intel86FPRegister)source2, 0);
            cs.gen_fstp(new RegisterOffset(0, x86Constants.ESP, 1));
        }
        if (source1 instanceof RegisterOffset) cs.gen_push((RegisterOffset)source1);
        else {
            cs.gen_sub(x86Constants.ESP, 4, false);
            cs.gen_fld((Intel86FPRegister)source1, 0);
            cs.gen_fstp(new RegisterOffset(0, x86Constants.ESP, 1));
        }
        // The routine leaves its result on the x87 stack, and the code below pops it into the
        // destination.
        cs.gen_call(774);
        // Releases the two argument words.
        cs.gen_add(x86Constants.ESP, 8, false);
        if (dest instanceof RegisterOffset) {
            cs.gen_fstp((RegisterOffset)dest);
        } else {
            // Register destination: the result is on top. Exchange it into dest (offset 1, because
            // the result is an extra value) and pop the old value.
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }

    /**
     * Same as remFloat with doubles, through routine 773. Memory operands push high word then low
     * word, and register operands are stored as two words into 8 reserved bytes.
     */
    public void remDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        if (source2 instanceof RegisterOffset) {
        RegisterOffset val2 = (RegisterOffset)source2;
            cs.gen_push(val2.getSecondHalf());
            cs.gen_push(val2);
        } else {
            cs.gen_sub(x86Constants.ESP, 8, false);
            cs.gen_fld((Intel86FPRegister)source2, 0);
            cs.gen_fstp(new RegisterOffset(0, x86Constants.ESP, 2));
        }
        if (source1 instanceof RegisterOffset) {
        RegisterOffset val1 = (RegisterOffset)source1;
            cs.gen_push(val1.getSecondHalf());
            cs.gen_push(val1);
        } else {
            cs.gen_sub(x86Constants.ESP, 8, false);
            cs.gen_fld((Intel86FPRegister)source1, 0);
            cs.gen_fstp(new RegisterOffset(0, x86Constants.ESP, 2));
        }
        // The 16 bytes of arguments are released after the call, then the x87 result is stored as
        // in remFloat.
        cs.gen_call(773);
        cs.gen_add(x86Constants.ESP, 16, false);
        if (dest instanceof RegisterOffset) {
            cs.gen_fstp((RegisterOffset)dest);
        } else {
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        }
    }

    /**
     * Load into the destination register, or ACC for memory, negate, and store back if ACC was
     * used.
     */
    public void negInt(Location dest, Location source)
        throws CodeGenerationException {
        Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest;
        movLocation(destReg, source);
        cs.gen_neg(destReg);
        if (destReg == x86Constants.ACC) cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
    }

    /**
     * Negates a two-word long held as a constant or in memory; dest must be a memory slot.
     */
    public void negLong(Location dest, Location source)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        // Negate the low word, fold its borrow into the high word, then negate that.
        if (source instanceof ImmediateLong) {
        // For 1 (low 1, high 0), neg on the low word gives 0xFFFFFFFF and sets the carry. The high
        // word becomes 0 + 1 = 1 and then -1, so the result is -1. For 2^32 (low 0), neg clears
        // the carry and the high word 1 becomes -1, giving -2^32.
        ImmediateLong val1 = (ImmediateLong)source;
            cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
            cs.gen_neg(x86Constants.ACC);
            cs.gen_mov(destination, x86Constants.ACC);
            // mov keeps the carry from neg for adc.
            cs.gen_mov(x86Constants.ACC, val1.getValueHi(), true);
            cs.gen_adc(x86Constants.ACC, 0);
            cs.gen_neg(x86Constants.ACC);
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        } else {
        RegisterOffset val1 = (RegisterOffset)source;
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_neg(x86Constants.ACC);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_adc(x86Constants.ACC, 0);
            cs.gen_neg(x86Constants.ACC);
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        }
    }

    /**
     * Shares negDouble's sequence.
     */
    public void negFloat(Location dest, Location source)
        throws CodeGenerationException {
        negDouble(dest, source);
    }

    /**
     * fchs flips the sign on the x87 top. The two branches differ only in where the negated value
     * goes.
     */
    public void negDouble(Location dest, Location source)
        throws CodeGenerationException {
        // Register destination: push the source, negate it, exchange it into dest and pop the
        // displaced value.
        if (dest instanceof Intel86FPRegister) {
            if (source instanceof RegisterOffset) {
                cs.gen_fld((RegisterOffset) source);
            } else {
                cs.gen_fld((Intel86FPRegister) source, 0);
            }
            cs.gen_fchs();
            cs.gen_fxch((Intel86FPRegister)dest, 1);
            cs.gen_fstp(cs.savedFPU[0]);
        } else {
            // Memory destination: push the source, negate it, and pop it into dest.
            if (source instanceof RegisterOffset) {
                cs.gen_fld((RegisterOffset)source);
            } else {
                cs.gen_fld((Intel86FPRegister)source, 0);
            }
            cs.gen_fchs();
            cs.gen_fstp((RegisterOffset)dest);
        }
    }

    /**
     * Produces 1 when the source is 0 and 0 for any other value.
     */
    public void complementBoolean(Location dest, Location source)
        throws CodeGenerationException {
        // Register destination: set it to 1 and ACC to 0, compare 0 with the source, and if they
        // differ move ACC's 0 in. ACC is overwritten.
        if (dest instanceof Register) {
            Register destination = (Register)dest;
            cs.gen_mov(destination, 1, false);
            cs.gen_mov(x86Constants.ACC, 0, false);
            if (source instanceof Register) {
                cs.gen_cmp(x86Constants.ACC, (Register)source);
            } else {
                cs.gen_cmp(x86Constants.ACC, (RegisterOffset)source);
            }
            cs.gen_cmov(x86Constants.NE, destination, x86Constants.ACC);
        } else {
            // Memory destination: EDX and EBX hold the constants 0 and 1, because cmov needs
            // register operands. Both are saved and restored around the sequence.
            cs.gen_push(x86Constants.EDX);
            cs.gen_push(x86Constants.EBX);
            cs.gen_mov(x86Constants.EDX, 0, false);
            cs.gen_mov(x86Constants.EBX, 1, false);
            if (source instanceof Register) {
                cs.gen_cmp((Register)source, 0);
            } else {
                cs.gen_cmp((RegisterOffset)source, 0);
            }
            // The result is built in EBX and stored before EBX is restored.
            cs.gen_cmov(x86Constants.NE, x86Constants.EBX, x86Constants.EDX);
            cs.gen_mov((RegisterOffset)dest, x86Constants.EBX);
            cs.gen_pop(x86Constants.EBX);
            cs.gen_pop(x86Constants.EDX);
        }
    }

    /**
     * Precondition: the source holds only 0 or 1. xor with 1 then maps 0 to 1 and 1 to 0.
     */
    public void complementCanonicalBoolean(Location dest, Location source)
        throws CodeGenerationException {
        // Register destination: copy the source in if it is elsewhere, then flip it in place.
        if (dest instanceof Register) {
            if (source != dest) {
                copy(dest, source);
            }
            cs.gen_xor((Register)dest, 1);
        } else if (source == dest) {
            // Same memory slot: flip it in place with no register.
            cs.gen_xor(((RegisterOffset)dest), 1);
        } else {
            // Different slots: go through ACC.
            copy(x86Constants.ACC, source);
            cs.gen_xor(x86Constants.ACC, 1);
            copy(dest, x86Constants.ACC);
        }
    }

    // Shifting and masking ----------------------------------------------------------------

    public void shiftIntLeft(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    // The value is shifted in the destination register, except when that register also holds the
    // count or is ECX. x86 variable-count shifts take the count in CL, so the value must not sit
    // in ECX. Loading source1 into the register that holds the count would also destroy the count.
    // In either case ACC is used and the result copied out.
    Register destReg = x86Constants.ACC;
        if ((dest instanceof Register)&&(dest != source2)&&((Register)dest != x86Constants.ECX)) 
	    destReg = (Register)dest;
        movLocation(destReg, source1);
        if (source2 instanceof Register) {
            cs.gen_sll(destReg, (Register) source2);
        } else if (source2 instanceof RegisterOffset) {
            cs.gen_sll(destReg, (RegisterOffset) source2);
        } else {
            // Constant count: x << 3 is a single shift by 3.
            cs.gen_sll(destReg, ((Immediate)source2).getValue());
        }
        // Results built in ACC are copied to the real destination, register or memory.
        if (destReg == x86Constants.ACC) {
            if (dest instanceof Register) {
                cs.gen_mov((Register) dest, x86Constants.ACC);
            } else {
                cs.gen_mov((RegisterOffset) dest, x86Constants.ACC);
            }
        }
        
    }

    /**
     * Shared by the long shifts that call a runtime routine. The value is passed as two words and
     * the count as one, and the result comes back in ACC (low word) and EDX (high word).
     */
    private final void shiftLong(Location dest, Location source1, Location source2,
					 int longOp)
	throws CodeGenerationException {
	// For 64-bit operand, the shift count is a 32-bit value operand.
	movLocation(x86Constants.ACC, source2);
	// The count is read into ACC before EDX is saved, so a count held in EDX is read intact. It is
	// pushed above the value, so from the lowest address the routine sees low word, high word,
	// count.
	cs.gen_push(x86Constants.EDX);
	cs.gen_push(x86Constants.ACC);
	if (source1 instanceof RegisterOffset) {
	    RegisterOffset m1 = (RegisterOffset)source1;
	    cs.gen_push(m1.getSecondHalf());
	    cs.gen_push(m1);
	} else {
	    ImmediateLong m1 = (ImmediateLong)source1;
	    cs.gen_push(m1.getValueHi());
	    cs.gen_push(m1.getValueLo());
	}
	// longOp picks the routine: the callers below pass 769 for left, 770 for signed right and 771
	// for unsigned right.
	cs.gen_call(longOp);
	cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
	cs.gen_mov(((RegisterOffset)dest).getSecondHalf(), x86Constants.EDX);
	// Drops the 12 bytes of arguments. The result was stored beforehand, so restoring EDX does not
	// lose the high word.
	cs.gen_add(x86Constants.ESP, 12, false);
	cs.gen_pop(x86Constants.EDX);
    }

    /**
     * Only a constant count of exactly 32 is handled inline; every other count, constant or not,
     * calls routine 769.
     */
    public void shiftLongLeft(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	// We operate on dest, which is a 64-bit integer, and treat the shift
	// count as a 32-bit int.
    if ((source2 instanceof Immediate)) {
	    int value = ((Immediate)source2).getValue();
	    // The low word moves to the high half and the low half becomes 0; 5 << 32 stores low 0 and
	    // high 5.
	    if (value == 32) {
	    RegisterOffset d = (RegisterOffset)dest;
            if (source1 instanceof RegisterOffset) {
            RegisterOffset s1 = (RegisterOffset)source1;
            	cs.gen_mov(x86Constants.ACC, s1);
            	cs.gen_mov(d, 0);
            	cs.gen_mov(d.getSecondHalf(), x86Constants.ACC);
            } else {
            ImmediateLong s1 = (ImmediateLong)source1;
            	cs.gen_mov(d, 0);
            	cs.gen_mov(d.getSecondHalf(), s1.getValueLo());
            }
            return;
        }
	}
	shiftLong(dest, source1, source2, 769);
    }

    /**
     * Same register choice as shiftIntLeft, using an arithmetic right shift that copies the sign
     * bit: -8 >> 1 gives -4.
     */
    public void shiftIntRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    Register destReg = x86Constants.ACC;
        if ((dest instanceof Register)&&(dest != source2)&&((Register)dest != x86Constants.ECX)) 
        destReg = (Register)dest;
        movLocation(destReg, source1);
        if (source2 instanceof Register) {
            cs.gen_sra(destReg, (Register) source2);
        } else if (source2 instanceof RegisterOffset) {
            cs.gen_sra(destReg, (RegisterOffset) source2);
        } else {
            // A constant count is encoded directly in the shift.
            cs.gen_sra(destReg, ((Immediate)source2).getValue());
        }
        if (destReg == x86Constants.ACC) {
            if (dest instanceof Register) {
                cs.gen_mov((Register) dest, x86Constants.ACC);
            } else {
                cs.gen_mov((RegisterOffset) dest, x86Constants.ACC);
            }
        }
    }

    /**
     * Every count goes to routine 770.
     */
    public void shiftLongRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	shiftLong(dest, source1, source2, 770);
    }

    /**
     * Same register choice as shiftIntLeft, using a logical shift that fills with zeros: -8 >>> 28
     * gives 15.
     */
    public void shiftUnsignedIntRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    Register destReg = x86Constants.ACC;
	if ((dest instanceof Register)&&(dest != source2)&&((Register)dest != x86Constants.ECX)) 
        destReg = (Register)dest;
        movLocation(destReg, source1);
        if (source2 instanceof Register) {
            cs.gen_srl(destReg, (Register) source2);
        } else if (source2 instanceof RegisterOffset) {
            cs.gen_srl(destReg, (RegisterOffset) source2);
        } else {
            cs.gen_srl(destReg, ((Immediate)source2).getValue());
        }
        if (destReg == x86Constants.ACC) {
            if (dest instanceof Register) {
                cs.gen_mov((Register) dest, x86Constants.ACC);
            } else {
                cs.gen_mov((RegisterOffset) dest, x86Constants.ACC);
            }
        }
    }
  
    /**
     * Only a constant count of 1 is handled inline; every other count calls routine 771.
     */
    public void shiftUnsignedLongRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
        if (source2 instanceof Immediate) {
        Immediate s2 = (Immediate)source2;
            // shr on the high word pushes its low bit into the carry flag, and rcr on the low word
            // rotates that carry into bit 31. High 1 and low 0 become high 0 and low 0x80000000.
            // Here source1 and dest must both be memory slots.
            if (s2.getValue() == 1) {
            RegisterOffset s = (RegisterOffset)source1;
            RegisterOffset d = (RegisterOffset)dest;
                cs.gen_mov(x86Constants.ACC, s.getSecondHalf());
                cs.gen_srl(x86Constants.ACC, 1);
                cs.gen_mov(d.getSecondHalf(), x86Constants.ACC);
                // This mov between shr and rcr leaves the carry intact.
                cs.gen_mov(x86Constants.ACC, s);
                cs.gen_rcr(x86Constants.ACC, 1);
                cs.gen_mov(d, x86Constants.ACC);
                return;
            }
        }
	shiftLong(dest, source1, source2, 771);
    }

    /**
     * Same operand handling as addInt; and commutes, so the case where the destination holds
     * source2 applies source1 directly.
     */
    public void andInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest;
        if (destReg == source2) {
            if (source1 instanceof Register) {
                cs.gen_and(destReg, (Register) source1);
            } else if (source1 instanceof RegisterOffset) {
                cs.gen_and(destReg, (RegisterOffset) source1);
            } else {
                cs.gen_and(destReg, ((Immediate)source1).getValue());
            }
        } else {
            movLocation(destReg, source1);
            if (source2 instanceof Register) {
                cs.gen_and(destReg, (Register) source2);
            } else if (source2 instanceof RegisterOffset) {
                cs.gen_and(destReg, (RegisterOffset) source2);
            } else {
                cs.gen_and(destReg, ((Immediate)source2).getValue());
            }
            if (destReg == x86Constants.ACC) 
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }

    /**
     * Bitwise and has no carries between the halves, so each half is computed on its own.
     */
    public void andLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        if (source1 instanceof ImmediateLong) {
        ImmediateLong val1 = (ImmediateLong)source1;
            if (source2 instanceof ImmediateLong) {
            ImmediateLong val2 = (ImmediateLong)source2;
                // Both constants: combined at compile time and stored as a single constant.
                loadLongConstant(dest, val1.getValue()&val2.getValue());
            } else {
            RegisterOffset val2 = (RegisterOffset)source2;
                int valLo = val1.getValueLo(), valHi = val1.getValueHi();
                // A zero half of the constant makes that half of the result 0, stored without
                // reading memory. A mask of 0x00000000_FFFFFFFF stores 0 straight into the high
                // half.
                if (valLo == 0) {
                    cs.gen_mov(destination, 0);
                } else {
                    cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                    cs.gen_and(x86Constants.ACC, val2);
                    cs.gen_mov(destination, x86Constants.ACC);
                }
                if (valHi == 0) { 
                    cs.gen_mov(destination.getSecondHalf(), 0); 
                } else {
                    cs.gen_mov(x86Constants.ACC, val1.getValueHi(), true);
                    cs.gen_and(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
                }
            }
        } else if (source2 instanceof ImmediateLong) {
        // Same zero-half shortcut with the constant as the second operand.
        RegisterOffset val1 = (RegisterOffset)source1;
        ImmediateLong val2 = (ImmediateLong)source2;
        int valLo = val2.getValueLo(), valHi = val2.getValueHi();
            if (valLo == 0) cs.gen_mov(destination, 0);
            else {
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_and(x86Constants.ACC, val2.getValueLo());
                cs.gen_mov(destination, x86Constants.ACC);
            }
            if (valHi == 0) cs.gen_mov(destination.getSecondHalf(), 0);
            else {
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_and(x86Constants.ACC, val2.getValueHi());
                cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
            }
        } else {
        // Both in memory: each half is and-ed through ACC.
        RegisterOffset val1 = (RegisterOffset)source1;
        RegisterOffset val2 = (RegisterOffset)source2;     
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_and(x86Constants.ACC, val2);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_and(x86Constants.ACC, val2.getSecondHalf());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        }
    }
   
    /**
     * Same operand handling as addInt, with or.
     */
    public void orInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest;
        if (destReg == source2) {
            if (source1 instanceof Register) {
                cs.gen_or(destReg, (Register) source1);
            } else if (source1 instanceof RegisterOffset) {
                cs.gen_or(destReg, (RegisterOffset) source1);
            } else {
                cs.gen_or(destReg, ((Immediate)source1).getValue());
            }
        } else {
            movLocation(destReg, source1);
            if (source2 instanceof Register) {
                cs.gen_or(destReg, (Register) source2);
            } else if (source2 instanceof RegisterOffset) {
                cs.gen_or(destReg, (RegisterOffset) source2);
            } else {
                cs.gen_or(destReg, ((Immediate)source2).getValue());
            }
            if (destReg == x86Constants.ACC) 
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }

    /**
     * There are no carries, so each half is or-ed on its own.
     */
    public void orLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        if (source1 instanceof ImmediateLong) {
        ImmediateLong s1 = (ImmediateLong)source1;
            if (source2 instanceof ImmediateLong) {
            ImmediateLong s2 = (ImmediateLong)source2;
                // Both constants: folded at compile time.
                loadLongConstant(dest, s1.getValue()|s2.getValue());
            } else {
            RegisterOffset val2 = (RegisterOffset)source2;
                cs.gen_mov(x86Constants.ACC, val2);
                cs.gen_or(x86Constants.ACC, s1.getValueLo());
                cs.gen_mov(destination, x86Constants.ACC);
                cs.gen_mov(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_or(x86Constants.ACC, s1.getValueHi());
                cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
            }
        } else if (source2 instanceof ImmediateLong) {
        RegisterOffset val1 = (RegisterOffset)source1;
        ImmediateLong s2 = (ImmediateLong)source2;          
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_or(x86Constants.ACC, s2.getValueLo());
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_or(x86Constants.ACC, s2.getValueHi());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        } else {
        RegisterOffset val1 = (RegisterOffset)source1;
        RegisterOffset val2 = (RegisterOffset)source2;          
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_or(x86Constants.ACC, val2);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_or(x86Constants.ACC, val2.getSecondHalf());
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
        }
    }

    /**
     * Same operand handling as addInt, with xor.
     */
    public void xorInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    Register destReg = x86Constants.ACC;
        if (dest instanceof Register) destReg=(Register)dest;
        if (destReg == source2) {
            if (source1 instanceof Register) {
                cs.gen_xor(destReg, (Register) source1);
            } else if (source1 instanceof RegisterOffset) {
                cs.gen_xor(destReg, (RegisterOffset) source1);
            } else {
                cs.gen_xor(destReg, ((Immediate)source1).getValue());
            }
        } else {
            movLocation(destReg, source1);
            if (source2 instanceof Register) {
                cs.gen_xor(destReg, (Register) source2);
            } else if (source2 instanceof RegisterOffset) {
                cs.gen_xor(destReg, (RegisterOffset) source2);
            } else {
                cs.gen_xor(destReg, ((Immediate)source2).getValue());
            }
            if (destReg == x86Constants.ACC)
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }
    
    /**
     * Each half is xor-ed on its own.
     */
    public void xorLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
    RegisterOffset destination = (RegisterOffset)dest;
        if (source1 instanceof ImmediateLong) {
        ImmediateLong val1 = (ImmediateLong)source1;
            if (source2 instanceof ImmediateLong) {
            ImmediateLong val2 = (ImmediateLong)source2;
                // Both constants: folded and returned, skipping the shared high-word store at the
                // end.
                loadLongConstant(dest, val1.getValue()^val2.getValue());
                return;
            } else {
            RegisterOffset val2 = (RegisterOffset)source2;          
                cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                cs.gen_xor(x86Constants.ACC, val2);
                cs.gen_mov(destination, x86Constants.ACC);
                cs.gen_mov(x86Constants.ACC, val1.getValueHi(), false);
                cs.gen_xor(x86Constants.ACC, val2.getSecondHalf());
            }
        } else if (source2 instanceof ImmediateLong) {
        RegisterOffset val1 = (RegisterOffset)source1;
        ImmediateLong val2 = (ImmediateLong)source2;
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_xor(x86Constants.ACC, val2.getValueLo());
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_xor(x86Constants.ACC, val2.getValueHi());
        } else {
        RegisterOffset val1 = (RegisterOffset)source1;
        RegisterOffset val2 = (RegisterOffset)source2;
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_xor(x86Constants.ACC, val2);
            cs.gen_mov(destination, x86Constants.ACC);
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_xor(x86Constants.ACC, val2.getSecondHalf());
        }
        // Each run-time branch leaves the high-word result in ACC for this store.
        cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
    }
  
    // Type conversion operations ---------------------------------------------------------
  
    public void convertIntToLong(Location dest, Location source)
        throws CodeGenerationException {
    // Sign extension: the int becomes the low half. An arithmetic shift right by 31 turns ACC into
    // 0 for a non-negative value and -1 for a negative one, and that becomes the high half; -5
    // gets a high word of 0xFFFFFFFF.
    RegisterOffset destination = (RegisterOffset)dest;
        movLocation(x86Constants.ACC, source);
        cs.gen_mov(destination, x86Constants.ACC);
        cs.gen_sra(x86Constants.ACC, 31);
        cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
    }
  
    public void convertIntToFloat(Location dest, Location source)
        throws CodeGenerationException {
        // A constant is converted at compile time by Java's int-to-float widening. Otherwise the
        // double path is used, since fild loads the same way for both.
        if (source instanceof Immediate) {
            loadFloatConstant(dest, ((Immediate)source).getValue());
        } else {
            convertIntToDouble(dest, source);
        }
    }
  
    public void convertIntToDouble(Location dest, Location source)
        throws CodeGenerationException {
        // A constant is converted at compile time.
        if (source instanceof Immediate) {
            loadDoubleConstant(dest, ((Immediate)source).getValue());
        } else {
            // fild reads only memory, so a register source is first written into the first word of
            // the destination slot and loaded from there. The fstp then overwrites the slot with
            // the converted value.
            if (dest instanceof RegisterOffset) {
            RegisterOffset d = (RegisterOffset)dest;
                RegisterOffset tmp = new RegisterOffset(d.byteOffset, d.baseRegister, 1);
                if (source instanceof Register) {
                    tmp = new RegisterOffset(d.byteOffset, d.baseRegister, 1);
                    cs.gen_mov(tmp, (Register)source);
                } else {
                    tmp = (RegisterOffset)source;
                }
                cs.gen_fild(tmp);
                cs.gen_fstp(d);
            } else {
            Intel86FPRegister d = (Intel86FPRegister)dest;
            // x87 destination: a register source is staged in 4 bytes reserved on the stack, which
            // are released after the load.
            boolean needStack = source instanceof Register;
            RegisterOffset tmp;
                if (needStack) {
                    cs.gen_sub(x86Constants.ESP, 4, false);
                    tmp = new RegisterOffset(0, x86Constants.ESP, 1);
                    cs.gen_mov(tmp, (Register)source);
                } else {
                    tmp = (RegisterOffset)source;
                }
                // Top destination: pop the old top first, so fild pushes the result as the new
                // top.
                if (dest == x86Constants.FP0) {
                    cs.gen_fstp(cs.savedFPU[0]);
                    cs.gen_fild(tmp);
                } else {
                    cs.gen_fild(tmp);
                    cs.gen_fxch((Intel86FPRegister)dest, 1);
                    cs.gen_fstp(cs.savedFPU[0]);
                }
                if (needStack) cs.gen_add(x86Constants.ESP, 4, false);
            }
        }
    }

    /**
     * Keeps the low 32 bits.
     */
    public void convertLongToInt(Location dest, Location source)
        throws CodeGenerationException {
        // A constant is truncated at compile time: 0x1_00000005 gives 5.
        if (source instanceof ImmediateLong) {
        ImmediateLong s = (ImmediateLong)source;
        long v = s.getValue();
        int i = (int)v;
            if (dest instanceof Register) cs.gen_mov((Register)dest, i, false);
            else cs.gen_mov((RegisterOffset)dest, i);
        } else {
        // A memory source has only its first word, the low half, read.
        RegisterOffset val = (RegisterOffset)source;
            if (dest instanceof Register) {
                cs.gen_mov((Register)dest, val);
            } else {
                // Memory to memory goes through ACC.
                cs.gen_mov(x86Constants.ACC, val);
                cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
            }
        }
    }

    /**
     * A constant is converted at compile time. Otherwise fild loads the 64-bit integer from memory
     * onto the x87 stack.
     */
    public void convertLongToFloat(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof ImmediateLong) {
        ImmediateLong s = (ImmediateLong)source;
        long v = s.getValue();
        float f = (float)v;
            loadFloatConstant(dest, f);
        } else {
            // The loaded value is then popped into memory or exchanged into the destination
            // register.
            cs.gen_fild((RegisterOffset)source);
            if (dest instanceof RegisterOffset) {
                cs.gen_fstp((RegisterOffset)dest);
            } else {
                cs.gen_fxch((Intel86FPRegister)dest, 1);
                cs.gen_fstp(cs.savedFPU[0]);
            }
        }
    }

    /**
     * A constant is converted at compile time. Otherwise fild loads from memory and the value is
     * placed as for other x87 results.
     */
    public void convertLongToDouble(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof ImmediateLong) {
        ImmediateLong s = (ImmediateLong)source;
        long v = s.getValue();
        double d = (double)v;
            loadDoubleConstant(dest, d);
        } else if (dest == x86Constants.FP0) {
	        // Top destination: pop the old top first, so the loaded value lands there.
	        cs.gen_fstp(cs.savedFPU[0]);
	        cs.gen_fild((RegisterOffset)source);
        } else {
        	cs.gen_fild((RegisterOffset)source);
            if (dest instanceof RegisterOffset) {
                cs.gen_fstp((RegisterOffset)dest);
            } else {
                cs.gen_fxch((Intel86FPRegister)dest, 1);
                cs.gen_fstp(cs.savedFPU[0]);
            }
        }
    }
  
    /**
     * The value is copied to the x87 top and routine 784 returns the int in ACC.
     */
    public void convertFloatToInt(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof Intel86FPRegister) {
            cs.gen_fld((Intel86FPRegister)source, 0);
        } else {
            cs.gen_fld((RegisterOffset)source);
        }
        cs.gen_call(784);
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
      }
  
    /**
     * The value is copied to the x87 top and ESI gets the address of the destination, which must
     * be a memory slot.
     */
    public void convertFloatToLong(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof Intel86FPRegister) {
            cs.gen_fld((Intel86FPRegister)source, 0);
        } else {
            cs.gen_fld((RegisterOffset)source);
        }
        // Routine 783 writes the long result through ESI.
        cs.gen_lea(x86Constants.ESI, (RegisterOffset)dest);
        cs.gen_call(783);
    }
  
    /**
     * Only the place changes; the width follows the destination's operand size.
     */
    public void convertFloatToDouble(Location dest, Location source)
        throws CodeGenerationException {
        // The same Location needs no code.
        if (source != dest) {  
            // Memory source into the top: pop the old top, then load.
            if ((source instanceof RegisterOffset) && (dest == x86Constants.FP0)) {
		        cs.gen_fstp(cs.savedFPU[0]);
		        cs.gen_fld((RegisterOffset)source);
            } else {  
                if (source instanceof Intel86FPRegister) {
                    cs.gen_fld((Intel86FPRegister)source, 0);
                } else {
                    cs.gen_fld((RegisterOffset)source);
                }
                if (dest instanceof RegisterOffset) {
                    cs.gen_fstp((RegisterOffset)dest);
                } else {
                    cs.gen_fxch((Intel86FPRegister)dest, 1);
                    cs.gen_fstp(cs.savedFPU[0]);
                }
            }
        }
    }
  
    /**
     * Same as convertFloatToInt: value on the x87 top, routine 784, int returned in ACC.
     */
    public void convertDoubleToInt(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof Intel86FPRegister) {
            cs.gen_fld((Intel86FPRegister)source, 0);
        } else {
            cs.gen_fld((RegisterOffset)source);
        }
        cs.gen_call(784);
        if (dest instanceof Register) {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
    }
  
    /**
     * Same as convertFloatToLong: destination address in ESI for routine 783.
     */
    public void convertDoubleToLong(Location dest, Location source)
        throws CodeGenerationException {
        if (source instanceof Intel86FPRegister) {
            cs.gen_fld((Intel86FPRegister)source, 0);
        } else {
            cs.gen_fld((RegisterOffset)source);
        }
      cs.gen_lea(x86Constants.ESI, (RegisterOffset)dest);
      cs.gen_call(783);
    }
  
    /**
     * From the top into memory, fst stores a copy without popping, and the store width narrows it,
     * so FP0 keeps its value. Other cases load the source and then pop or exchange as usual.
     */
    public void convertDoubleToFloat(Location dest, Location source)
        throws CodeGenerationException {
        if ((source == x86Constants.FP0) && (dest instanceof RegisterOffset)) {
            cs.gen_fst((RegisterOffset)dest);
        } else {
            if (source instanceof Intel86FPRegister) {
                cs.gen_fld((Intel86FPRegister)source, 0);
            } else {
                cs.gen_fld((RegisterOffset)source);
            }
            if (dest instanceof RegisterOffset) {
                cs.gen_fstp((RegisterOffset)dest);
            } else {
                cs.gen_fxch((Intel86FPRegister)dest, 1);
                cs.gen_fstp(cs.savedFPU[0]);
            }
        }
    }
  
    /**
     * Shifting left 24 and then arithmetically right 24 keeps the low byte and sign-extends it.
     * 0x1FF gives 0xFF000000 and then -1, while 0x7F stays 127.
     */
    public void convertIntToByte(Location dest, Location source)
        throws CodeGenerationException {
        movLocation(x86Constants.ACC, source);
        cs.gen_sll(x86Constants.ACC, 24);
        cs.gen_sra(x86Constants.ACC, 24);
	    if (dest instanceof RegisterOffset) {
	        cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        }
    }

    /**
     * Masking with 65535 keeps the low 16 bits with no sign extension: -1 becomes 65535.
     */
    public void convertIntToChar(Location dest, Location source)
        throws CodeGenerationException {
        movLocation(x86Constants.ACC, source);
        cs.gen_and(x86Constants.ACC, 65535);
	if (dest instanceof RegisterOffset) {
	    cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        }
    }
  
    /**
     * The stream's helper sign-extends the low 16 bits of ACC, which has just been loaded: 0x18000
     * becomes -32768.
     */
    public void convertIntToShort(Location dest, Location source)
        throws CodeGenerationException {
        movLocation(x86Constants.ACC, source);
        cs.gen_short2intSignExt();
        if (dest instanceof RegisterOffset) {
            cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        } else {
            cs.gen_mov((Register)dest, x86Constants.ACC);
        }
    }
  
    /*********************************************************************************
     *
     * Comparison & jump ops!
     *
     ********************************************************************************/

    private final void comparison(Intel86Branch compareCode, 
        Location v1, Location v2, Label dest) throws CodeGenerationException {
    // Compares v1 with v2 and branches on compareCode, so LT means v1 < v2.
    Register examine;
        // Memory against a constant is compared directly, with no register needed.
        if ((v1 instanceof RegisterOffset)&&(v2 instanceof Immediate)) {
            cs.gen_cmp((RegisterOffset)v1, ((Immediate)v2).getValue());
        } else {
            // Otherwise v1 must be in a register: it is used as is, or loaded into ACC.
            examine = locationInRegister(v1, x86Constants.ACC);

            if (v2 instanceof RegisterOffset) {
                cs.gen_cmp(examine, (RegisterOffset) v2);
            } else if (v2 instanceof Register) {
                cs.gen_cmp(examine, (Register) v2);
            } else {
                cs.gen_cmp(examine, ((Immediate)v2).getValue());
            }
        }
        cs.gen_branch(compareCode, (CodeLabel)dest);
    }

    private final void comparisonZero(Intel86Branch compareCode,
        Location value, Label dest) throws CodeGenerationException {
    // Compares a single word with zero and branches on compareCode.
    Register comparator = x86Constants.ACC; 
	// Memory is compared with 0 directly.
	if (value instanceof RegisterOffset) {
	    cs.gen_cmp((RegisterOffset)value, 0);
	} else {
	    if (value instanceof Register) {
            comparator = (Register)value;
	    } else {
            // A constant is loaded into ACC to be tested.
            cs.gen_mov(comparator, ((Immediate)value).getValue(), false);
	    }
	    // test of a register with itself sets the zero and sign flags as a compare with 0 would
	    // and clears overflow. That is what EQ, NE and LT read; the remaining conditions use cmp
	    // with 0.
	    if ((compareCode == x86Constants.EQ)||(compareCode == x86Constants.NE)
	      ||(compareCode == x86Constants.LT)) {
	        cs.gen_test(comparator, comparator);
	    } else {
	        cs.gen_cmp(comparator, 0);
	    }
	}
	cs.gen_branch(compareCode, (CodeLabel) dest);
    }
  
    public void ifIntEqualZeroJump(Location value, Label dest) throws CodeGenerationException { 
        comparisonZero(x86Constants.EQ, value, dest); 
    }
  
     public void ifIntNotEqualZeroJump(Location value, Label dest) throws CodeGenerationException { 
        comparisonZero(x86Constants.NE, value, dest); 
    }
 
    public void ifIntLessThanZeroJump(Location value, Label dest) 
        throws CodeGenerationException { 
        comparisonZero(x86Constants.LT, value, dest); 
    }
  
    public void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException { 
        comparisonZero(x86Constants.GE, value, dest); 
    }
  
    public void ifIntGreaterThanZeroJump(Location value, Label dest) 
        throws CodeGenerationException { 
        comparisonZero(x86Constants.GT, value, dest); 
    }
  
    public void ifIntLessThanOrEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException { 
        comparisonZero(x86Constants.LE, value, dest); 
    }
 
    public void ifIntEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
        comparison(x86Constants.EQ, v1, v2, dest); 
    }
  
    public void ifIntNotEqualJump(Location v1, Location v2, Label dest)
         throws CodeGenerationException {
             comparison(x86Constants.NE, v1, v2, dest); 
         }
 
    public void ifIntLessThanJump(Location v1, Location v2, Label dest)
         throws CodeGenerationException { 
             comparison(x86Constants.LT, v1, v2, dest); 
        }
  
    public void ifIntGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
        throws CodeGenerationException { 
            comparison(x86Constants.GE, v1, v2, dest); 
        }
  
    public void ifIntGreaterThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            comparison(x86Constants.GT, v1, v2, dest); 
        }
  
    public void ifIntLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            comparison(x86Constants.LE, v1, v2, dest); 
        }
  
    /**
     * Unsigned compare of v1 against v2: a negative index reads as a large unsigned number. So one
     * test covers both index >= 0 and index < bound; -1 is 0xFFFFFFFF, which is never below a
     * length.
     */
    public void ifIntInBoundsJump(Location v1, Location v2, Label dest)
        throws CodeGenerationException { 
            comparison(x86Constants.LTU, v1, v2, dest); 
        }

    /**
     * GEU is the exact negation of LTU, so this branches on a negative index or one at or past the
     * bound.
     */
    public void ifIntNotInBoundsJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            comparison(x86Constants.GEU, v1, v2, dest); 
        }
  
    /**
     * Tests a long against zero.
     */
    public void ifLongEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException {
            // A constant either branches unconditionally or emits nothing.
            if (value instanceof ImmediateLong) {
            ImmediateLong val = (ImmediateLong)value;
                if (val.getValue() == 0) {
                     cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                }
            } else {
            RegisterOffset val = (RegisterOffset)value;
                // OR of the two halves is zero only when both halves are zero.
                cs.gen_mov(x86Constants.ACC, val);
                cs.gen_or(x86Constants.ACC, val.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, 0);
                cs.gen_branch(x86Constants.EQ, (CodeLabel)dest); 
            }        
        }
  
    /**
     * Inverse of ifLongEqualZeroJump: a constant branches only when non-zero, and a memory value
     * branches when either half is non-zero.
     */
    public void ifLongNotEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException {
            if (value instanceof ImmediateLong) {
            ImmediateLong val = (ImmediateLong)value;
                if (val.getValue() != 0) {
                     cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                }
            } else {
            RegisterOffset val = (RegisterOffset)value;
                cs.gen_mov(x86Constants.ACC, val);
                cs.gen_or(x86Constants.ACC, val.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, 0);
                cs.gen_branch(x86Constants.NE, (CodeLabel)dest); 
            }
        }

    /**
     * The sign of a long is the sign bit of its high half, so only the second word is tested.
     * value must be a memory slot.
     */
    public void ifLongLessThanZeroJump(Location value, Label dest) 
        throws CodeGenerationException {
        RegisterOffset val = (RegisterOffset)value;
            comparisonZero(x86Constants.LT, val.getSecondHalf(), dest);
    }
  
    /**
     * Same high-half test as ifLongLessThanZeroJump, with GE.
     */
    public void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException {
        RegisterOffset val = (RegisterOffset)value;
            comparisonZero(x86Constants.GE, val.getSecondHalf(), dest);
    }
 
    public void ifLongGreaterThanZeroJump(Location value, Label dest)
        throws CodeGenerationException {
        // A negative high word means not greater, so control skips to branchTemp. Otherwise the
        // high word is non-negative, and the value is positive exactly when either half is
        // non-zero, which the OR finds. High 0 and low 1 gives 1 and branches; high 0 and low 0
        // does not.
        CodeLabel branchTemp = cs.allocateLabel("anonymous", true);
        RegisterOffset val = (RegisterOffset)value;
            cs.gen_mov(x86Constants.ACC, val.getSecondHalf());
            cs.gen_cmp(x86Constants.ACC, 0);
            cs.gen_branch(x86Constants.LT, branchTemp);
            cs.gen_or(x86Constants.ACC, val);
            cs.gen_cmp(x86Constants.ACC, 0);
            cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
        cs.affixHere(branchTemp);
    }
  
    public void ifLongLessThanOrEqualZeroJump(Location value, Label dest) 
        throws CodeGenerationException {
        RegisterOffset val = (RegisterOffset)value;
            // A negative high word means a negative value, so branch. Otherwise branch only when
            // both halves are zero.
            cs.gen_mov(x86Constants.ACC, val.getSecondHalf());
            cs.gen_cmp(x86Constants.ACC, 0);
            cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
            cs.gen_or(x86Constants.ACC, val);
            cs.gen_cmp(x86Constants.ACC, 0);
            cs.gen_branch(x86Constants.EQ, (CodeLabel)dest);
    }

    public void ifLongEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
        // Unequal low words skip to branchTemp. Equal low words branch to dest when the high words
        // match as well.
        CodeLabel branchTemp = cs.allocateLabel("longCmp", true);
            if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
                if (v2 instanceof ImmediateLong) {
                ImmediateLong val2 = (ImmediateLong)v2;
                    // Two constants: folded to an unconditional branch or nothing.
                    if (val1.getValue() == val2.getValue()) {
                        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    } 
                } else {
                RegisterOffset val2 = (RegisterOffset)v2;
                    cs.gen_mov(x86Constants.ACC, val2);
                    cs.gen_cmp(x86Constants.ACC, val1.getValueLo());
                    cs.gen_branch(x86Constants.NE, branchTemp);
                    cs.gen_mov(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_cmp(x86Constants.ACC, val1.getValueHi());
                    cs.gen_branch(x86Constants.EQ, (CodeLabel)dest); 
                }
            } else if (v2 instanceof ImmediateLong) {
            RegisterOffset val1 = (RegisterOffset)v1;
            ImmediateLong val2 = (ImmediateLong)v2;
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
                cs.gen_branch(x86Constants.NE, branchTemp);
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getValueHi());
                cs.gen_branch(x86Constants.EQ, (CodeLabel)dest); 
            } else {
            RegisterOffset val1 = (RegisterOffset)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2);
                cs.gen_branch(x86Constants.NE, branchTemp);
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_branch(x86Constants.EQ, (CodeLabel)dest);
            }
        cs.affixHere(branchTemp); 
        }   
      
    public void ifLongNotEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
            // A difference in either half branches to dest, so no local label is needed.
            if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
                if (v2 instanceof ImmediateLong) {
                ImmediateLong val2 = (ImmediateLong)v2;
                if (val1.getValue() != val2.getValue()) {
                     cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    } 
                } else {
                RegisterOffset val2 = (RegisterOffset)v2;
                    cs.gen_mov(x86Constants.ACC, val2);
                    cs.gen_cmp(x86Constants.ACC, val1.getValueLo());
                    cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
                    cs.gen_mov(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_cmp(x86Constants.ACC, val1.getValueHi());
                    cs.gen_branch(x86Constants.NE, (CodeLabel)dest); 
                }
            } else if (v2 instanceof ImmediateLong) {
            RegisterOffset val1 = (RegisterOffset)v1;
            ImmediateLong val2 = (ImmediateLong)v2;
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
                cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getValueHi());
                cs.gen_branch(x86Constants.NE, (CodeLabel)dest); 
            } else {
            RegisterOffset val1 = (RegisterOffset)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2);
                cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
        }
    }

    public void ifLongLessThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            // The high words decide by signed comparison: smaller branches, any other difference
            // skips. Equal high words leave the decision to an unsigned comparison of the low
            // words. The NE branch reuses the flags of the same cmp, since a branch does not
            // change them.
            CodeLabel tempLabel = cs.allocateLabel("anonymous", true);
            if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
                if (v2 instanceof ImmediateLong) {
                ImmediateLong val2 = (ImmediateLong)v2;
                    if (val1.getValue() < val2.getValue()) {
                        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    }
                } else {
                RegisterOffset val2 = (RegisterOffset)v2;
                    // For v1 = 1 and v2 = 0xFFFFFFFF (both with high word 0), the high words are
                    // equal and 1 < 0xFFFFFFFF unsigned, so the branch is taken.
                    cs.gen_mov(x86Constants.ACC, val1.getValueHi(), false);
                    cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                    cs.gen_cmp(x86Constants.ACC, val2);
                    cs.gen_branch(x86Constants.LTU, (CodeLabel)dest); 
                }
            } else if (v2 instanceof ImmediateLong) {
            RegisterOffset val1 = (RegisterOffset)v1;
            ImmediateLong val2 = (ImmediateLong)v2;
            int val2Hi = val2.getValueHi();
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                // A zero high word is tested with test ACC,ACC, which sets the flags these
                // conditions read just as cmp with 0 would.
                if (val2Hi == 0) {
                    cs.gen_test(x86Constants.ACC, x86Constants.ACC);
                } else {
                    cs.gen_cmp(x86Constants.ACC, val2.getValueHi());
                }
                cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
                cs.gen_branch(x86Constants.NE, tempLabel);
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
                cs.gen_branch(x86Constants.LTU, (CodeLabel)dest); 
            } else {
            RegisterOffset val1 = (RegisterOffset)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
                cs.gen_branch(x86Constants.NE, tempLabel);
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2);
                cs.gen_branch(x86Constants.LTU, (CodeLabel)dest);
            }
            cs.affixHere(tempLabel); 
    }

    public void ifLongGreaterThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            CodeLabel tempLabel = cs.allocateLabel("anonymous", true);
            // A signed-greater high word branches, any other difference skips, and equal high
            // words branch when the low words compare >= unsigned.
            if (v2 instanceof ImmediateLong) {
            ImmediateLong val2 = (ImmediateLong)v2;
                if (v1 instanceof ImmediateLong) {
                ImmediateLong val1 = (ImmediateLong)v1;
                    if (val1.getValue() >= val2.getValue()) {
                        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    }
                } else {
                RegisterOffset val1 = (RegisterOffset)v1;
                    cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                    cs.gen_cmp(x86Constants.ACC, val2.getValueHi());
                    cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_mov(x86Constants.ACC, val1);
                    cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
                    cs.gen_branch(x86Constants.GEU, (CodeLabel)dest); 
                }
            } else if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                cs.gen_mov(x86Constants.ACC, val1.getValueHi(), false);
                cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                cs.gen_branch(x86Constants.NE, tempLabel);
                cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                cs.gen_cmp(x86Constants.ACC, val2);
                cs.gen_branch(x86Constants.GEU, (CodeLabel)dest);
            } else {
            RegisterOffset val1 = (RegisterOffset)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                cs.gen_branch(x86Constants.NE, tempLabel);
                cs.gen_mov(x86Constants.ACC, val1);
                cs.gen_cmp(x86Constants.ACC, val2);
                cs.gen_branch(x86Constants.GEU, (CodeLabel)dest);
            }
        cs.affixHere(tempLabel); 
    }

    /**
     * Same scheme: signed GT on the high words, and GTU on the low words when the high words are
     * equal.
     */
    public void ifLongGreaterThanJump(Location v1, Location v2, Label dest)
        throws CodeGenerationException { 
            CodeLabel tempLabel = cs.allocateLabel("anonymous", true);
            if (v2 instanceof ImmediateLong) {
            ImmediateLong val2 = (ImmediateLong)v2;
                if (v1 instanceof ImmediateLong) {
                ImmediateLong val1 = (ImmediateLong)v1;
                    if (val1.getValue() > val2.getValue()) {
                         cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    } 
                } else {
                RegisterOffset val1 = (RegisterOffset)v1;
                int val2Hi = val2.getValueHi();
                    cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                    // A zero high constant is tested with test instead of cmp.
                    if (val2Hi == 0) {
                        cs.gen_test(x86Constants.ACC, x86Constants.ACC);
                    } else {
                        cs.gen_cmp(x86Constants.ACC, val2.getValueHi());
                    }
                    cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                    // This mov sits between the GT and NE branches. mov leaves the flags from the
                    // high-word comparison intact for the NE test.
                    cs.gen_mov(x86Constants.ACC, val1);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
                    cs.gen_branch(x86Constants.GTU, (CodeLabel)dest); 
                }
            } else if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                    cs.gen_mov(x86Constants.ACC, val1.getValueHi(), false);
                    cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                    cs.gen_cmp(x86Constants.ACC, val2);
                    cs.gen_branch(x86Constants.GTU, (CodeLabel)dest);
            } else {
            RegisterOffset val1 = (RegisterOffset)v1;
            RegisterOffset val2 = (RegisterOffset)v2;
                    cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                    cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_branch(x86Constants.GT, (CodeLabel)dest);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_mov(x86Constants.ACC, val1);
                    cs.gen_cmp(x86Constants.ACC, val2);
                    cs.gen_branch(x86Constants.GTU, (CodeLabel)dest);
            }
            cs.affixHere(tempLabel); 
    }
  
    /**
     * Same scheme with LT on the high words and LEU on the low words.
     */
    public void ifLongLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            CodeLabel tempLabel = cs.allocateLabel("anonymous", true);
            if (v1 instanceof ImmediateLong) {
            ImmediateLong val1 = (ImmediateLong)v1;
                if (v2 instanceof ImmediateLong) {
                ImmediateLong val2 = (ImmediateLong)v2;
                    if (val1.getValue() <= val2.getValue()) {
                        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel)dest);
                    }
                } else {
                RegisterOffset val2 = (RegisterOffset)v2;
                    cs.gen_mov(x86Constants.ACC, val1.getValueHi(), false);
                    cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
                    cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
                    cs.gen_branch(x86Constants.NE, tempLabel);
                    cs.gen_mov(x86Constants.ACC, val1.getValueLo(), false);
                    cs.gen_cmp(x86Constants.ACC, val2);
                    cs.gen_branch(x86Constants.LEU, (CodeLabel)dest); 
                }
        } else if (v2 instanceof ImmediateLong) {
        RegisterOffset val1 = (RegisterOffset)v1;
        ImmediateLong val2 = (ImmediateLong)v2;
        int val2Hi = val2.getValueHi();
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
                if (val2Hi == 0) {
                    cs.gen_test(x86Constants.ACC, x86Constants.ACC);
            } else {
                    cs.gen_cmp(x86Constants.ACC, val2Hi);
            }
            cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
            // As in ifLongGreaterThanJump, the mov between the branches leaves the flags alone.
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_branch(x86Constants.NE, tempLabel);
            cs.gen_cmp(x86Constants.ACC, val2.getValueLo());
            cs.gen_branch(x86Constants.LEU, (CodeLabel)dest);
        } else {
        RegisterOffset val1 = (RegisterOffset)v1;
        RegisterOffset val2 = (RegisterOffset)v2;
            cs.gen_mov(x86Constants.ACC, val1.getSecondHalf());
            cs.gen_cmp(x86Constants.ACC, val2.getSecondHalf());
            cs.gen_branch(x86Constants.LT, (CodeLabel)dest);
                cs.gen_branch(x86Constants.NE, tempLabel);
            cs.gen_mov(x86Constants.ACC, val1);
            cs.gen_cmp(x86Constants.ACC, val2);
            cs.gen_branch(x86Constants.LEU, (CodeLabel)dest);
        }
        cs.affixHere(tempLabel); 
    }

    /**
     * v2 is pushed first and v1 second, so v1 ends on top with v2 just below it. gen_FPcmp then
     * compares them and branches on branchCode.
     */
    private void comparisonFP(Location v1, Location v2, CodeLabel dest, 
        Intel86Branch branchCode, boolean nanFallThrough) throws CodeGenerationException { 
        if (v2 instanceof RegisterOffset) {
            cs.gen_fld((RegisterOffset)v2);
        } else {
            cs.gen_fld((Intel86FPRegister)v2, 0);
        }
        // v1 is read with offset 1 because v2 has just been pushed.
        if (v1 instanceof RegisterOffset) {
            cs.gen_fld((RegisterOffset)v1);
        } else {
            cs.gen_fld((Intel86FPRegister)v1, 1);
        }
        cs.gen_FPcmp(branchCode, dest, nanFallThrough);
    }

    /**
     * Each relation has an if form and an unless form, passing opposite conditions and opposite
     * nanFallThrough values. The conditions are unsigned codes because x87 comparisons report
     * through the carry and zero flags.
     */
    public void ifFloatEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.EQ, true);
    }
  
    public void unlessFloatEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.NE, false);
    }
  
    public void ifFloatLessThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LTU, true);
    }

    public void unlessFloatLessThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GEU, false);
    }
  
    public void ifFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LEU, true);
    }
   
    public void unlessFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GTU, false);
    }
  
    public void ifFloatGreaterThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GTU, true);
    }
  
    public void unlessFloatGreaterThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LEU, false);
    }
  
    public void ifFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GEU, true);
    }
  
    public void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LTU, false);
    }
  
    public void ifDoubleEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.EQ, true);
    }
  
    public void unlessDoubleEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.NE, false);
    }
  
    public void ifDoubleLessThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LTU, true);
    }
  
    public void unlessDoubleLessThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GEU, false);
    }

    public void ifDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LEU, true);
    }
  
    public void unlessDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GTU, false);
    }
  
    public void ifDoubleGreaterThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GTU, true);
    }
  
    public void unlessDoubleGreaterThanJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LEU, false);      
    }
  
    public void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException {
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.GEU, true);      
    }
  
    public void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
        comparisonFP(v1, v2, (CodeLabel)dest, x86Constants.LTU, false); 
    }
 
    /**
     * References compare as plain 32-bit words through the integer helper.
     */
    public void ifRefEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            comparison(x86Constants.EQ, v1, v2, dest); 
        }
  
    public void ifRefNotEqualJump(Location v1, Location v2, Label dest) 
        throws CodeGenerationException { 
            comparison(x86Constants.NE, v1, v2, dest); 
        }

    /////////////////////////////////////////////////////////////////////////////////
    //// PARTIALLY INLINE instanceOf/typecheck!!!  
    /////////////////////////////////////////////////////////////////////////////////

    public void ifInstanceOfJump(Location value, ReferenceType type, 
				 ConstantPoolReference reference, 
				 Label dest) throws CodeGenerationException {
	// Classes that are not interfaces are checked inline by walking a chain of class links.
	// Interfaces and other reference types call runtime routine 186.
	if ((type instanceof Metaclass)&&(!((Metaclass)type).isInterface())) {
	    CodeLabel instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel jumparound = cs.allocateLabel("jumparound", true);
	    // The target class entry is resolved into ACC and kept in ESI for the loop.
	    resolveConstantPoolEntry((Metaclass) type, reference, false);
	    cs.gen_mov(x86Constants.ESI, x86Constants.ACC);
	    // Reads the word at offset 4 of the object. This is the same word that arrayLength shifts
	    // right by 5.
	    if (value instanceof Register) {
		cs.gen_mov(x86Constants.ACC, new RegisterOffset(4,(Register)value,1));
	    } else {
		cs.gen_mov(x86Constants.ACC, (RegisterOffset)value);
		cs.gen_mov(x86Constants.ACC, new RegisterOffset(4,x86Constants.ACC,1));
	    }
	    // Non-zero low five bits go to jumparound, so such objects never reach dest on this path.
	    cs.gen_test(x86Constants.ACC, 31);
	    cs.gen_branch(x86Constants.NE, jumparound);
	    // Otherwise the word is followed and compared with the target. Each step takes the next
	    // link from offset 16, and a zero link ends the walk without branching.
	    cs.gen_mov(x86Constants.ACC, x86Constants.ACC.unhandRef);
	    cs.affixHere(instanceLoop);
	    cs.gen_cmp(x86Constants.ACC, x86Constants.ESI);
	    cs.gen_branch(x86Constants.EQ, (CodeLabel) dest);
	    // next superclass:
	    cs.gen_mov(x86Constants.ACC, x86Constants.ACC.unhandRef);
	    cs.gen_mov(x86Constants.ACC, new RegisterOffset(16, x86Constants.ACC, 1));
	    cs.gen_test(x86Constants.ACC, x86Constants.ACC);
	    cs.gen_branch(x86Constants.NE, instanceLoop);
	    cs.affixHere(jumparound);
	} else {
	    // No registers beyond ECX and EDX are saved here, unlike the dynamic forms, which also
	    // save EBX.
	    cs.gen_push(x86Constants.ECX); // registers I will clobber
	    cs.gen_push(x86Constants.EDX);
	    // cstackEE is pushed first. With the class entry and the object pushed after it, the
	    // routine sees object, class, environment from the lowest address; the add of 12 drops
	    // those three.
	    cs.gen_push(frame.cstackEE);

	    resolveConstantPoolEntry(maybeMetaobject(type), reference,
				     value != x86Constants.ECX);
	    cs.gen_push(x86Constants.ACC);
	    if (value instanceof Register) cs.gen_push((Register) value);
	    else cs.gen_push((RegisterOffset) value);
	    cs.gen_call(186);
	    cs.gen_add(x86Constants.ESP, 12, false);
	
	    cs.gen_pop(x86Constants.EDX);
	    cs.gen_pop(x86Constants.ECX);
	    // A non-zero result in EAX means the object is an instance.
	    cs.gen_cmp(x86Constants.EAX, 0);
	    cs.gen_branch(x86Constants.NE, (CodeLabel) dest);
	}
    }

    /**
     * Object and class are both run-time values. EBX is saved as well, and the three argument
     * words are dropped after routine 186.
     */
    public void ifInstanceOfDynamicJump(Location object, 
			Location clazz, Label dest) throws CodeGenerationException {
	cs.gen_push(x86Constants.EBX); // registers I will clobber
	cs.gen_push(x86Constants.ECX);
	cs.gen_push(x86Constants.EDX);
	cs.gen_push(frame.cstackEE);
	if (clazz instanceof Register) {
	    cs.gen_push((Register) clazz);
	} else {
	    cs.gen_push((RegisterOffset) clazz);
	}

	if (object instanceof Register) {
	    cs.gen_push((Register) object);
	} else {
	    cs.gen_push((RegisterOffset) object);
	}
	cs.gen_call(186);
	cs.gen_add(x86Constants.ESP, 12, false);

	cs.gen_pop(x86Constants.EDX);
	cs.gen_pop(x86Constants.ECX);
	cs.gen_pop(x86Constants.EBX);
	cs.gen_cmp(x86Constants.EAX, 0);
	cs.gen_branch(x86Constants.NE, (CodeLabel) dest);

    }

    /**
     * Same call as ifInstanceOfDynamicJump with the branch inverted: a zero result jumps to dest.
     */
    public void ifNotInstanceOfDynamicJump(Location object, 
			Location clazz, Label dest) throws CodeGenerationException {
	cs.gen_push(x86Constants.EBX); // registers I will clobber
	cs.gen_push(x86Constants.ECX);
	cs.gen_push(x86Constants.EDX);
	cs.gen_push(frame.cstackEE);

	if (clazz instanceof Register) {
	    cs.gen_push((Register) clazz);
	} else {
	    cs.gen_push((RegisterOffset) clazz);
	}

	if (object instanceof Register) {
	    cs.gen_push((Register) object);
	} else {
	    cs.gen_push((RegisterOffset) object);
	}
	cs.gen_call(186);
	cs.gen_add(x86Constants.ESP, 12, false);

	cs.gen_pop(x86Constants.EDX);
	cs.gen_pop(x86Constants.ECX);
	cs.gen_pop(x86Constants.EBX);
	cs.gen_cmp(x86Constants.EAX, 0);
	cs.gen_branch(x86Constants.EQ, (CodeLabel) dest);
    }

    public void ifNotInstanceOfJump(Location value, ReferenceType type, 
				 ConstantPoolReference reference, 
				 Label dest) throws CodeGenerationException {
	// Inverse of the inline walk in ifInstanceOfJump. Flagged words and a zero link branch to
	// dest, while a match jumps to jumparound past the loop.
	if ((type instanceof Metaclass)&&(!((Metaclass)type).isInterface())) {
	    CodeLabel instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel jumparound = cs.allocateLabel("jumparound", true);
	    resolveConstantPoolEntry((Metaclass) type, reference, false);
	    cs.gen_mov(x86Constants.ESI, x86Constants.ACC);
	    if (value instanceof Register) {
		cs.gen_mov(x86Constants.ACC, new RegisterOffset(4,(Register)value,1));
	    } else {
		cs.gen_mov(x86Constants.ACC, (RegisterOffset)value);
		cs.gen_mov(x86Constants.ACC, new RegisterOffset(4,x86Constants.ACC,1));
	    }
	    cs.gen_test(x86Constants.ACC, 31);
	    cs.gen_branch(x86Constants.NE, (CodeLabel)dest);
	    cs.gen_mov(x86Constants.ACC, x86Constants.ACC.unhandRef);
	    cs.affixHere(instanceLoop);
	    cs.gen_cmp(x86Constants.ACC, x86Constants.ESI);
	    cs.gen_branch(x86Constants.EQ, (CodeLabel) jumparound);
	    // next superclass:
	    cs.gen_mov(x86Constants.ACC, x86Constants.ACC.unhandRef);
	    cs.gen_mov(x86Constants.ACC, new RegisterOffset(16, x86Constants.ACC, 1));
	    cs.gen_test(x86Constants.ACC, x86Constants.ACC);
	    cs.gen_branch(x86Constants.EQ, (CodeLabel) dest);
	    // Unconditional back edge: the loop is left only through dest or jumparound.
	    cs.gen_branch(x86Constants.ALWAYS, instanceLoop);
	    cs.affixHere(jumparound);
	} else {
	    cs.gen_push(x86Constants.ECX); // registers I will clobber
	    cs.gen_push(x86Constants.EDX);
	    cs.gen_push(frame.cstackEE);

	    resolveConstantPoolEntry(maybeMetaobject(type), reference,
				     value != x86Constants.ECX);
	    cs.gen_push(x86Constants.ACC);
	    if (value instanceof Register) cs.gen_push((Register) value);
	    else cs.gen_push((RegisterOffset) value);
	    cs.gen_call(186);
	    cs.gen_add(x86Constants.ESP, 12, false);
	
	    cs.gen_pop(x86Constants.EDX);
	    cs.gen_pop(x86Constants.ECX);
	    cs.gen_cmp(x86Constants.EAX, 0);
	    // Zero from routine 186 means not an instance.
	    cs.gen_branch(x86Constants.EQ, (CodeLabel) dest);
	}
    }


    /**
     * Null is 0, so this is the integer zero test.
     */
    public void ifRefEqualNullJump(Location value, Label dest) throws CodeGenerationException {
	comparisonZero(x86Constants.EQ, value, dest);
    }

    public void ifRefNotEqualNullJump(Location value, Label dest) 
	    throws CodeGenerationException {
    	comparisonZero(x86Constants.NE, value, dest);
    }

    /**
     * Resolving the field entry leaves ACC holding the address of the static slot, and every store
     * below writes at offset 0 of ACC. ACC therefore cannot serve as scratch, and ESI is used
     * instead.
     */
    public void putStatic(Field field, ConstantPoolReference reference, Location value)
        throws CodeGenerationException {
	resolveConstantPoolEntry(field, reference, false);
        // x87 value: the slot width follows the field type, two words for double and one
        // otherwise.
        if (value instanceof Intel86FPRegister) {
        RegisterOffset dest;
            try {
            JavaType type = field.getType();
                dest = new RegisterOffset(0, x86Constants.ACC, 
                  (type == JavaType.DOUBLE) ? 2 : 1);
            } catch (MetaclassLoaderException e) {
                throw new CodeGenerationException("putStatic: couldn't get field type");
            }
            // The top is stored with fst and kept. Another register is copied to the top, then
            // stored with a pop.
            if (value == x86Constants.FP0) {
                cs.gen_fst(dest);
            } else {
                cs.gen_fld((Intel86FPRegister)value, 0);
                cs.gen_fstp(dest);
            }
        } else if (value instanceof Register) {
        // A general register value fills one word.
        RegisterOffset dest = new RegisterOffset(0, x86Constants.ACC, 1);
            cs.gen_mov(dest, (Register)value);
        } else if (value.getAllocSize() == 2) {
        RegisterOffset dest = new RegisterOffset(0, x86Constants.ACC, 2);
            if (value instanceof ImmediateLong) {
            ImmediateLong val = (ImmediateLong)value;
                cs.gen_mov(dest, val.getValueLo());
                cs.gen_mov(dest.getSecondHalf(), val.getValueHi());
            } else {
            RegisterOffset source = (RegisterOffset)value;
                // ESI is clobberable.
                cs.gen_mov(x86Constants.ESI, source.getSecondHalf());
                cs.gen_mov(dest.getSecondHalf(), x86Constants.ESI);
                cs.gen_mov(x86Constants.ESI, source);
                cs.gen_mov(dest, x86Constants.ESI);
            }
        } else {
        // Remaining one-word values, memory or constant, pass through ESI.
        RegisterOffset dest = new RegisterOffset(0, x86Constants.ACC, 1);
            movLocation(x86Constants.ESI, value);
            cs.gen_mov(dest, x86Constants.ESI);
        }
    }
  
    /**
     * As in putStatic, ACC addresses the static slot after resolution, so ESI carries
     * memory-to-memory copies.
     */
    public void getStatic(Location dest, Field field, ConstantPoolReference reference) 
	    throws CodeGenerationException {
	    resolveConstantPoolEntry(field, reference, false);
        if (dest instanceof Intel86FPRegister) {
        RegisterOffset source;
            try {
            JavaType type = field.getType();
                source = new RegisterOffset(0, x86Constants.ACC, 
                    (type == JavaType.DOUBLE) ? 2 : 1);
            } catch (MetaclassLoaderException e) {
                throw new CodeGenerationException("getStatic: couldn't get field type");
            }
            // Top destination: pop the old top first, then load the field.
            if (dest == x86Constants.FP0) {
                cs.gen_fstp(cs.savedFPU[0]);
                cs.gen_fld(source);
            } else {
                cs.gen_fld(source);
                cs.gen_fxch((Intel86FPRegister)dest, 1);  
                cs.gen_fstp(cs.savedFPU[0]);
            }
        } else if (dest instanceof Register) {
        RegisterOffset source = new RegisterOffset(0, x86Constants.ACC, 1);
            cs.gen_mov((Register)dest, source);
        } else {
        // Memory destination: the width comes from the destination slot, and each word moves
        // through ESI.
        RegisterOffset destination = (RegisterOffset)dest;
        RegisterOffset source = new RegisterOffset(0, x86Constants.ACC, 
            destination.getAllocSize());
            cs.gen_mov(x86Constants.ESI, source);
            cs.gen_mov(destination, x86Constants.ESI);
            if (destination.getAllocSize() == 2) {
                cs.gen_mov(x86Constants.ESI, source.getSecondHalf());
                cs.gen_mov(destination.getSecondHalf(), x86Constants.ESI);
            }
        }
    }

    /**
     * A register is returned as is, with no code. Memory and constants are loaded into the given
     * register, which is then returned. Any other kind is an internal error. Callers must use the
     * returned register, which is not always the one they passed.
     */
    final Register locationInRegister(Location location, Register register)
        throws CodeGenerationException {
        if (location instanceof Register) return (Register)location;
        else if (location instanceof RegisterOffset) {
            cs.gen_mov(register, (RegisterOffset)location);
        } else if (location instanceof Immediate) {
            cs.gen_mov(register, ((Immediate)location).getValue(), false);
        } else throw new InternalCompilerError(location+" is not a "+
					       "Register or RegisterOffset");
        return register;
    }

    /**
     * The handle goes into a register, ACC unless it already is one, and the pointer is the word
     * that register addresses. A memory destination is filled through ACC.
     */
    public void dereferenceHandle(Location pointer, Location handle) 
	    throws CodeGenerationException {

        Register handleRegister = locationInRegister(handle, x86Constants.ACC);
        RegisterOffset pointerLocation = handleRegister.unhandRef;
        if (pointer instanceof Register) {
            cs.gen_mov((Register)pointer, pointerLocation);
        } else {
            cs.gen_mov(x86Constants.ACC, pointerLocation);
            cs.gen_mov((RegisterOffset)pointer, x86Constants.ACC);
        }
    }

    /**
     * Stores a value into an object field at the offset getFieldOffset gives.
     */
    public void putField(Location object, Field field, ConstantPoolReference reference, 
			  Location value) throws CodeGenerationException {

	Register pointer;
	RegisterOffset itemAddress;
	int wordsize;
	// The object reference goes into a register, ACC unless it already is one, and the field is
	// addressed relative to it.
	pointer = locationInRegister(object, x86Constants.ACC);
	try {
	    JavaType fieldType = field.getType();
	    // long and double fields take two words, every other type one.
	    wordsize = ((fieldType == JavaType.LONG)||(fieldType == JavaType.DOUBLE)) 
				? 2 : 1;
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("putField: couldn't get field type");
	}
	itemAddress = new RegisterOffset(getFieldOffset(field), pointer, wordsize);

	// A long constant is checked first so that both halves are written.
	if (value instanceof ImmediateLong) {
	    ImmediateLong val = (ImmediateLong)value;
	    cs.gen_mov(itemAddress, val.getValueLo());
	    cs.gen_mov(itemAddress.getSecondHalf(), val.getValueHi());
	} else if (value instanceof Immediate) {
	    cs.gen_mov(itemAddress, ((Immediate)value).getValue());
	} else if (value instanceof Intel86FPRegister) {
	    // x87 value: the top is stored with fst, and another register is copied up and stored with
	    // a pop.
	    if (value == x86Constants.FP0)  {
		cs.gen_fst(itemAddress);
	    } else {
		cs.gen_fld((Intel86FPRegister)value,0);
		cs.gen_fstp(itemAddress);
	    }
	} else if (value instanceof Register) {
	    cs.gen_mov(itemAddress, (Register)value);
	} else {
	    // Memory value: staged through ESI, since ACC may hold the object pointer.
	    RegisterOffset source = (RegisterOffset)value;
	    cs.gen_mov(x86Constants.ESI, source);
	    cs.gen_mov(itemAddress, x86Constants.ESI);
	    if (wordsize == 2) {
		cs.gen_mov(x86Constants.ESI, source.getSecondHalf());
		cs.gen_mov(itemAddress.getSecondHalf(), x86Constants.ESI);
	    }
	}
    }
  
    /**
     * Mirror of putField, reading the field into dest.
     */
    public void getField(Location dest, Field field, ConstantPoolReference reference, 
			  Location object) throws CodeGenerationException {

	Register pointer;
	RegisterOffset itemAddress;
	int wordsize;
	// Pointer in ACC unless the object is already in a register.
	pointer = locationInRegister(object, x86Constants.ACC);
	try {
	    JavaType fieldType = field.getType();
	    wordsize = ((fieldType == JavaType.LONG)||(fieldType == JavaType.DOUBLE)) 
                ? 2 : 1;
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("putField: couldn't get field type");
	}

	itemAddress = new RegisterOffset(getFieldOffset(field), pointer, wordsize);
	if (dest instanceof Intel86FPRegister) {
	    if (dest == x86Constants.FP0)  {
		    cs.gen_fstp(cs.savedFPU[0]);
		    cs.gen_fld(itemAddress);
	    } else {
	        cs.gen_fld(itemAddress);
	        cs.gen_fxch((Intel86FPRegister)dest,1);
	        cs.gen_fstp(cs.savedFPU[0]);
	    }
	} else if (dest instanceof Register) {
	    cs.gen_mov((Register)dest, itemAddress);
	} else {
	    RegisterOffset destination = (RegisterOffset)dest;
	    // One word: ACC may be overwritten now, because the pointer is not needed after this load.
	    if (wordsize == 1) {
            cs.gen_mov(x86Constants.ACC, itemAddress);
            cs.gen_mov(destination, x86Constants.ACC);
	    } else if (wordsize == 2) {
            // Two words: both halves are read before either is written, low into ESI and high into
            // ACC. Reading into ACC last keeps the pointer valid for both reads when it is ACC.
            cs.gen_mov(x86Constants.ESI, itemAddress);
            cs.gen_mov(x86Constants.ACC, itemAddress.getSecondHalf());
            cs.gen_mov(destination, x86Constants.ESI);
            cs.gen_mov(destination.getSecondHalf(), x86Constants.ACC);
	    } else {
            throw new CodeGenerationException("getField: illegal destination size");
	    }
	}
    }
  
    /**
     * The word at offset 4 holds the length above five low bits, so a right shift by 5 yields the
     * length: 320 gives 10.
     */
    public void arrayLength(Location dest, Location object) 
        throws CodeGenerationException {
    	Register array = locationInRegister(object, x86Constants.ACC);
	    Register workReg = x86Constants.ACC;
	    if (dest instanceof Register) workReg = (Register)dest;
	    cs.gen_mov(workReg, new RegisterOffset(4, array, 1));
	    cs.gen_srl(workReg, 5);
	    // For a memory destination the work register was ACC, which is stored.
	    if (dest != workReg) cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
    }

    /**
     * Reads the word after the last element.
     */
    public void getArrayElementClass(Location dest, Location array) 
	    throws CodeGenerationException {
        // The element class is stored in the word just past the last element.
	    Register handle = locationInRegister(array, x86Constants.ESI);
	    // The length goes into ACC. ESI, which held the array, is then replaced by the word it
	    // addresses.
	    cs.gen_mov(x86Constants.ACC, new RegisterOffset(4,handle, 1));
	    cs.gen_srl(x86Constants.ACC, 5);
	    cs.gen_mov(x86Constants.ESI, handle.unhandRef);
	    // ACC becomes ESI + length * 4, the word after length four-byte slots: length 3 gives the
	    // data address plus 12.
	    cs.gen_lea(x86Constants.ACC, x86Constants.ACC, 
		   2, x86Constants.ESI, 0);
	    cs.gen_mov(x86Constants.ACC, new RegisterOffset(0, x86Constants.ACC, 1));
	    if (dest instanceof Register) cs.gen_mov((Register)dest, x86Constants.ACC);
	    else cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
    }

    /**
     * Turns a value size in bytes into the shift used for scaling. Sizes 1, 2, 4 and 8 give 0, 1,
     * 2 and 3, and any other size is an internal error.
     */
    final int getTypeShiftCount(JavaType type) {
	int size = type.getValueSize(frame.getTargetMachine());
	switch(size) {
	    case 1:
		return 0;
	    case 2:
		return 1;
	    case 4:
		return 2;
	    case 8:
		return 3;
	    default:
	        throw new InternalCompilerError(type+": illegal size ("+size
						+") for type");
        }
    }

    /**
     * Loads one array element. Each element address is base + (index << shift) + constant offset.
     */
    public void arrayLoad(Location dest, Location array, JavaType elementType, 
			  Location index) throws CodeGenerationException {
        // A discarded result emits nothing.
        if (dest instanceof UnusedLocation) return;
        int EAshift = getTypeShiftCount(elementType);
        // The array base goes to ESI unless it is already in a register.
        Register pointer = locationInRegister(array, x86Constants.ESI);
	int valueOffset;
	boolean signExtend = false;
	Register workReg = x86Constants.ACC;
	Register indexReg;
	// A constant index becomes a byte offset, scaled in each case below: index 3 in an int array
	// becomes offset 12. A variable index is put in a register, ACC unless it already is one.
	if (index instanceof Immediate) {
	    indexReg = null;
	    valueOffset = ((Immediate)index).getValue();
	} else {
	    indexReg = locationInRegister(index, x86Constants.ACC);
	    valueOffset = 0;
	}
	// Signed integer element types sign-extend on the narrow loads; other types, such as char,
	// zero-extend.
	if (elementType instanceof IntegerType) 
	    signExtend = ((IntegerType)elementType).isSigned();
	if (dest instanceof Register) workReg = (Register)dest;

	switch (EAshift) {
	case 0:
	    // Byte or boolean
	    cs.gen_movByte(workReg, indexReg, EAshift, pointer, valueOffset, 
			   signExtend);
	    break;
	case 1:
	    // Short or char
	    valueOffset *= 2;
	    // Short and char: the constant offset is scaled by 2.
	    cs.gen_movShort(workReg, indexReg, EAshift, pointer, valueOffset, 
			    signExtend);
	    break;
	case 2:
	    // Int, ref, or float
	    valueOffset *= 4;
	    // x87 destination: compute the element address into ACC and load a single-word value from
	    // it.
	    if (dest instanceof Intel86FPRegister) {
		RegisterOffset itemAddress = new RegisterOffset(0, x86Constants.ACC, 1);
		cs.gen_lea(x86Constants.ACC, indexReg, EAshift, pointer, valueOffset);
		if (dest == x86Constants.FP0) {
		    cs.gen_fstp(cs.savedFPU[0]);
		    cs.gen_fld(itemAddress);
		} else {
		    cs.gen_fld(itemAddress);
		    cs.gen_fxch((Intel86FPRegister)dest, 1);  
		    cs.gen_fstp(cs.savedFPU[0]);
		}
		// Setting workReg to null suppresses the final store to memory.
		workReg = null;
	    } else {
		cs.gen_mov(workReg, indexReg, EAshift, pointer, valueOffset);
	    }
	    break;
	case 3:
	    // Long or double: get the pointer to the item data area and
	    // copy both halves
	    valueOffset *= 8;
	    // Long or double: the element address goes into ACC first.
	    cs.gen_lea(x86Constants.ACC, indexReg, EAshift, pointer, valueOffset);
	    if (dest instanceof Intel86FPRegister) {
		RegisterOffset itemAddress = new RegisterOffset(0, x86Constants.ACC, 2);
		if (dest == x86Constants.FP0) {
		    cs.gen_fstp(cs.savedFPU[0]);
		    cs.gen_fld(itemAddress);
		} else {
		    cs.gen_fld(itemAddress);
		    cs.gen_fxch((Intel86FPRegister)dest, 1);  
		    cs.gen_fstp(cs.savedFPU[0]);
		}
	    } else {
		RegisterOffset destination = (RegisterOffset)dest;
		// Both words are copied through ESI, since the array base is no longer needed.
		cs.gen_mov(x86Constants.ESI, x86Constants.ACC.unhandRef);
		cs.gen_mov(destination, x86Constants.ESI);
		cs.gen_mov(x86Constants.ESI, new RegisterOffset(4, x86Constants.ACC, 1));
		cs.gen_mov(destination.getSecondHalf(), x86Constants.ESI);
	    }
	    workReg = null;
	    break;
	}
	// A memory destination receives the loaded word from ACC.
	if (workReg == x86Constants.ACC) cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
    }
  
    /**
     * Stores one array element, using the same addressing as arrayLoad.
     */
    public void arrayStore(Location array, JavaType elementType, 
			   Location index, Location value) throws CodeGenerationException {
	// The compiler promises to do the right thing with promotions.
	// Otherwise we'd have to check elementType to see if we need to load the
	// promotee.
        int EAshift = getTypeShiftCount(elementType);
        // The array base goes in ACC unless it is already a register, and a variable index uses
        // ESI.
        Register pointer = locationInRegister(array, x86Constants.ACC);
        int valueOffset = 0;
	Register indexReg;
	// A long constant index is truncated to int.
	if (index instanceof ImmediateLong) {
	    indexReg = null;
	    valueOffset = (int)( ((ImmediateLong)index).getValue() );
        } else if (index instanceof Immediate) {
	    indexReg = null;
	    valueOffset = ((Immediate)index).getValue();
	} else {
	    indexReg = locationInRegister(index, x86Constants.ESI);
	    valueOffset = 0;
	}

	switch (EAshift) {
	case 0:
	    // x86 has byte forms only of EAX, EBX, ECX and EDX, so a value held in ESI or EDI is first
	    // copied to ACC.
	    if (pointer != x86Constants.EAX) {
		if ((value == x86Constants.ESI)||(value == x86Constants.EDI)) {
		    cs.gen_mov(x86Constants.ACC, (Register)value);
		    value = x86Constants.ACC;
		} 
		// Constant index and constant value: a single byte store with no registers.
		if ((indexReg == null)&&(value instanceof Immediate)) {
		    cs.gen_movByte(new RegisterOffset(valueOffset, pointer, 1), 
				   ((Immediate)value).getValue());
		} else {
		    cs.gen_movByte(pointer, valueOffset, indexReg, EAshift, 
				   locationInRegister(value, x86Constants.ACC));
		}
	    } else {
		// ACC was pointer.
		cs.gen_lea(x86Constants.ESI, indexReg, EAshift, pointer, valueOffset);
		// Base in EAX: the element address moves to ESI first, so ACC is free to take the value.
		if ((value == x86Constants.ESI)||(value == x86Constants.EDI)) {
		    cs.gen_mov(x86Constants.ACC, (Register)value);
		    value = x86Constants.ACC;
		} 
		cs.gen_movByte(x86Constants.ESI, 0, null, 0, 
			       locationInRegister(value, x86Constants.ACC));
	    }
	    break;
	case 1:
	    // Short and char: the constant offset is scaled by 2, with the same base-in-EAX handling
	    // as bytes.
	    valueOffset *= 2;
	    if (pointer != x86Constants.EAX) {
		if ((indexReg == null)&&(value instanceof Immediate)) {
		    cs.gen_movShort(new RegisterOffset(valueOffset, pointer, 1), 
				    ((Immediate)value).getValue());
		} else {
		    cs.gen_movShort(pointer, valueOffset, indexReg, EAshift, 
				    locationInRegister(value, x86Constants.ACC));
		}
	    } else {
		// ACC was pointer.
		cs.gen_lea(x86Constants.ESI, indexReg, EAshift, pointer, valueOffset);
		cs.gen_movShort(x86Constants.ESI, 0, null, 0, 
				locationInRegister(value, x86Constants.ACC));
	    }
	    break;
	case 2:
	    valueOffset *= 4;
	    // Float in an x87 register: the address goes into ESI, then fst from the top, or a
	    // copy-and-pop from another register.
	    if (value instanceof Intel86FPRegister) {
		RegisterOffset d = new RegisterOffset(0, x86Constants.ESI, 1);
		cs.gen_lea(x86Constants.ESI, indexReg, EAshift, pointer, valueOffset);
		if (value == x86Constants.FP0) {
		    cs.gen_fst(d);
		} else {
		    cs.gen_fld((Intel86FPRegister)value,0);
		    cs.gen_fstp(d);
		}
	    } else {
		// Other one-word values follow the byte case's layout, with ACC carrying the value.
		if (pointer != x86Constants.EAX) {
		    if ((indexReg == null)&&(value instanceof Immediate)) {
			cs.gen_mov(new RegisterOffset(valueOffset, pointer, 1), 
				   ((Immediate)value).getValue());
		    } else {
			cs.gen_mov(pointer, valueOffset, indexReg, EAshift, 
				   locationInRegister(value, x86Constants.ACC));
		    }
		} else {
		    // ACC was pointer.
		    cs.gen_lea(x86Constants.ESI, indexReg, EAshift, pointer, valueOffset);
		    cs.gen_mov(x86Constants.ESI, 0, null, 0, 
			       locationInRegister(value, x86Constants.ACC));
		}
	    }
	    break;
	case 3:
	    {
	    // Long or double: the address goes into ESI, and the two words are written low then high.
	    // Memory values go through ACC, which is free once the address is formed.
	    RegisterOffset d = new RegisterOffset(0, x86Constants.ESI, 2);
	    valueOffset *= 8;
	    cs.gen_lea(x86Constants.ESI, indexReg, EAshift, pointer, valueOffset);
	    if (value instanceof Intel86FPRegister) {
		if (value == x86Constants.FP0) {
		    cs.gen_fst(d);
		} else {
		    cs.gen_fld((Intel86FPRegister)value, 0);
		    cs.gen_fstp(d);
		}
	    } else if (value instanceof ImmediateLong) {
	        ImmediateLong val = (ImmediateLong)value;
		    cs.gen_mov(d, val.getValueLo());
		    cs.gen_mov(d.getSecondHalf(), val.getValueHi());
	    } else {
	        RegisterOffset vloc = (RegisterOffset)value;
		    cs.gen_mov(x86Constants.ACC, vloc);
		    cs.gen_mov(d, x86Constants.ACC);
		    cs.gen_mov(x86Constants.ACC, vloc.getSecondHalf());
		    cs.gen_mov(d.getSecondHalf(), x86Constants.ACC);
	    }
	    }
	    break;
	}
    }

    /**
     * A null label selects the code stream's shared exitThrown label.
     */
    private CodeLabel exceptionTarget(Label exceptionLabel) {
	if (exceptionLabel == null) return cs.exitThrown;
	else return (CodeLabel) exceptionLabel;
    }

    /**
     * Allocates an object of the class given by the reference and branches to the exception target
     * on failure.
     */
    public void newObject(Location dest, Metaclass metaclass, ConstantPoolReference reference,
			  Label successLabel, Label exceptionLabel, 
			  boolean fallThroughOnSuccess) 
					       throws CodeGenerationException {
	// The class entry is resolved into ACC first.
	resolveConstantPoolEntry(metaclass, reference, true);
        // With an unused destination no allocation is emitted at all, only the success branch if
        // one is requested.
        if (!(dest instanceof UnusedLocation)) {
            cs.gen_push(x86Constants.ECX); // registers I might clobber
            cs.gen_push(x86Constants.EDX);
            // Routine 185 receives the class entry, 0 and the environment, from the lowest
            // address. The add of 12 drops them.
            cs.gen_push(frame.cstackEE);
            cs.gen_push(0);
            cs.gen_push(x86Constants.ACC);
            cs.gen_call(185);
            cs.gen_add(x86Constants.ESP, 12, false);
            cs.gen_pop(x86Constants.EDX);
            cs.gen_pop(x86Constants.ECX);
            // A zero result takes the exception target.
            cs.gen_cmp(x86Constants.ACC, 0);
            cs.gen_branch(x86Constants.EQ, exceptionTarget(exceptionLabel));
            if (dest instanceof Register) cs.gen_mov((Register)dest, x86Constants.ACC);
            else cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        }
        if (!fallThroughOnSuccess)
	        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel) successLabel);
    }
  
    /**
     * Allocates a one-dimensional array through routine 788, then fills the word after its last
     * element when a pool reference is given.
     */
    public void newArray(Location dest, ArrayType type, ConstantPoolReference reference,
			 Location count,
			 Label successLabel, Label exceptionLabel, 
			 boolean fallThroughOnSuccess) 
					       throws CodeGenerationException {
        int poolIndex = 0,      // if 0 no pool entry exists
	    atype;
	// Primitive element types supply their array tag and size. Any other element type uses tag 2
	// and 4-byte items.
	Type elementType = type.getElementType();
	int itemShift = 0,      // shift count to scale the array size by item size
            itemSize;
	boolean knownCount = (count instanceof Immediate);
	int knownCountVal = 0;
	CodeLabel jumparound = cs.allocateLabel("noerr", true);
        if (reference != null) poolIndex = reference.getIndex();
	if (elementType instanceof PrimitiveType) {
            PrimitiveType ptype = (PrimitiveType)elementType;
	    atype = ptype.getArrayTypeTag();
            itemSize = ptype.getValueSize(frame.getTargetMachine());
	} else {
	    atype = 2;
	    itemSize = 4;
	}
	// itemShift is the base-2 logarithm of itemSize: 1, 2, 4 and 8 give 0 to 3.
	switch(itemSize) {
	    case 1: 
		itemShift = 0;
		break;
	    case 2: 
		itemShift = 1;
		break;
	    case 4: 
		itemShift = 2;
		break;
	    case 8: 
		itemShift = 3;
		break;
        }
        // EDX, ECX and EBX are saved for the pool-entry step, which uses all three.
        cs.gen_push(x86Constants.EDX);
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(x86Constants.EBX);
        // Grab the count.  If it's a constant, shift at compile time, 
        // else save count and shift at run time [we need it later for the pool entry]
	if (knownCount) {
	    knownCountVal = ((Immediate)count).getValue();
	    cs.gen_push(knownCountVal);
	} else if (count instanceof RegisterOffset) {
	    cs.gen_push((RegisterOffset)count);
	} else {
	    cs.gen_push((Register)count);
	}
        // The tag is pushed last, so the routine sees tag then count from the lowest address.
        cs.gen_push(atype);

        cs.gen_call(788); 
	// Known count: drop both words and scale the count at compile time; 10 doubles give 80.
	if (knownCount) {
	    cs.gen_add(x86Constants.ESP, 8, false);
	    cs.gen_mov(x86Constants.EBX, knownCountVal << itemShift, false);
	} else {
	// Unknown count: the first pop discards the tag and the second leaves the count in EBX, which
	// is then scaled.
	cs.gen_pop(x86Constants.EBX);
	cs.gen_pop(x86Constants.EBX);
            if (itemShift != 0) cs.gen_sll(x86Constants.EBX, itemShift);
        }
        // The failure path restores the three saved registers before branching, so the stack is
        // balanced on both paths.
        cs.gen_cmp(x86Constants.ACC, 0);
        cs.gen_branch(x86Constants.NE, jumparound);
        cs.gen_pop(x86Constants.EBX);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EDX);
        cs.gen_branch(x86Constants.ALWAYS, exceptionTarget(exceptionLabel));
        cs.affixHere(jumparound);
        // If we have a valid pool entry, fill it.
        if (poolIndex != 0) {
            // EBX holds count << shift.
            cs.gen_mov(x86Constants.EDX, x86Constants.ACC); // result
            // EDX keeps the array and ECX gets the word it addresses. After resolution ACC holds
            // the array type entry, which is stored (count << itemShift) bytes past ECX. That is
            // where getArrayElementClass reads it.
            cs.gen_mov(x86Constants.ECX, x86Constants.ACC.unhandRef); // data
            resolveConstantPoolEntry(maybeMetaobject(type), reference, false);
            cs.gen_add(x86Constants.ECX, x86Constants.EBX);  // data + (count << shift)
            cs.gen_mov(new RegisterOffset(0, x86Constants.ECX, 1), x86Constants.ACC);
            // The array goes back into ACC for the destination.
            cs.gen_mov(x86Constants.ACC, x86Constants.EDX);  // result
        } 
        cs.gen_pop(x86Constants.EBX);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EDX);
        // Only register and memory destinations are accepted.
        if (dest instanceof RegisterOffset) cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
        else if (dest instanceof Register) cs.gen_mov((Register)dest, x86Constants.ACC);
	    else throw new CodeGenerationException("weird destination type "+
					   dest.getClass());
	    if (!fallThroughOnSuccess)
	        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel) successLabel);
    }
  
    /**
     * Allocates a multi-dimensional array through routine 786 with the sizes passed as a block on
     * the stack.
     */
    public void multiNewArray(Location dest, ArrayType type, ConstantPoolReference reference,
                            Location[] sizes, Label successLabel, Label exceptionLabel, 
			    boolean fallThroughOnSuccess) throws CodeGenerationException {
         // EBX, ECX and EDX are saved, then restored after the call.
         cs.gen_push(x86Constants.EBX);
         cs.gen_push(x86Constants.ECX);
         cs.gen_push(x86Constants.EDX);
         // Sizes are pushed last to first, so sizes[0] ends at the lowest address.
         for (int i = sizes.length-1; i >= 0; i--) {
            Location size = sizes[i];
            if (size instanceof Immediate) {
                cs.gen_push(((Immediate)size).getValue());
            } else if (size instanceof Register) {
                cs.gen_push((Register)size);
            } else {
                cs.gen_push((RegisterOffset)size);
            }
        }
        // Pushing ESP passes the address of the size block; on x86, push ESP stores the value ESP
        // had before the push.
        cs.gen_push(x86Constants.ESP);   // sizes
	// The resolver's push and pop of ECX balance, so the stack is as it was before resolution.
	resolveConstantPoolEntry(maybeMetaobject(type), reference, true);
        cs.gen_push(x86Constants.ACC);   // type
        cs.gen_push(sizes.length);
        cs.gen_call(786);
        // Drops the count, the type and the block pointer (12 bytes) plus one word per dimension:
        // 2 dimensions drop 20 bytes.
        cs.gen_add(x86Constants.ESP, 12+4*sizes.length, false);
        cs.gen_pop(x86Constants.EDX);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EBX);
        // A zero result takes the exception target.
        cs.gen_cmp(x86Constants.ACC, 0);
        cs.gen_branch(x86Constants.EQ, exceptionTarget(exceptionLabel));
        if (dest instanceof Register) cs.gen_mov((Register)dest,x86Constants.ACC);
        else cs.gen_mov((RegisterOffset)dest,x86Constants.ACC);
	    if (!fallThroughOnSuccess)
	        cs.gen_branch(x86Constants.ALWAYS, (CodeLabel) successLabel);
    }

    // Pops the call frame after an invoke, stores the result into dest and
    // branches to the exception target when the carry flag is clear.
    private final void invokeEpilogue(JavaType returnType, Location dest, int argc,
	boolean fallThroughOnSuccess, CodeLabel successLabel, CodeLabel exceptionLabel) {
	// Set to false for float and double results, which are stored before the frame is popped.
	// Otherwise the result is stored from EAX afterwards.
	boolean notFloat = true;

        // Restarts the cycle counters that were stopped before the call.
        cs.gen_startCycleCounter(0, null, cs.methodTimeLocation);
        cs.gen_startCycleCounter(4);
	// For float and double results the store is skipped when the carry flag is clear. Otherwise
	// the x87 top is popped into dest's save slot in savedFPU, into the word at ESP when the
	// result is unused, or into the memory slot.
	if ((returnType == JavaType.DOUBLE)||(returnType == JavaType.FLOAT)) {
	    CodeLabel jumparound = cs.allocateLabel("FPUret", true);
	    cs.gen_branch(x86Constants.NC,jumparound);
	    notFloat = false;
	    if (dest instanceof Intel86FPRegister) {
		cs.gen_fstp(cs.savedFPU[((Intel86FPRegister)dest).getRegCode()]);
	    } else if (dest instanceof UnusedLocation) {
	        cs.gen_fstp(new RegisterOffset(0, x86Constants.ESP, 1));
	    } else {
	        cs.gen_fstp((RegisterOffset)dest);
	    }
	    cs.affixHere(jumparound);
	}
	// Exceptions and floats restore the FPU registers
	cs.popFPUState();
	// ECX = ESP + 16 + 4 * argc: past the four words pushed just before the call and the argc
	// words pushed for the call's stack elements. With argc 3 that is ESP + 28.
	cs.gen_lea(x86Constants.ECX, new RegisterOffset(16+argc*4, x86Constants.ESP, 1));
	// A long returns its high word in EDX, which is about to be restored, so it is moved to ESI
	// first.
	if (returnType == JavaType.LONG) cs.gen_mov(x86Constants.ESI, x86Constants.EDX);
	// ESP now points at the ECX and EDX saved at the start of the invoke sequence.
	cs.gen_mov(x86Constants.ESP, x86Constants.ECX);
	cs.gen_pop(x86Constants.ECX);
	cs.gen_pop(x86Constants.EDX);
	// lea, mov and pop leave the flags unchanged, so this tests the carry as it stood before them.
	cs.gen_branch(x86Constants.NC, exceptionTarget(exceptionLabel));
	// For a used, non-void, non-float result, EAX holds the value. A long, with ESI as its high
	// half, must go to a memory slot.
	if ((returnType != JavaType.VOID)&&(notFloat)&&(!(dest instanceof UnusedLocation))) {
	    if (returnType == JavaType.LONG) {
	        RegisterOffset d = (RegisterOffset)dest;
		    cs.gen_mov(d, x86Constants.EAX);
		    cs.gen_mov(d.getSecondHalf(), x86Constants.ESI);
	    } else if (dest instanceof Register) {
		    cs.gen_mov((Register)dest, x86Constants.EAX);
	    } else {
		    cs.gen_mov((RegisterOffset)dest, x86Constants.EAX);
	    }
	}
	if (!fallThroughOnSuccess)
	    cs.gen_branch(x86Constants.ALWAYS, successLabel);
    }

    /**
     * Calls through the receiver's method table; the slot is the method's table index.
     */
    public void invokeVirtual(Location dest, Location object, Method method, 
	    ConstantPoolReference reference, Location[] arguments, 
	    Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) 
	    throws CodeGenerationException {
	// Methods defined in java.lang.Object get the extra table choice below.
	int methodOffset = method.getMethodTableIndex();
	String methodClassName = method.getDefiningClass().toString();
	boolean isObject = methodClassName.equals("java.lang.Object");
	// The receiver goes into ESI unless it is already in a register.
	Register objReg = locationInRegister(object, x86Constants.ESI);

	JavaType returnType;
	JavaType paramTypes[];
	try {returnType = method.getReturnType();
         paramTypes = method.getParameterTypes();
         } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeVirtual: couldn't get return type");}

	// EDX and ECX are saved here and restored by invokeEpilogue.
	cs.gen_push(x86Constants.EDX);
	cs.gen_push(x86Constants.ECX);

	// argc is the count returned by the stream for what it pushed; invokeEpilogue uses it to pop
	// those words.
	int	argc = cs.pushJavaStackElements(objReg, arguments, paramTypes);

	cs.pushFPUState();

	// ACC = the word at offset 4 of the receiver, from which the method is taken below.
	cs.gen_mov(x86Constants.ACC, new RegisterOffset(4, objReg, 1));
	cs.gen_push(frame.cstackEE);
	cs.gen_push(argc);
	// For Object's methods, a word with non-zero low five bits (the bits arrayLength shifts away)
	// is replaced by Object's method table through cmov.
	if (isObject) {
	    cs.gen_movObjectMethodTable(x86Constants.EDX);
	    cs.gen_test(x86Constants.ACC, 31);
	    cs.gen_cmov(x86Constants.NE, x86Constants.ACC, x86Constants.EDX);
	}
	// The method comes from slot 4 + 4 * index of the table; index 5 reads offset 24.
	cs.gen_mov(x86Constants.ACC, 
	    new RegisterOffset(4+4*methodOffset, x86Constants.ACC, 1));
	cs.gen_push(x86Constants.ACC);
	cs.gen_push(objReg); // "this" for the method
	// The word at offset 68 of the method is the call target. The cycle counters stop just before
	// the call.
	cs.gen_mov(x86Constants.ACC, new RegisterOffset(68, x86Constants.ACC, 1));
	cs.gen_reportCycleCounter(); 
	cs.gen_stopCycleCounter(cs.methodTimeLocation);
	cs.gen_call(x86Constants.ACC);

	invokeEpilogue(returnType, dest, argc, fallThroughOnSuccess, 
		(CodeLabel) successLabel, (CodeLabel) exceptionLabel);
    }
   
    /**
     * Finds the method at run time through routine 781, then calls it like invokeVirtual.
     */
    public void invokeInterface(Location dest, Location object, Method method, 
				ConstantPoolReference reference,
				Location[] arguments, Label successLabel, 
				Label exceptionLabel, boolean fallThroughOnSuccess) 
				throws CodeGenerationException {
	Metaclass definer = reference.getOwner();
	int poolIndex = reference.getIndex();
	String className = definer.getName();
        method.getMethodTableIndex();
	Register objReg = locationInRegister(object, x86Constants.ESI);

	JavaType returnType;
	JavaType paramTypes[];
	try {returnType = method.getReturnType();
         paramTypes = method.getParameterTypes();
         } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeInterface: couldn't get return type");}

	cs.gen_push(x86Constants.EDX);
	cs.gen_push(x86Constants.ECX);

	int argc = cs.pushJavaStackElements(objReg, arguments, paramTypes);

	cs.pushFPUState();
	cs.gen_push(frame.cstackEE);
	cs.gen_push(argc);
	// Routine 781 is called with the receiver, the method ID for className and poolIndex, and the
	// pushed slot, above the environment and argc.
	cs.gen_pushSlot();
	cs.gen_movMethodID(x86Constants.ACC, className, poolIndex);
	cs.gen_push(x86Constants.ACC);
	cs.gen_push(objReg); // "this" for the method
	cs.gen_call(781);
	// The receiver is popped back into its register, then 8 bytes drop the method ID and the slot
	// word.
	cs.gen_pop(objReg);
	cs.gen_add(x86Constants.ESP, 8, false);
	// Pushing ACC, the method found, and the receiver rebuilds the four-word layout of
	// invokeVirtual, so invokeEpilogue's arithmetic holds.
	cs.gen_push(x86Constants.ACC);
	cs.gen_push(objReg);

	cs.gen_mov(x86Constants.ACC, new RegisterOffset(68, x86Constants.ACC, 1));
	cs.gen_reportCycleCounter(); 
	cs.gen_stopCycleCounter(cs.methodTimeLocation);
	cs.gen_call(x86Constants.ACC);
			
	invokeEpilogue(returnType, dest, argc, fallThroughOnSuccess, 
		(CodeLabel) successLabel, (CodeLabel) exceptionLabel);
    }

    /**
     * Calls a method resolved from the constant pool, passing the receiver.
     */
    public void invokeDirect(Location dest, Location object, 
			     Method method, ConstantPoolReference reference,
			     Location[] arguments,
			     Label successLabel, Label exceptionLabel, 
			     boolean fallThroughOnSuccess) 
			     throws CodeGenerationException {

	JavaType returnType;
	JavaType paramTypes[];
	try {returnType = method.getReturnType();
         paramTypes = method.getParameterTypes();
         } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeDirect: couldn't get return type");}


	cs.gen_push(x86Constants.EDX);
	cs.gen_push(x86Constants.ECX);

	// The method is resolved before the receiver is loaded into ESI, because a deferred resolution
	// writes ESI.
	resolveConstantPoolEntry(method, reference, false);
	Register objReg = locationInRegister(object, x86Constants.ESI);

	int argc = cs.pushJavaStackElements(objReg, arguments, paramTypes);

	cs.pushFPUState();

	// Four words: environment, argc, method, receiver.
	cs.gen_push(frame.cstackEE);
	cs.gen_push(argc);
	cs.gen_push(x86Constants.ACC);
	cs.gen_push(objReg); // "this" for the method

	cs.gen_mov(x86Constants.ACC, new RegisterOffset(68, x86Constants.ACC, 1));
	cs.gen_reportCycleCounter(); 
	cs.gen_stopCycleCounter(cs.methodTimeLocation);

	cs.gen_call(x86Constants.ACC);

	invokeEpilogue(returnType, dest, argc, fallThroughOnSuccess, 
		(CodeLabel) successLabel, (CodeLabel) exceptionLabel);
    }
  
    /**
     * Calls a static method through its resolved entry, unless Intel86MathInline emits it inline.
     */
    public void invokeStatic(Location dest, Method method, 
	    ConstantPoolReference reference,
	    Location[] arguments,
	    Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) 
	    throws CodeGenerationException {

	JavaType returnType;
	JavaType paramTypes[];
	String methodClassName;
	try {returnType = method.getReturnType();
         paramTypes = method.getParameterTypes();
         methodClassName = method.getDefiningClass().getName();
         } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeStatic: couldn't get return type");}
	// The inline table is keyed by the string ClassName.methodName. When inlineOp returns true, it
	// has emitted the code and no call is made.
	if (Intel86MathInline.inlineOp(methodClassName+"."+method.getName(), 
				   cs, arguments, dest)) {
	    return;
	}

	cs.gen_push(x86Constants.EDX);
	cs.gen_push(x86Constants.ECX);

	// There is no receiver, so null is passed.
	int argc = cs.pushJavaStackElements(null, arguments, paramTypes);

	cs.pushFPUState();

	// Resolved after the arguments and FPU state are pushed; the resolver's own stack use
	// balances.
	resolveConstantPoolEntry(method, reference, true);
	cs.gen_push(frame.cstackEE);
	cs.gen_push(argc);
	cs.gen_push(x86Constants.ACC);
	// No "this" for a static method
	cs.gen_push(new RegisterOffset(0, x86Constants.ACC, 1));
	cs.gen_mov(x86Constants.ACC, new RegisterOffset(68, x86Constants.ACC, 1));
	cs.gen_reportCycleCounter(); 
	cs.gen_stopCycleCounter(cs.methodTimeLocation);
	cs.gen_call(x86Constants.ACC);

	invokeEpilogue(returnType, dest, argc, fallThroughOnSuccess, 
		(CodeLabel) successLabel, (CodeLabel) exceptionLabel);
    }
 
    /**
     * Only a resolution and a zero check are emitted here. CodeGenerationException can still
     * escape because it is unchecked.
     */
    public void initializeClass(Metaclass metaclass, ConstantPoolReference reference, 
				Label successLabel,
				Label exceptionLabel, boolean fallThroughOnSuccess) {
	// A zero entry in ACC takes the exception target.
	resolveConstantPoolEntry(metaclass, reference, false);
	cs.gen_cmp(x86Constants.ACC, 0);
	cs.gen_branch(x86Constants.EQ, exceptionTarget(exceptionLabel));
	if (!fallThroughOnSuccess)
	    cs.gen_branch(x86Constants.ALWAYS, (CodeLabel) successLabel);
    }
  
    /**
     * The object goes into a register, ACC unless it already is one, and is the only argument to
     * routine 175. EDX and ECX are saved around the call, and no result is checked.
     */
    public void enterMonitor(Location object) throws CodeGenerationException {
        Register obj = locationInRegister(object, x86Constants.ACC);
        cs.gen_push(x86Constants.EDX);
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(obj);
        cs.gen_call(175);
        cs.gen_add(x86Constants.ESP, 4, false);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EDX);
    }
  
    /**
     * Same as enterMonitor with routine 176.
     */
    public void exitMonitor(Location object) throws CodeGenerationException {
        Register obj = locationInRegister(object, x86Constants.ACC);
        cs.gen_push(x86Constants.EDX);
        cs.gen_push(x86Constants.ECX);
        cs.gen_push(obj);
        cs.gen_call(176);
        cs.gen_add(x86Constants.ESP, 4, false);
        cs.gen_pop(x86Constants.ECX);
        cs.gen_pop(x86Constants.EDX);
    }
  
    /**
     * The exception reference is placed in EAX before the stream emits its throw sequence.
     */
    public void throwAndExit(Location exception) throws CodeGenerationException {
	movLocation(x86Constants.EAX, exception);
	cs.gen_throw();
    }


    /**
     * Reads the pending exception through the environment pointer in cstackEE.
     */
    public void getPendingException(Location dest) {
	cs.gen_mov(x86Constants.ACC, frame.cstackEE);
	// The word at offset 12 of the environment is cleared and the word at offset 16 read as the
	// exception. An unused destination still gets the clear; unknown kinds throw.
	cs.gen_mov(new RegisterOffset(12, x86Constants.ACC, 1), 0);
	RegisterOffset pendingException = new RegisterOffset(16, x86Constants.ACC, 1);
	if (dest instanceof RegisterOffset) {
	    cs.gen_mov(x86Constants.ACC, pendingException);
	    cs.gen_mov((RegisterOffset)dest, x86Constants.ACC);
	} else if (dest instanceof Register) {
	    cs.gen_mov((Register)dest, pendingException);
	} else if (!(dest instanceof UnusedLocation)) {
	    throw new CodeGenerationException(
		    "getPendingException: unknown dest for exception: "+dest);
	}
    }

    /**
     * Loads one of six exception classes through runtime routine 779.
     */
    public void loadKnownException(Location dest, 
		cysaren.metajava.Metaclass exceptionType)
				throws CodeGenerationException {
	String excName = exceptionType.toString();
	int excCode;
	// The six classes map to codes 0 to 5 by exact name. Any other class is a code-generation
	// error.
	if (excName.equals("java.lang.ArithmeticException")) 
	    excCode = 0;
	else if (excName.equals("java.lang.ArrayIndexOutOfBoundsException")) 
	    excCode = 1;
	else if (excName.equals("java.lang.ClassCastException"))
	    excCode = 2;
	else if (excName.equals("java.lang.NegativeArraySizeException"))
	    excCode = 3;
	else if (excName.equals("java.lang.NullPointerException"))
	    excCode = 4;
	else if (excName.equals("java.lang.ArrayStoreException"))
	    excCode = 5;
	else 
	    throw new CodeGenerationException("loadKnownException: "+exceptionType+
		" isn't known by the compiler");
        // EBX, ECX and EDX are saved.
        cs.gen_push(x86Constants.EBX);
	cs.gen_push(x86Constants.ECX);
	cs.gen_push(x86Constants.EDX);
	// With a shrink-wrapped Java frame, routine 169 is first called with the frame's object,
	// method, argument count and environment. The word at offset 4 of the environment is then kept
	// on the stack.
	if (cs.shrinkWrapJavaFrame) {
	    cs.gen_push(frame.cstackEE);
        cs.gen_push(frame.getArgCount());
        cs.gen_push(frame.cstackMethod);
        cs.gen_push(frame.cstackObject);
        cs.gen_call(169);
        cs.gen_add(x86Constants.ESP, 16, false);
	    cs.gen_mov(x86Constants.EBX, frame.cstackEE);
	    cs.gen_mov(x86Constants.EAX, new RegisterOffset(4, x86Constants.EBX, 1));
	    cs.gen_push(x86Constants.EAX);
	}
	// Routine 779 gets the environment and the code; the exception comes back in EAX.
	cs.gen_push(excCode);
	cs.gen_push(frame.cstackEE);
	cs.gen_call(779);
	cs.gen_add(x86Constants.ESP, 8, false);
	// The kept word is popped into EBX, and the word at its offset 16 is written to offset 4 of
	// the environment.
	if (cs.shrinkWrapJavaFrame) {
	    cs.gen_pop(x86Constants.EBX);
	    cs.gen_mov(x86Constants.ECX, new RegisterOffset(16, x86Constants.EBX, 1));
	    cs.gen_mov(x86Constants.EBX, frame.cstackEE);
	    cs.gen_mov(new RegisterOffset(4, x86Constants.EBX, 1), x86Constants.ECX);
	}
	cs.gen_pop(x86Constants.EDX);
	cs.gen_pop(x86Constants.ECX);
	cs.gen_pop(x86Constants.EBX);
	// The exception is stored from EAX after the saved registers are restored.
	if (dest instanceof RegisterOffset) 
	    cs.gen_mov((RegisterOffset)dest, x86Constants.EAX);
	else 
	    cs.gen_mov((Register)dest, x86Constants.EAX);
    }

    public void tableSwitch(Location selector, int lo, 
	Label[] targetLabels, Label defaultLabel) throws CodeGenerationException {
        Register switchval = x86Constants.ACC;

	// A register selector is passed on directly only when lo is 0; otherwise it is copied to ACC.
	// ESI goes to the stream as a second register, so the selector must not be ESI.
	if ((selector instanceof Register)&&(lo == 0)) {
	    CodeStream.assert_(((Register)selector)!= x86Constants.ESI);
	    switchval =(Register)selector;
	} else {
	    movLocation(switchval, selector);
	}
	cs.gen_tblswitch(switchval, x86Constants.ESI, lo, targetLabels, 
		(CodeLabel) defaultLabel);
    }

    public void lookupSwitch(Location selector, int[] targetValues, 
	Label[] targetLabels, Label defaultLabel) throws CodeGenerationException {
    Register targetReg = x86Constants.ACC;

        // A register selector is used as is, while a constant or memory selector is loaded into
        // ACC for the stream's lookup sequence.
        if (selector instanceof Register) {
            targetReg = (Register)selector;
        } else if (selector instanceof Immediate) {
            cs.gen_mov(targetReg, ((Immediate)selector).getValue(), false);
        } else {
            cs.gen_mov(targetReg, (RegisterOffset)selector);
	    }
        cs.gen_lkpswitch(targetReg, targetValues, targetLabels, (CodeLabel) defaultLabel);
    }
  
    /**
     * Delegates to the code stream.
     */
    public final boolean isCountingCycles() {return cs.isCountingCycles(); }

    public final void startCycleCounter(int index) {cs.gen_startCycleCounter(index);}
  
    public final void reportCycleCounter() {cs.gen_reportCycleCounter(); }
}
