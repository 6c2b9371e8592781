package cysaren.machinecode.alpha;

import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.UnusedLocation;
import cysaren.compiler.java.Counters;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.BridgeEmitter;
import cysaren.machinecode.CodeConsts;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;
import cysaren.metajava.Method;
import cysaren.metajava.PrimitiveType;
import cysaren.metajava.ReferenceType;

/**
 * The bridge interface to a class that can emit code for the Alpha 
 * architecture. In general, the instance that owns this bridge gets 
 * events from other, external components, and then routes the events 
 * to this component.
 * <p>
 * This class implements all of the ops specified by JavaOpEmitter, as 
 * well as a few others. See the specification for 
 * <code>JavaOpEmitter</code> for details about the semantics of the 
 * JavaEmitter methods.
 */

public class BridgeAlpha extends BridgeEmitter
    implements JavaOpEmitter , CodeStreamEmitter , AlphaConstants , CodeConsts , Counters {
    
    /**
     * The CodeStream capable of outputting Alpha machine language 
     * instructions.
     */

    protected AlphaCodeStream cs;

    /**
     * The frame object corresponding to the method that this bridge is 
     * generate code for.
     */

    private AlphaFrame frame;

    /**
     * The final method name for which this bridge is building code.
     */

     protected String name;

    /**
     * The stack offset from the base of the java frame.
     */

    private int stackOffset;

    /** Cache of class names in slash-separated form. **/

    private Hashtable  classNameCache;
    
    /**
     * Creates a new Alpha bridge for the given frame.
     *
     * @param	frame		The Java Frame on which this bridge resides.
     * @param	target		The ProcessorInfo for the target machine.
     * @param	nodeCount	An estimate of the number of nodes that will 
     * 				be emitted to this class.
     * @param	opCount		An estimate of the number of ops that will be 
     * 				emitted in this method.
     * @param	countCycles	Indicates whether the counting of cycles is 
     *				on or off.
     * @param	countMethods	Indicates whether counting method 
     *				invocations is on or off.
     */

    public BridgeAlpha(Frame frame, ProcessorInfo target, int nodeCount, int opCount, boolean countCycles, boolean countMethods) {

	AlphaFrame aFrame = (AlphaFrame)frame;

	try {
	    cs = new AlphaCodeStream(frame, target, (
		aFrame).isSynchronized , 
					     nodeCount , opCount , countCycles , 
					     countMethods);
	} catch (CodeGenerationException e) {
	    // Failure to build the code stream is reported here and then propagated.
	    System.out.println("Caught frame-creation exception " + e);
	    throw e;

	    }
     
	this.frame = (AlphaFrame)frame;
	MethodProperties props = (this.frame).getMethodProperties();

	classNameCache = new Hashtable();
	// The stack offset is 80 bytes plus one 8-byte slot per local. With maxLocals 4 it is 80 + 32
	// = 112. Call arguments are pushed relative to this point, and getPendingException records it.
	stackOffset = 80 + 8 * (props.maxLocals);
    }
	
    /**
     * Comment on a code generation operation. This bridge emits nothing 
     * for comments.
     *
     * @param	str	The comment text.
     * @exception	CodeGenerationException	If the comment cannot be output.
     */

    public void comment (String str) 
        throws CodeGenerationException {     
    }    

    /**
     * Emit code that prints a String to the console at run time.
     *
     * @param	message	The String to be printed at run time.
     */

    public void printMessage(String message) {
	cs.gen_debugprint(message);
    }

    /**
     * Emit a debugging breakpoint carrying the given message.
     *
     * @param	message	The String to be passed at breakpoint time.
     */

    public void breakpoint(String message) {
	cs.gen_break(message);
    }

    /**
     * Allocate a new anonymous label to which code may be later affixed.
     *
     * @return	The new label.
     * @exception	CodeGenerationException	If a new label 
     *				cannot be allocated.
     */

    public Label newLabel() throws CodeGenerationException {
	return this.cs.allocateLabel("anonymous", true);
    }       

    /**
     * Allocate a new named label to which code may be later affixed.
     *
     * @param	name	The name to give this label for debugging.
     * @return	The new label, which must be affixed to the code stream
     *		at some point with the affixHere() method.
     * @exception	CodeGenerationException	If a new label cannot 
     *				be allocated.
     */

    public Label newLabel(String name) throws CodeGenerationException {
	return this.cs.allocateLabel(name, true);
    }	       

    /**
     * Affix a label to the machine code at the point in the code stream 
     * where this method is called. You may only affix a Label once.
     *
     * @param	label	The Label to affix to the code stream.
     * @exception	CodeGenerationException	If the label cannot be affixed.
     */

    public void label(Label label) throws CodeGenerationException {
	this.cs.affixHere((CodeLabel)label);
    }			

    /**
     * Record the name of the method for which code is being generated.
     *
     * @param	name		The name of the method.
     * @param	parameters	The initial location of the parameters, 
     *				passed in the order specified by 
     *				JavaCallingConvention.
     * @exception	CodeGenerationException	If something goes awry.
     * @see		cysaren.compiler.java.JavaCallingConvention
     */

    public void entry(String name, Location[] parameters)
        throws CodeGenerationException {

	// Only the name is kept; the parameter locations are not used here.
	this.name = name;
    }
	
    /**
     * Nothing is left to do at the end of the method.
     */

    public void end() { 	
    }         

    /**
     * Emit the return sequence for the given return values.
     *
     * @param	types	The return types of the routine 
     *			being exited; null for void.
     * @param	values	The locations of the return 
     *			values; null for void.
     * @exception	CodeGenerationException	If for any reason the 
     *					code cannot be generated.
     */

    public void returnAndExit(Type[] types, Location[] values)
        throws CodeGenerationException {

	cs.gen_retFrame(types, values);
    }       

    /**
     * The FP move is chosen by loc's type, and reg must then be an FP register. A memory loc is
     * loaded as FP when reg is an FP register. Anything that is not a register or a RegisterOffset
     * is treated as an Immediate.
     */
    private final void movLocation(Register reg, Location loc)
        throws CodeGenerationException {

	if (loc instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)reg, (AlphaFPRegister)loc);
	} else if (loc instanceof Register) {
	    this.cs.gen_mov(reg, (Register)loc);
	} else if (loc instanceof RegisterOffset) {
	    if (reg instanceof AlphaFPRegister) {
		this.cs.gen_mov((AlphaFPRegister)reg, (RegisterOffset)loc);
	    } else {
		this.cs.gen_mov(reg, (RegisterOffset)loc);
	    }
        } else {			
	    this.cs.gen_mov(reg, ((Immediate)loc).getValue());
        }
    }		    


    /**
     * Leaves the resolved constant-pool entry in ACC for the caller. When deferred resolution is
     * needed it emits a runtime call, which can overwrite a0, a1, pv and anything else that call
     * touches. Callers therefore resolve first and load their own argument registers afterwards.
     */
    private final void resolveConstantPoolEntry(Metaobject clazz, ConstantPoolReference cpReference) {

	boolean lateResolve = false;
	String className;
	int poolIndex = cpReference.getIndex();

	className = cpReference.getOwner().getName(); 
	String nameInTable = (String)this.classNameCache.get(className);

	if (nameInTable == null) {
	    nameInTable = className.replace('.', '/');
	    this.classNameCache.put(className, nameInTable);
	}
	
	// With a null clazz, lateResolve stays false and the entry is always loaded directly.
	if (clazz != null) {

	    Metaclass definer = clazz.getDefiningClass();
	    
	    try {
		lateResolve = definer.requiresDeferredResolution();
	    } catch (MetaclassLoaderException e) {

		// Default to deferred resolution when the class can't
		// be loaded.

		lateResolve = true;
	    }
	}
	
	
	// The deferred path places the entry's owner in a1, lets gen_constantPoolFixup set up a0 for
	// className and poolIndex, then calls through the word at offset 0 of a0.
	if (lateResolve) {
	    if(cpReference.isDirect()) {
                cs.gen_mov(a1, className, 0 , 0 , Integer.MIN_VALUE);
	    } else {

		// An indirect reference first resolves its owner's reference, so that entry lands in ACC
		// and can be copied to a1. The recursion ends only at a direct reference.
		this.resolveConstantPoolEntry(cpReference.getOwner(), cpReference.getOwnerReference());
		cs.gen_mov(a1, ACC);
	    }
	    
	    cs.gen_constantPoolFixup(a0, className, poolIndex);
	    cs.gen_mov(pv, new RegisterOffset(0, a0, 2));
	    cs.gen_call(pv);
        } else {
            // The direct path emits a single load of the pool entry into ACC and no call, so no
            // argument register is disturbed.
            cs.gen_mov(ACC, className, poolIndex,0 ,Integer.MIN_VALUE);
        }
    }
    
    /**
     * Copy the value in <code>source</code> into <code>dest</code>.
     *
     * @param	dest	The destination of the copy operation.
     * @param	source	The source of the copy operation.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */
 
    public void copy(Location dest, Location source)
        throws CodeGenerationException {
    
	if (dest instanceof AlphaFPRegister) {
	    AlphaFPRegister d = (AlphaFPRegister)dest;

	    if (source instanceof AlphaFPRegister) {
		this.cs.gen_mov(d, (AlphaFPRegister)source);
	    } else if (source instanceof Register) {
		throw new CodeGenerationException(
		      "copy: conversion error");
	    } else if (source instanceof RegisterOffset) {
		this.cs.gen_mov(d, (RegisterOffset)source);
	    } else {
		throw new CodeGenerationException(
		      "float can't be an Immediate");
	    }
	} else if (dest instanceof Register) {
	    movLocation((Register)dest, source);
	} else {
	    RegisterOffset d = (RegisterOffset)dest;

	    if (source instanceof AlphaFPRegister) {
		this.cs.gen_mov(d, (AlphaFPRegister)source);
	    } else if (source instanceof Register) {
		this.cs.gen_mov(d, (Register)source);
            } else if (source instanceof RegisterOffset) {

		// We need to move this into a work register so that
		// we can actually store it into the destination.

		this.cs.gen_mov(v0, (RegisterOffset)source);
		// There is no memory-to-memory move, so the value passes through v0, and v0 is
		// overwritten.
		this.cs.gen_mov(d, v0);
	    } else {
		int value = ((Immediate)source).getValue();

		// Zero is stored from the zero register so no constant load is needed.
		if (value == 0) {
		    this.cs.gen_mov(d, zero);
		} else {
		    this.cs.gen_mov(v0, value);
		    this.cs.gen_mov(d, v0);
		}
            }
	}
    }		

    /**
     * Unconditional jump to a label: the most standard goto in your compiler.
     *
     * @param	dest	The destination label.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void jump(Label dest) throws CodeGenerationException {
	// Branch code 48 on the zero register is the unconditional form used for every fixed jump
	// here.
	cs.gen_branch(48, zero, (CodeLabel)dest);
    }     

    /**
     * Emit a preemption check at the current location (e.g., the top of 
     * a loop).
     *
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void markLoopEntry() throws CodeGenerationException {

	// The word loaded here is tested, and routine 802 is called only when it is nonzero. t0 and t1
	// are overwritten, so this must be emitted only where they hold nothing live.
	cs.gen_mov(t0, 0, 801);
	cs.gen_mov(t1, new RegisterOffset(0, t0, 2));

        CodeLabel  label = cs.allocateLabel("noPreempt",true);
	// The branch code is the one ifIntEqualZeroJump uses, so a zero word skips the call.
	cs.gen_branch(57, t1, label);
	cs.gen_call(802);
	cs.affixHere(label);
    }       

    /**
     * Finalize the code stream. After this method is called, there is very
     * little that one can legally do with the code stream.
     *
     * @exception	CodeGenerationException	If the operation fails.
     */

    public void finalizeCS() throws CodeGenerationException {

	this.cs.close();
    }

    /**
     * Returns the CodeStream that is being used by this Bridge. This method 
     * is for use in tools, not general programs.
     *
     * @return	The CodeStream we're writing to.
     */

    public CodeStream getCodeStream() {

	return this.cs;
    }

    /**
     * Load the Location <code>dest</code> with a constant value of 
     * <code>null</code>.
     *
     * @param	dest	The destination Location for the load.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void loadNullConstant(Location dest) throws CodeGenerationException {

	if (dest instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)dest, fpzero);
	} else if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, zero);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, zero);
	}
    }	

    /**
     * Load a 32-bit long-word constant value into the Location 
     * <code>dest</code>.
     *
     * @param	dest	The destination Location for the load.
     * @param	value	The value to load.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */	

    public void loadIntConstant(Location dest, int value)
        throws CodeGenerationException {

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, value);
	} else {
	    // A memory dest is written through v0, and v0 is overwritten.
	    this.cs.gen_mov(v0, value);
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Load a 64-bit quad-word constant value into the Location 
     * <code>dest</code>.
     *
     * @param	dest	The destination Location for the load.
     * @param	value	The value to load.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void loadLongConstant(Location dest, long value)
        throws CodeGenerationException {

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, value);
	} else {
	    this.cs.gen_mov(v0, value);
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }		

    /**
     * Load a 32-bit single-precision floating-point constant value into the
     * Register or RegisterOffset <code>dest</code>.
     *
     * @param	dest	The destination Location for the load.
     * @param	value	The value to load.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void loadFloatConstant(Location dest, float value)
        throws CodeGenerationException {	

	if (dest instanceof RegisterOffset) {
	    // A memory dest receives the raw IEEE bits, so 1.0f stores 0x3F800000.
	    this.loadIntConstant(dest, 
		Float.floatToIntBits(value));
	} else {
	    this.cs.gen_mov((AlphaFPRegister)dest, value);
	}
    }	

    /**
     * Load a 64-bit double-precision floating-point constant value into the
     * Register or RegisterOffset <code>dest</code>.
     *
     * @param	dest	The destination Location for the load.
     * @param	value	The value to load.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void loadDoubleConstant(Location dest, double value)
        throws CodeGenerationException {

	if (dest instanceof RegisterOffset) {
	    // 1.0 stores 0x3FF0000000000000.
	    this.loadLongConstant(dest, 
		Double.doubleToLongBits(value));
	} else {
	    this.cs.gen_mov((AlphaFPRegister)dest, value);
	}
    } 		
	
    /**
     * Load a String constant into the Location <code>dest</code>.
     *
     * @param	dest		The destination Location.
     * @param	value		The value of the String.
     * @param	cpReference	A constant pool reference for this String.
     * @exception	CodeGenerationException	If the code cannot be generated.
     */

    public void loadStringConstant(Location dest, String value, ConstantPoolReference cpReference)
        throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();
		
	if (dest instanceof Register) {
            // The string is loaded straight from the owner's pool entry at poolIndex, with no
            // deferred resolution.
            cs.gen_mov((Register)dest, className, poolIndex ,0 ,Integer.MIN_VALUE);
        } else {
            cs.gen_mov(t0, className, poolIndex ,0 ,Integer.MIN_VALUE);
	    cs.gen_mov((RegisterOffset)dest, t0);
        }
    }

    /**
     * Commutative ops: results for a memory dest are built in ACC and then stored. t1 and t2 are
     * scratch. An immediate operand is used directly only when fitsImm8Unsigned accepts it;
     * otherwise it is loaded into a register.
     */
    final private void commuteOp(int opclass, int function, Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	if (dest instanceof RegisterOffset) {
	    Register s1;

	    if (source1 instanceof Register) {
		s1 = (Register)source1;
	        if (source2 instanceof Register) {
                    Register s2 = (Register)source2;
	            this.cs.operate(opclass, s1, s2, function, ACC);
		} else if (source2 instanceof RegisterOffset) {
		    this.cs.gen_mov(t2, (RegisterOffset)source2);
	            this.cs.operate(opclass, s1, t2, function, ACC);
		} else {
		    int s2 = ((Immediate)source2).getValue();

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, s1, s2, function, ACC);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, s1, t2, function, ACC);
	            }
	        }
            } else {

		//
		// We need to get s1 into a work register.
		// 

		this.movLocation(t1, source1);

	        if (source2 instanceof Register) {
                    this.cs.operate(opclass, t1, (Register)source2, function, ACC);
		} else if (source2 instanceof RegisterOffset) {
		    this.cs.gen_mov(t2, (RegisterOffset)source2);
	            this.cs.operate(opclass, t1, t2, function, ACC);
		} else {
		    int s2 = ((Immediate)source2).getValue();

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, t1, s2, function, ACC);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, t1, t2, function, ACC);
	            }
                }
	    }

	    this.cs.gen_mov((RegisterOffset)dest, ACC);
        } else {
	    Register d = (Register)dest;

	    if (source2 instanceof Register) {
		Register s2 = (Register)source2;
		
	        if (source1 instanceof Register) {
                    this.cs.operate(opclass, (Register)source1, s2, function, d);
		} else if (source1 instanceof Immediate) {

		    int s1 = ((Immediate)source1).getValue();

		    if (CodeStream.fitsImm8Unsigned(s1)) {
	                // The operands are swapped so that the immediate takes the second slot. This
	                // is valid only because the operation commutes.
	                this.cs.operate(opclass, s2, s1, function, d);
	            } else {
		        this.cs.gen_mov(t1, s1);
		        this.cs.operate(opclass, t1, s2, function, d);
		    }
	        } else {

		    RegisterOffset s1 = (RegisterOffset)source1;
		    this.cs.gen_mov(t1, s1);
		    this.cs.operate(opclass, t1, s2, function, d);

	        }

            } else if (source2 instanceof RegisterOffset) {
		RegisterOffset s2 = (RegisterOffset)source2;

		this.cs.gen_mov(t2, s2);

		if (source1 instanceof Register) {
		    this.cs.operate(opclass, t2, (Register)source1, function, d);
		} else if (source1 instanceof Immediate) {

		    int s1 = ((Immediate)source1).getValue();
		    
		    if (CodeStream.fitsImm8Unsigned(s1)) {
	                this.cs.operate(opclass, t2, s1, function, d);
	            } else {
		        this.cs.gen_mov(t1, s1);
		        this.cs.operate(opclass, t1, t2, function, d);
	            }
	        } else {
		    RegisterOffset s1 = (RegisterOffset)source1;
		    this.cs.gen_mov(t1, s1);
		    this.cs.operate(opclass, t1, t2, function, d);
		}

            } else {

	        int s2 = ((Immediate)source2).getValue();

		if (source1 instanceof Register) {
		    Register s1 = (Register)source1;

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, s1, s2, function, d);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, s1, t2, function, d);
	            }
		} else {

		    //
		    // We need to get s1 into a register
		    //

		    movLocation(t1, source1);

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, t1, s2, function, d);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, t1, t2, function, d);
	            }
	        }
	   }
        }
    }

    /**
     * Do FP operations generically.
     */

    final private void genericOpFP(int opclass, int function, Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	if (dest instanceof RegisterOffset) {
	    AlphaFPRegister s1;

	    if (source1 instanceof AlphaFPRegister) {
		s1 = (AlphaFPRegister)source1;
	        if (source2 instanceof AlphaFPRegister) {
		    this.cs.operate(opclass, s1, (AlphaFPRegister)source2, function, fp0);
		} else {
		    this.cs.gen_mov(fp1, (RegisterOffset)source2);
		    this.cs.operate(opclass, s1, fp1, function, fp0);
	        }
            } else {
		this.movLocation(fp0, source1);

	        if (source2 instanceof AlphaFPRegister) {
                    this.cs.operate(opclass, fp0, (AlphaFPRegister)source2, function, fp0);
		} else {
		    this.cs.gen_mov(fp1, (RegisterOffset)source2);
		    this.cs.operate(opclass, fp0, fp1, function, fp0);
	        }
	    }
	    // gen_trapb comes before the store so that any trap raised by the operation is taken
	    // before the result reaches memory.
	    this.cs.gen_trapb();
	    this.cs.gen_mov((RegisterOffset)dest, fp0);
	} else {
	    AlphaFPRegister s2;

	    AlphaFPRegister d = (AlphaFPRegister)dest;	
	    // When dest is also an operand, the result goes to fp30 first and is copied after
	    // gen_trapb. The destination is then written only after the operation's traps are taken.
	    boolean destOverlap = (d == source1) || (d == source2);

	    if (destOverlap) d = AlphaConstants.fp30;

	    if (source2 instanceof AlphaFPRegister) {
		s2 = (AlphaFPRegister)source2;
		
	        if (source1 instanceof AlphaFPRegister) {
                    this.cs.operate(opclass, (AlphaFPRegister)source1, s2, function, d);
		} else {
		    this.cs.gen_mov(fp0, (RegisterOffset)source1);
		    this.cs.operate(opclass, fp0, s2, function, d);
	        }

	    } else {
		this.cs.gen_mov(fp1, (RegisterOffset)source2);
		if (source1 instanceof AlphaFPRegister) {
		    this.cs.operate(opclass, (AlphaFPRegister)source1, fp1, function, d);
		} else {
		    this.cs.gen_mov(fp0, (RegisterOffset)source1);
		    this.cs.operate(opclass, fp0, fp1, function, d);
		}
	   }
	   this.cs.gen_trapb();
	   if (destOverlap) this.cs.gen_mov((AlphaFPRegister)dest, AlphaConstants.fp30);
        }
    }


    /**
     * Unlike commuteOp, the operand order is kept. An immediate first operand is therefore always
     * loaded into t1.
     */
    final private void nonCommuteOp(int opclass, int function, Location dest, Location source1, Location source2, boolean trimToInt)
        throws CodeGenerationException {

	if (dest instanceof RegisterOffset) {
	    Register s1;

	    if (source1 instanceof Register) {
		s1 = (Register)source1;
	        if (source2 instanceof Register) {
                    this.cs.operate(opclass, s1, (Register)source2, function, ACC);
		} else if (source2 instanceof RegisterOffset) {
		    this.cs.gen_mov(t2, (RegisterOffset)source2);
	            this.cs.operate(opclass, s1, t2, function, ACC);
		} else {
		    int s2 = ((Immediate)source2).getValue();

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, s1, s2, function, ACC);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, s1, t2, function, ACC);
	            }
	        }
            } else {
		this.movLocation(t1, source1);

	        if (source2 instanceof Register) {
                    this.cs.operate(opclass, t1, (Register)source2, function, ACC);
		} else if (source2 instanceof RegisterOffset) {
		    this.cs.gen_mov(t2, (RegisterOffset)source2);
	            this.cs.operate(opclass, t1, t2, function, ACC);
		} else {
		    int s2 = ((Immediate)source2).getValue();

		    if (CodeStream.fitsImm8Unsigned(s2)) {
	                this.cs.operate(opclass, t1, s2, function, ACC);
	            } else {
		        this.cs.gen_mov(t2, s2);
		        this.cs.operate(opclass, t1, t2, function, ACC);
	            }
	        }
	    }
	    this.cs.gen_mov((RegisterOffset)dest, ACC);
        } else {
	    Register d = (Register)dest;	

	    if (source2 instanceof Register) {
		Register s2 = (Register)source2;
		
	        if (source1 instanceof Register) {
                    this.cs.operate(opclass, (Register)source1, s2, function, d);
		} else if (source1 instanceof RegisterOffset) {
		    this.cs.gen_mov(t1, (RegisterOffset)source1);
		    this.cs.operate(opclass, t1, s2, function, d);
		} else {
		    int s1 = ((Immediate)source1).getValue();
		    this.cs.gen_mov(t1, s1);
		    this.cs.operate(opclass, t1, s2, function, d);
	        }
		
            } else if (source2 instanceof RegisterOffset) {
		this.cs.gen_mov(t2, (RegisterOffset)source2);
		if (source1 instanceof Register) {
		    this.cs.operate(opclass, (Register)source1, t2, function, d);
		} else {
		    this.movLocation(t1, source1);
		    this.cs.operate(opclass, t1, t2, function, d);
		}

	    } else {

	        int s2 = ((Immediate)source2).getValue();

		if (CodeStream.fitsImm8Unsigned(s2)) {
		    if (source1 instanceof Register) {
	                this.cs.operate(opclass, (Register)source1, s2, function, d);
		    } else {
			this.movLocation(t1, source1);
	                this.cs.operate(opclass, t1, s2, function, d);
	            }
	        } else {
		    this.cs.gen_mov(t2, s2);
		    if (source1 instanceof Register) {
		        this.cs.operate(opclass, (Register)source1, t2, function, d);
		    } else {
			this.movLocation(t1, source1);
		        this.cs.operate(opclass, t1, t2, function, d);
		    }
		}
	   }
	   // A left then arithmetic right shift by 32 sign-extends the low 32 bits. 0x40000000 << 1
	   // gives 0x80000000, which becomes -2147483648.
	   if (trimToInt) {
	       this.cs.gen_sll(d, d, 32);
	       this.cs.gen_sra(d, d, 32);
	   }
        }
    }

    /**	
     * Add two int quantities.
     */

    public void addInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(16, 0, dest, source1, source2);
    }

    /**
     * Add two quad-word long quantities.
     */

    public void addLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(16, 32, dest, source1, source2);

    }

    /**
     * Add two float quantities.
     */

    public void addFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	
	this.genericOpFP(22, 1408, dest, source1, source2);
    }

    /**
     * Add two double quantities.
     */

    public void addDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	this.genericOpFP(22, 1440, dest, source1, source2);
    }

    /**
     * Subtract one int quantity from another.
     */ 

    public void subInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	nonCommuteOp(16, 9, dest, source1, source2, false);
    }

    /**
     * Subtract one quad-word long quantity from another.
     */

    public void subLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	nonCommuteOp(16, 41, dest, source1, source2, false);
    }

    /**
     * Subtract one float quantity from another.
     */

    public void subFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.genericOpFP(22, 1409, dest, source1, source2);
    }

    /**
     * Subtract one double quantity from another.
     */

    public void subDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	this.genericOpFP(22, 1441, dest, source1, source2);
    }
  
    /**
     * Multiply two int quantities.
     */  

    public void mulInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(19, 0, dest, source1, source2);
    }

    /**
     * Multiply two quad-word long quantities.
     */

    public void mulLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(19, 32, dest, source1, source2);
    }

    /**
     * Multiply two float quantities.
     */

    public void mulFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	this.genericOpFP(22, 1410, dest, source1, source2);
    }

    /**
     * Multiply two double quantities.
     */

    public void mulDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.genericOpFP(22, 1442, dest, source1, source2);
    }

    /**
     * Divide two int quantities.
     */

    public void divInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	// Routine 776 takes the dividend in a0 and the divisor in a1 and returns the quotient in v0.
	// The other integer divide and remainder routines use the same registers.
	this.movLocation(a0, source1);
	this.movLocation(a1, source2);
	this.cs.gen_call(776);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Divide two quad-word long quantities.
     */

    public void divLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.movLocation(a0, source1);
	this.movLocation(a1, source2);
	this.cs.gen_call(777);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Divide two float quantities.
     */

    public void divFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	this.genericOpFP(22, 1411, dest, source1, source2);
    }

    /**
     * Divide two double quantities.
     */

    public void divDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {
	this.genericOpFP(22, 1443, dest, source1, source2);
    }

    /**
     * Compute the remainder of one int quantity divided by another.
     */

    public void remInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.movLocation(a0, source1);
	this.movLocation(a1, source2);
	this.cs.gen_call(775);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Compute the remainder of one long quantity divided by another.
     */

    public void remLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.movLocation(a0, source1);
	this.movLocation(a1, source2);
	this.cs.gen_call(782);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Compute the remainder of one float quantity divided by another.
     */

    public void remFloat(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	// The FP remainder routines take their operands in fp16 and fp17 and return the result in fp0.
	this.movLocation(fp16, source1);
	this.movLocation(fp17, source2);
	this.cs.gen_call(774);

	if (dest instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)dest, fp0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, fp0);
        }
     }

    /**
     * Compute the remainder of one double float quantity divided by another.
     */

    public void remDouble(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	this.movLocation(fp16, source1);
	this.movLocation(fp17, source2);
	this.cs.gen_call(773);

	if (dest instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)dest, fp0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, fp0);
        }
    }

    /**
     * Negate a 32-bit quantity.
     */

    public void negInt(Location dest, Location source)
        throws CodeGenerationException {

	// This is the same operation as subInt with zero as the first operand: 0 - 7 = -7.
	nonCommuteOp(16, 9, dest, zero, source, false);
    }

    /**
     * Negate a 64-bit quantity.
     */

    public void negLong(Location dest, Location source)
        throws CodeGenerationException {

	nonCommuteOp(16, 41, dest, zero, source, false);
    }

    /**
     * Negate a 32-bit float quantity.
     */

    public void negFloat(Location dest, Location source)
        throws CodeGenerationException {

	this.genericOpFP(23, 33, dest, source, source);
    }

    /**
     * Negate a 64-bit double float quantity.
     */

    public void negDouble(Location dest, Location source)
        throws CodeGenerationException {

	this.genericOpFP(23, 33, dest, source, source);
    }

    /**
     * Complement a boolean quantity.
     */

    public void complementBoolean(Location dest, Location source)
        throws CodeGenerationException {

	if (source instanceof Register) {
	    if (dest instanceof Register) {
		// This uses the compare from ifIntEqualJump against zero, so any nonzero truth value
		// becomes 0 and zero becomes 1. 5 gives 0.
		this.cs.gen_cmp(45, (Register)dest, (Register)source, zero);
	    } else {
		this.cs.gen_cmp(45, v0, (Register)source, zero);
		this.cs.gen_mov((RegisterOffset)dest, v0);
	    }
        } else {
	    this.cs.gen_mov(v0, (RegisterOffset)source);
	    if (dest instanceof Register) {
		this.cs.gen_cmp(45, (Register)dest, v0, zero);
	    } else {
		this.cs.gen_cmp(45, v0, v0, zero);
		this.cs.gen_mov((RegisterOffset)dest, v0);
	    }
        }
    }

    /**
     * Complement a canonical boolean quantity.
     */

    public void complementCanonicalBoolean(Location dest, 
    	Location source) throws CodeGenerationException {

	// XOR with 1 is correct only for canonical values 0 and 1. 0 gives 1 and 1 gives 0, but 5
	// would give 4.
	xorInt(dest, source, new Immediate(1));
    }

    /**
     * Shift a 32-bit int quantity left by some number of bits.
     */

    public void shiftIntLeft(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

        if (source2 instanceof Immediate) {
	    // Int shift counts use only their low 5 bits, so a count of 33 shifts by 1.
	    source2 = new Immediate(((Immediate)source2).getValue() & 0x1f);
	} else {
	    if (source2 instanceof Register) {
	        // This uses the same operate code as andInt, masking a register count into t2 without
	        // changing the caller's register.
	        this.cs.operate(17,(Register)source2, 0x1f, 0, t2);
	    } else {
		this.cs.gen_mov(t2, (RegisterOffset)source2);
	        this.cs.operate(17, t2, 0x1f, 0, t2);
	    }
	    source2 = t2;
	}

	// trimToInt re-sign-extends the result because the 64-bit shift can leave bits above bit 31.
	nonCommuteOp(18, 57, dest, source1, source2, true);

    }

    /**
     * Shift a 64-bit long quantity left by some number of bits.
     */

    public void shiftLongLeft(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	nonCommuteOp(18, 57, dest, source1, source2, false);
    }

    /**
     * Shift a 32-bit int quantity right by some number of bits.
     */

    public void shiftIntRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	Register value = t1;
	Location shiftLocation;

        if (source2 instanceof Immediate) {
	    shiftLocation = new Immediate(((Immediate)source2).getValue() & 0x1f);
	} else {
	    if (source2 instanceof Register) {
	        this.cs.operate(17,(Register)source2, 0x1f, 0, t2);
	    } else {
		this.cs.gen_mov(t2, (RegisterOffset)source2);
	        this.cs.operate(17, t2, 0x1f, 0, t2);
	    }
	    shiftLocation = t2;
	}

	if (source1 instanceof Register) {
	    // The int is sign-extended to 64 bits first, so the 64-bit arithmetic shift brings in the
	    // int's sign. -8 >> 1 gives -4.
	    this.cs.gen_sll(value, (Register)source1, 32);
	    this.cs.gen_sra(value, value, 32);
	} else {
	    movLocation(value, source1);
	}

	nonCommuteOp(18, 60, dest, value, shiftLocation, false);
    }

    /**
     * Shift a 64-bit long quantity right by some number of bits.
     */

    public void shiftLongRight(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	nonCommuteOp(18, 60, dest, source1, source2, false);
    }

    /**
     * Shift a 32-bit unsigned int quantity right by some number of bits.
     */

    public void shiftUnsignedIntRight(Location dest, Location source1, 
		Location source2) throws CodeGenerationException {

	Register value = t1;
	Register s2 = t2;

	if (source2 instanceof Immediate) {
	    int s2Value = ((Immediate)source2).getValue() & 0x1f;
		
	    // A count that masks to 0 is a plain copy. For example, 32 & 0x1f = 0.
	    if (s2Value == 0) {
		this.copy(dest, source1);
		return;
	    }
	    this.cs.gen_mov(s2, s2Value);
        } else {
	    if (source2 instanceof Register) {
	        this.cs.operate(17, (Register)source2, 0x1f, 0, s2);
	    } else {
		this.cs.gen_mov(s2, (RegisterOffset)source2);
	        this.cs.operate(17, s2, 0x1f, 0, s2);
	    }
	}

	// Without the upper-bit clearing, a negative int would shift in ones. -1 >>> 4 must give
	// 0x0FFFFFFF; that comes from shifting 0xFFFFFFFF, not the sign-extended 64-bit value. A zero
	// count skips the clearing, so the value keeps its sign-extended form.
	CodeLabel	jumparound = cs.allocateLabel("jumparound", true);

	this.movLocation(value, source1);

	// A zero shift count leaves the value unchanged.
	this.comparisonZero(57, s2, jumparound);

	// Clear the upper 32 bits before shifting.
	this.cs.operate(18, value, 0xf0, 48, value);
	this.cs.affixHere(jumparound);
	
	nonCommuteOp(18, 52, dest, value, s2, false);

    }

    /**
     * Shift a 64-bit unsigned long quantity right by some number of bits.
     */

    public void shiftUnsignedLongRight(Location dest, Location source1, 
		Location source2) throws CodeGenerationException {

	nonCommuteOp(18, 52, dest, source1, source2, false);
    }

    /********************************************************************
     *
     *
     *   Bit operations
     *
     * 
     ********************************************************************/

    /**
     * Logically AND two 32-bit quantities together.
     */   

    public void andInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 0, dest, source1, source2);
    }

    /**
     * Logically AND two 64-bit quantities together.
     */

    public void andLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 0, dest, source1, source2);
    }

    /**
     * Logically OR two 32-bit quantities together.
     */

    public void orInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 32, dest, source1, source2);
    }

    /**
     * Logically OR two 64-bit quantities together.
     */

    public void orLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 32, dest, source1, source2);
    }

    /**
     * Logically XOR two 32-bit quantities together.
     */

    public void xorInt(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 64, dest, source1, source2);
    }

    /**
     * Logically XOR two 64-bit quantities together.
     */

    public void xorLong(Location dest, Location source1, Location source2)
        throws CodeGenerationException {

	commuteOp(17, 64, dest, source1, source2);
    }

    /**
     * Convert an <code>int</code> quantity into a <code>long</code> 
     * quantity.
     */

    public void convertIntToLong(Location dest, Location source)
        throws CodeGenerationException {
	Register	s;

        // Ints are kept sign-extended to 64 bits (see trimToInt and convertLongToInt), so a plain
        // move widens them.
        if (source instanceof Register) {
	    s = (Register)source;
	} else {
	    s = v0;
	    this.movLocation(s, source);
	}

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, s);
 	} else {
	    this.cs.gen_mov((RegisterOffset)dest, s);
        }
    }

    /**
     * Convert an <code>int</code> quantity into a <code>float</code> 
     * quantity.
     */

    public void convertIntToFloat(Location dest, Location source)
	throws CodeGenerationException {

	boolean	sourceIsReg = source instanceof Register;
	boolean sourceIsConst = (source instanceof Immediate);
	boolean     mustExtend = false;

	// The conversion reads its input from memory. Register and constant sources are written to the
	// cstackEE slot, and that slot's old contents are saved in t0, so t0 and t1 are overwritten.
	RegisterOffset dataInMemory = this.frame.cstackEE;
	AlphaFPRegister   worker = fp0;

	if (sourceIsReg) {

	    // Use a known area of the frame as scratch memory; its
	    // old contents are kept in t0 and restored afterwards.

	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(dataInMemory, (Register)source);
        } else if (sourceIsConst) {
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(t1, ((Immediate)source).getValue());
	    this.cs.gen_mov(dataInMemory, t1);
        } else {
	    //we can do the conversion directly
	    dataInMemory = (RegisterOffset)source;
	    mustExtend = true;
        }
	
	if (dest instanceof AlphaFPRegister) {
	    worker = (AlphaFPRegister)dest;
	}
    
	this.cs.gen_mov(worker, dataInMemory);
	// Only an int read straight from its own stack slot gets this extra step. The long conversions
	// below never apply it.
	if (mustExtend) {
	    this.cs.operate(23, fpzero, worker, 16, worker);
	}
	this.cs.operate(22, fpzero, worker, 188, worker);
	
	// The borrowed cstackEE slot is restored whenever it was overwritten.
	if (sourceIsReg||sourceIsConst) {
	    this.cs.gen_mov(dataInMemory, t0);
	}
    
	// worker differs from dest only when dest is in memory, so the result in fp0 is stored there.
	if (dest!=worker) {
	    this.cs.gen_mov((RegisterOffset)dest, worker);
	}
    }

    /**
     * Convert an <code>int</code> quantity into a <code>double</code> 
     * quantity.
     */

    public void convertIntToDouble(Location dest, Location source)
	throws CodeGenerationException {

	boolean	sourceIsReg = source instanceof Register;
	boolean sourceIsConst = (source instanceof Immediate);
	boolean     mustExtend = false;

	RegisterOffset   dataInMemory = this.frame.cstackEE;
	AlphaFPRegister   worker = fp0;

	if (sourceIsReg) {
	    // See convertIntToFloat()
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(dataInMemory, (Register)source);
        } else if (sourceIsConst) {
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(t1, ((Immediate)source).getValue());
	    this.cs.gen_mov(dataInMemory, t1);
        } else {
	    //we can do the conversion directly
	    dataInMemory = (RegisterOffset)source;
	    mustExtend = true;
        }
	
	if (dest instanceof AlphaFPRegister) {
	    worker = (AlphaFPRegister)dest;
	}

	this.cs.gen_mov(worker, dataInMemory);
	if (mustExtend) {
	    this.cs.operate(23, fpzero, worker, 16, worker);
	}
    
	this.cs.operate(22, fpzero, worker, 190, worker);
	
	if (sourceIsReg||sourceIsConst) {
	    this.cs.gen_mov(dataInMemory, t0);
	}
    
	if (dest!=worker) {
	    this.cs.gen_mov((RegisterOffset)dest, worker);
        }
    } 

    /**
     * Convert a <code>long</code> quantity into an <code>int</code>
     * quantity.
     */

    public void convertLongToInt(Location dest, Location source)
        throws CodeGenerationException {

	if (source instanceof Register) {
	    Register s = (Register)source;

	    if (dest instanceof Register) {
	        Register d = (Register)dest;

		// 0x1_00000005 becomes 5, and 0xFFFFFFFF becomes -1.
		this.cs.gen_sll(d, s, 32);
	        this.cs.gen_sra(d, d, 32);
	    } else {
	        this.cs.gen_mov((RegisterOffset)dest, s);
	    }
	} else if (source instanceof RegisterOffset) {
	    RegisterOffset s = (RegisterOffset)source;
	    if (dest instanceof Register) {
   	        Register d = (Register)dest;

		this.cs.gen_mov(d, s);
		this.cs.gen_sll(d, d, 32);
	        this.cs.gen_sra(d, d, 32);
	    } else {
		this.cs.gen_mov(ACC, s);
		this.cs.gen_sll(ACC, ACC, 32);
	        this.cs.gen_sra(ACC, ACC, 32);
		this.cs.gen_mov((RegisterOffset)dest, ACC);
	    }
        } else {

	    long value = ((Immediate)source).getValue();
	    if (dest instanceof Register) {
	        this.cs.gen_mov((Register)dest, value);
	    } else {
		this.cs.gen_mov(ACC, value);
		this.cs.gen_mov((RegisterOffset)dest, ACC);
	    }
	}
    }

    /**
     * Convert a <code>long</code> quantity into a <code>float</code> 
     * quantity.
     */

    public void convertLongToFloat(Location dest, Location source)
	throws CodeGenerationException {

	boolean	sourceIsReg = source instanceof Register;
	boolean sourceIsConst = (source instanceof Immediate);

	RegisterOffset dataInMemory = this.frame.cstackEE;
	AlphaFPRegister   worker = fp0;

	if (sourceIsReg) {
	    // See convertIntToFloat()
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(dataInMemory, (Register)source);
        } else if (sourceIsConst) {
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(t1, ((Immediate)source).getValue());
	    this.cs.gen_mov(dataInMemory, t1);
        } else {
	    //we can do the conversion directly
	    dataInMemory = (RegisterOffset)source;
	}
	
	if (dest instanceof AlphaFPRegister) {
	    worker = (AlphaFPRegister)dest;
	}
    
	this.cs.gen_mov(worker, dataInMemory);

	this.cs.operate(22, fpzero, worker, 188, worker);
	
	if (sourceIsReg||sourceIsConst) {
	    this.cs.gen_mov(dataInMemory, t0);
	}
    
	if (dest!=worker) {
	    this.cs.gen_mov((RegisterOffset)dest, worker);
        }
    }

    /**
     * Convert a <code>long</code> quantity into a <code>double</code> 
     * quantity.
     */

    public void convertLongToDouble(Location dest, Location source)
	throws CodeGenerationException {

	boolean	sourceIsReg = source instanceof Register;
	boolean sourceIsConst = (source instanceof Immediate);

	RegisterOffset dataInMemory = this.frame.cstackEE;
	AlphaFPRegister   worker = fp0;

	if (sourceIsReg) {
	    // See convertIntToFloat()
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(dataInMemory, (Register)source);
        } else if (sourceIsConst) {
	    this.cs.gen_mov(t0, dataInMemory);
	    this.cs.gen_mov(t1, ((Immediate)source).getValue());
	    this.cs.gen_mov(dataInMemory, t1);
        } else {
	    //we can do the conversion directly
	    dataInMemory = (RegisterOffset)source;
	}
	
	if (dest instanceof AlphaFPRegister) {
	    worker = (AlphaFPRegister)dest;
	}
    
	this.cs.gen_mov(worker, dataInMemory);

	this.cs.operate(22, fpzero, worker, 190, worker);
	
	if (sourceIsReg||sourceIsConst) {
	    this.cs.gen_mov(dataInMemory, t0);
	}
    
	if (dest!=worker) {
	    this.cs.gen_mov((RegisterOffset)dest, worker);
        }
    } 

    /**
     * Convert a <code>float</code> quantity into an <code>int</code>
     * quantity.
     */

    public void convertFloatToInt(Location dest, Location source)
        throws CodeGenerationException {
	// Floats are held in the same register format as doubles (convertFloatToDouble is a plain
	// move), so the double routine serves both.
	this.convertDoubleToInt(dest, source);
    }

    /**
     * Convert a <code>float</code> quantity into a <code>long</code> 
     * quantity.
     */

    public void convertFloatToLong(Location dest, Location source)
        throws CodeGenerationException {

	// Routine 789 takes the float in fp16 and returns the long in v0.
	this.movLocation(fp16, source);
	this.cs.gen_call(789);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Convert a <code>float</code> quantity into a <code>double</code> 
     * quantity.
     */

    public void convertFloatToDouble(Location dest, Location source)
        throws CodeGenerationException {
	if (dest instanceof AlphaFPRegister) {
	    if (source instanceof AlphaFPRegister) {
	        this.cs.gen_mov((AlphaFPRegister)dest, (AlphaFPRegister)source);
	    } else {
	        this.cs.gen_mov((AlphaFPRegister)dest, (RegisterOffset)source);
	    }
	} else if (source instanceof AlphaFPRegister) {
	    this.cs.gen_mov((RegisterOffset)dest, (AlphaFPRegister)source);
        } else {
	    this.cs.gen_mov(fp0, (RegisterOffset)source);
	    this.cs.gen_mov((RegisterOffset)dest, fp0);
        }
    }

    /**
     * Convert a <code>double</code> quantity into an <code>int</code> 
     * quantity.
     */

    public void convertDoubleToInt(Location dest, Location source)
        throws CodeGenerationException {

	this.movLocation(fp16, source);
	this.cs.gen_call(787);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Convert a <code>double</code> quantity into a <code>long</code> 
     * quantity.
     */

    public void convertDoubleToLong(Location dest, Location source)
        throws CodeGenerationException {

	this.movLocation(fp16, source);
	this.cs.gen_call(783);

	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Convert a <code>double</code> quantity into a <code>float</code> 
     * quantity.
     */

    public void convertDoubleToFloat(Location dest, Location source)
        throws CodeGenerationException {

	// fp10 and fp11 are scratch registers for a memory dest and a memory source.
	AlphaFPRegister d = AlphaConstants.fp10;
	AlphaFPRegister s = AlphaConstants.fp11;

	if (dest instanceof AlphaFPRegister) {
		d = (AlphaFPRegister)dest;
	}

	if (source instanceof AlphaFPRegister) {
	    s = (AlphaFPRegister)source;
	} else {
	    this.cs.gen_mov(s, (RegisterOffset)source);
	}

	// gen_trapb follows the rounding so any conversion trap is taken before d is used or stored.
	this.cs.operate(22, fpzero, s, 1452, d);
	this.cs.gen_trapb();

	if (d == AlphaConstants.fp10) {
	    this.cs.gen_mov((RegisterOffset)dest, d);
	}
    }

    /**
     * Convert an <code>int</code> quantity into a <code>byte</code>.
     */

    public void convertIntToByte(Location dest, Location source) 
    	throws CodeGenerationException {

	if (dest instanceof Register) {
	    Register d = (Register)dest;

	    if (source instanceof Register) {
	        // A shift of 56 each way keeps the low 8 bits sign-extended. 0x1FF gives -1, and 200
	        // gives -56.
	        this.cs.gen_sll(d, (Register)source, 64 - 8);
	    } else {
		this.movLocation(d, source);
		this.cs.gen_sll(d, d, 64 - 8);
	    }
	    this.cs.gen_sra(d, d, 64 - 8);
	} else {
	    if (source instanceof Register) {
		this.cs.gen_sll(v0, (Register)source, 64 - 8);
	    } else {
		this.movLocation(v0, source);
		this.cs.gen_sll(v0, v0, 64 - 8);
	    }

	    this.cs.gen_sra(v0, v0, 64 - 8);
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Convert an <code>int</code> quantity into a <code>char</code>.
     */

    public void convertIntToChar(Location dest, Location source) 
    	throws CodeGenerationException {

	// Unlike short, char is zero-extended, so -1 becomes 65535.
	Register s = v0;
	Register d = t0;

	if (source instanceof Register) {
	    s = (Register)source;
	} else {
	    this.movLocation(s, source);
	}

	if (dest instanceof Register) {
	    d = (Register)dest;
	}

	// Keep only the low two bytes.
	this.cs.operate(18, s, 252, 48, d);
	if (d != dest) {
	    this.cs.gen_mov((RegisterOffset)dest, d);
	}
    }

    /**
     * Convert an <code>int</code> quantity into a <code>short</code>.
     */

    public void convertIntToShort(Location dest, Location source) 
    	throws CodeGenerationException {

	if (dest instanceof Register) {
	    Register d = (Register)dest;

	    if (source instanceof Register) {
	        // A shift of 48 each way keeps the low 16 bits sign-extended. 0x18000 gives -32768.
	        this.cs.gen_sll(d, (Register)source, 64 - 16);
	    } else {
		this.movLocation(d, source);
		this.cs.gen_sll(d, d, 64 - 16);
	    }
	    this.cs.gen_sra(d, d, 64 - 16);
	} else {
	    if (source instanceof Register) {
		this.cs.gen_sll(v0, (Register)source, 64 - 16);
	    } else {
		this.movLocation(v0, source);
		this.cs.gen_sll(v0, v0, 64 - 16);
	    }

	    this.cs.gen_sra(v0, v0, 64 - 16);
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }

    /**
     * Handle the compare with 0 instructions.
     */

    private void comparisonZero(int mnemonic, Location value, Label dest)
        throws CodeGenerationException {

	// ACC is overwritten when value is not already a register. A zero constant uses the zero
	// register.
	Register comparator = locationInRegister(value, ACC);
        this.cs.gen_branch(mnemonic, comparator, (CodeLabel)dest);
    }

    /**
     * Handle the compare instructions. A comparison against the constant 0 
     * is done with a single branch of type <code>zerocode</code>.
     */

    private void comparison (int maincode, int branchcode, Location v1, Location v2,
			     Label dest, int zerocode) throws CodeGenerationException {

	// t0 and t1 are overwritten, and v0 is too when v2 is not a register.
	Register comp1 = locationInRegister(v1, t0);
	Register comp2 = v0;
	Register comptarget = t1;

	CodeLabel d = (CodeLabel)dest;

	if (v2 instanceof Immediate) {
            int value = ((Immediate)v2).getValue();
	    
	    // A comparison with constant 0 needs no compare instruction, only the branch code for the
	    // zero form. For example, ifIntEqualJump(x, 0) emits what ifIntEqualZeroJump emits.
	    if (value == 0) {
	    	this.cs.gen_branch(zerocode, comp1, d);
	    	return;
            }
	    
	    // A constant is used directly only when fitsImm8Unsigned accepts it; larger or negative
	    // constants are loaded into v0.
	    if (CodeStream.fitsImm8Unsigned(value)) {
		this.cs.gen_cmp(maincode, comptarget, comp1, value);
	    } else {
		this.cs.gen_mov(comp2, value);
	        this.cs.gen_cmp(maincode, comptarget, comp1, comp2);
	    }
       	} else {
	    if (v2 instanceof Register) {
	        comp2 = (Register)v2;
	     } else {
	        this.cs.gen_mov(comp2, (RegisterOffset)v2);
	     }
	    this.cs.gen_cmp(maincode, comptarget, comp1, comp2);
        }

        // The compare leaves its result in t1, and branchcode chooses whether dest is taken when
        // it is true or false.
        this.cs.gen_branch(branchcode, comptarget, d);
    }



    /**
     * Handle the double compare instructions. Immediates are not accepted 
     * as operands.
     */

    private void doubleComparison (int maincode, int branchcode, Location v1, Location v2, Label dest)
        throws CodeGenerationException {

	// fp0 and fp1 hold operands that are in memory. The compare result goes to fp30, so those
	// three are overwritten.
	AlphaFPRegister comp1 = AlphaConstants.fp0;
	AlphaFPRegister comp2 = AlphaConstants.fp1;

	if (v1 instanceof AlphaFPRegister) {
		comp1 = (AlphaFPRegister)v1;
	} else {
	        this.cs.gen_mov(comp1, (RegisterOffset)v1);
	}

	if (v2 instanceof AlphaFPRegister) {
	        comp2 = (AlphaFPRegister)v2;
	} else {
        	this.cs.gen_mov(comp2, (RegisterOffset)v2);
	}

	this.cs.gen_FPcmp(maincode, fp30, comp1, comp2);
	this.cs.gen_trapb();
        this.cs.gen_branch(branchcode, fp30, (CodeLabel)dest);
    }


    /********************************************************************
     *
     *
     * Comparison Operations.
     *
     * 
     ********************************************************************/

    /**
     * Compare a 32-bit quantity against 0, and jump if equal.
     */

    public void ifIntEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

        comparisonZero(57, value, dest);
    }

    /**
     * Compare a 32-bit quantity against 0, and jump if not equal.
     */

    public void ifIntNotEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(61, value, dest);
    }

    /**
     * Compare a 32-bit quantity against 0, and jump if less.
     */

    public void ifIntLessThanZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(58, value, dest);
    }

    /**
     * Compare a 32-bit quantity against 0, and jump if greater than or 
     * equal.
     */ 

    public void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(62, value, dest);
    }

    /**
     * Compare a 32-bit quantity against 0, and jump if greater than.
     */

    public void ifIntGreaterThanZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(63, value, dest);
    }

    /**
     * Compare a 32-bit quantity against 0, and jump if less than or equal.
     */

    public void ifIntLessThanOrEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(59, value, dest);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if equal.
     */

    public void ifIntEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(45, 61, value1, value2, dest, 57);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if not 
     * equal.
     */

    public void ifIntNotEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	// This uses the same compare as ifIntEqualJump with the opposite branch code.
	comparison(45, 57, value1, value2, dest, 61);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if less
     * than.
     */

    public void ifIntLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(77, 61, value1, value2, dest, 58);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if greater
     * than or equal.
     */

    public void ifIntGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(77, 57, value1, value2, dest, 62);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if greater 
     * than.
     */

    public void ifIntGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	// Greater-than uses the compare of ifIntLessThanOrEqualJump and branches when it is false.
	// Greater-or-equal likewise pairs with less-than.
	comparison(109, 57, value1, value2, dest, 63);
    }

    /**
     * Compare two 32-bit quantities against each other, and jump if less
     * than or equal.
     */

    public void ifIntLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(109, 61, value1, value2, dest, 59);
    }

    /**
     * Compare two 32-bit quantities against each other (unsigned), and jump 
     * if the first is less than the second.
     */

    public void ifIntInBoundsJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	// The unsigned compare treats a negative index as huge, so one test also rejects index < 0. -1
	// is never below a length of 10.
	comparison(29, 61, value1, value2, dest, 57);
    }

    /**
     * Compare two 32-bit quantities against each other (unsigned), and jump 
     * if the first is not less than the second.
     */

    public void ifIntNotInBoundsJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(29, 57, value1, value2, dest, 61);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if equal.
     */

    public void ifLongEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(57, value, dest);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if not equal.
     */

    public void ifLongNotEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(61, value, dest);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if less.
     */

    public void ifLongLessThanZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(58, value, dest);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if greater than or 
     * equal.
     */ 

    public void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(62, value, dest);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if greater than.
     */

    public void ifLongGreaterThanZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(63, value, dest);
    }

    /**
     * Compare a 64-bit quantity against 0, and jump if less than or equal.
     */

    public void ifLongLessThanOrEqualZeroJump(Location value, Label dest)
        throws CodeGenerationException {

	comparisonZero(59, value, dest);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if equal.
     */

    public void ifLongEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(45, 61, value1, value2, dest, 57);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if not 
     * equal.
     */

    public void ifLongNotEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(45, 57, value1, value2, dest, 61);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if less
     * than.
     */

    public void ifLongLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(77, 61, value1, value2, dest, 58);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if greater
     * than or equal.
     */

    public void ifLongGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(77, 57, value1, value2, dest, 62);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if greater 
     * than.
     */

    public void ifLongGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(109, 57, value1, value2, dest, 63);
    }

    /**
     * Compare two 64-bit quantities against each other, and jump if less
     * than or equal.
     */

    public void ifLongLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(109, 61, value1, value2, dest, 59);
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if equal.
     */

    public void ifFloatEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1445, 53,
		value1, value2, dest);
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if not equal.
     */
    
    public void unlessFloatEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	// A taken 1444 branch reaches dest without the second test. Otherwise dest is reached when the
	// equality compare is false (49).
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1445, 49, value1, value2, dest);
    }
    
    /**
     * Compare two 32-bit float quantities against each other, and jump if less.
     */

    public void ifFloatLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1446, 53,
		value1, value2, dest);
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if not less.
     */
    
    public void unlessFloatLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1446, 49, value1, value2, dest);
    }
    
     /**
     * Compare two 32-bit float quantities against each other, and jump if less than or equal.
    */

    public void ifFloatLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1447, 53,
		value1, value2, dest);
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if not less than or equal.
     */
    
    public void unlessFloatLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1447, 49, value1, value2, dest);
    }

   /**
     * Compare two 32-bit float quantities against each other, and jump if greater than.
    */

    public void ifFloatGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
        
	CodeLabel jumparound = this.cs.allocateLabel("jumparound", true);
        
	// The 1444 check skips to jumparound, so that case never reaches dest. Otherwise greater-than
	// is the less-or-equal compare taken when false.
	this.doubleComparison(1444, 53, value1, value2, jumparound);
	this.doubleComparison(1447, 49,
		value1, value2, dest);
                
        this.cs.affixHere(jumparound);
        
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if not greater than .
     */
    
    public void unlessFloatGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        // "Not greater than" is the less-or-equal compare taken when true, so both branches use 53
        // here, unlike the other unless forms.
        doubleComparison(1447, 53, value1, value2, dest);
    }

    /**
     * Compare two 32-bit float quantities against each other, and jump if greater
     * than or equal.
     */

    public void ifFloatGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

    	CodeLabel jumparound = this.cs.allocateLabel("jumparound", true);
    	
	doubleComparison(1444, 53, value1, value2, jumparound);
	doubleComparison(1446, 49,
		value1, value2, dest);
    
        this.cs.affixHere(jumparound);
    }
    
    /**
     * Compare two 32-bit float quantities against each other, and jump if not
     * greater than or equal.
     */
    
    public void unlessFloatGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1446, 53, value1, value2, dest);        
    }

    /**
     * Compare two 64-bit double quantities against each other, and jump if equal.
     */

    public void ifDoubleEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1445, 53,
		value1, value2, dest);
    }

    /**
     * Compare two 64-bit double quantities against each other, and jump if not equal.
     */
    
    public void unlessDoubleEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1445, 49, value1, value2, dest);
    }
    
    /**
     * Compare two 64-bit double quantities against each other, and jump if less.
     */

    public void ifDoubleLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1446, 53,
		value1, value2, dest);
    }

    /**
     * Compare two 64-bit double quantities against each other, and jump if not less .
     */
    
    public void unlessDoubleLessThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1446, 49, value1, value2, dest);
    }	
    
    /**
     * Compare two 64-bit double quantities against each other, and jump if less than or equal.
     */

    public void ifDoubleLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	doubleComparison(1447, 53,
		value1, value2, dest
		);
    }

    /**
     * Compare two 64-bit double quantities against each other, and jump if not less than or equal.
     */
    
    public void unlessDoubleLessThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1447, 49, value1, value2, dest);
    }    
	
    /**
     * Compare two 64-bit double quantities against each other, and jump if greater than.
     */

    public void ifDoubleGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
        
	CodeLabel jumparound = this.cs.allocateLabel("jumparound", true);

	this.doubleComparison(1444, 53, value1, value2, jumparound);
	this.doubleComparison(1447, 49,
		value1, value2, dest);
                
        this.cs.affixHere(jumparound);
    
    }
    /**
     * Compare two 64-bit double quantities against each other, and jump if not greater than .
     */
    
    public void unlessDoubleGreaterThanJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1447, 53, value1, value2, dest);
    }

    /**
     * Compare two 64-bit double quantities against each other, and jump if greater
     * than or equal.
     */

    public void ifDoubleGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	CodeLabel jumparound = this.cs.allocateLabel("jumparound", true);

	this.doubleComparison(1444, 53, value1, value2, jumparound);

	this.doubleComparison(1446, 49,
		value1, value2, dest);
    
        this.cs.affixHere(jumparound);
    }

   /**
     * Compare two 64-bit double quantities against each other, and jump if not
     * greater than or equal.
     */
    
    public void unlessDoubleGreaterThanOrEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {
    	
	doubleComparison(1444, 53, value1, value2, dest);
        doubleComparison(1446, 53, value1, value2, dest);        
    }  
                
    /**
     * Compare a reference against null, and jump if equal.
     */

    public void ifRefEqualNullJump(Location value, Label dest)
        throws CodeGenerationException {

	if (value instanceof Register) {
	    // Null is zero, so a single compare-with-zero branch suffices.
	    this.cs.gen_branch(57, (Register)value, (CodeLabel)dest);
        } else {
	    this.movLocation(v0, value);
	    this.cs.gen_branch(57, v0, (CodeLabel)dest);
	}
    }

    /**
     * Compare a reference against null, and jump if not equal.
     */        	
	
    public void ifRefNotEqualNullJump(Location value, Label dest)
        throws CodeGenerationException {

	if (value instanceof Register) {
	    this.cs.gen_branch(61, (Register)value, (CodeLabel)dest);
        } else {
	    this.movLocation(v0, value);
	    this.cs.gen_branch(61, v0, (CodeLabel)dest);
	}
    }

    /**
     * Compare two references against each other, and jump if equal.
     */

    public void ifRefEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(45, 61, value1, value2, dest, 57);
    }

    /**
     * Compare two references against each other, and jump if not 
     * equal.
     */

    public void ifRefNotEqualJump(Location value1, Location value2, Label dest)
        throws CodeGenerationException {

	comparison(45, 57, value1, value2, dest, 61);
    }

    /**
     * Compare a reference against a type at runtime, and jump if
     * instanceof succeeds.
     */

    public void ifInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference cpReference, 
    		Label dest) throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	// Non-interface class targets walk the superclass chain inline instead of calling runtime
	// routine 186. Interfaces and other reference types take the call below.
	if ((type instanceof Metaclass) && !((Metaclass)type).isInterface()) {

	    CodeLabel	instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel	jumparound = cs.allocateLabel("jumparound", true);

	    //we can do this a lot faster than calling the C++ run-time.  

	    this.resolveConstantPoolEntry((Metaclass)type, cpReference);

	    //store the pointer to the Metaclass being checked against
	    this.cs.gen_mov(t0, ACC);

	    //load up the method table of the source into ACC
	    if (value instanceof Register) {
		this.cs.gen_mov(ACC, new RegisterOffset(8, (Register)value, 2));
	    } else {
		this.cs.gen_mov(ACC, (RegisterOffset)value);
		this.cs.gen_mov(ACC, new RegisterOffset(8, ACC, 2));
	    }
	    
	    //skip the loop when any of the low flag bits are set
	    this.cs.operate(17, ACC, 0x1f, 0, t1); 
	    // A method-table word with any of its low 5 bits set skips the walk and falls through as
	    // "not an instance". ifNotInstanceOfJump jumps to dest in the same case, so the two stay
	    // consistent.
	    this.cs.gen_branch(61, t1, jumparound);

	    //// loop start:
	    this.cs.gen_mov(ACC, ACC.unhandRef);
	    // check and set flag
	    this.cs.affixHere(instanceLoop);
	    // Each step compares the current class against the resolved class saved in t0. The branch
	    // code here is the one ifIntEqualJump takes when the compare is true.
	    this.cs.gen_cmp(45, t1, ACC, t0);
	    this.cs.gen_branch(61, t1, (CodeLabel)dest);
	    
	    this.cs.gen_mov(ACC, ACC.unhandRef);
	    // Offset 32 of the dereferenced class is followed as the superclass. A null there ends the
	    // loop, and execution falls through as a failed test.
	    this.cs.gen_mov(ACC, new RegisterOffset(32, ACC, 2));

	    //branch to top if supermetaclass wasn't null
	    this.cs.gen_branch(61, ACC, instanceLoop);
               
	    //// loop end:
	    this.cs.affixHere(jumparound);
	}

	else {
            // Resolution comes before a0, a1 and a2 are loaded because a deferred resolution
            // writes a0 and a1 itself. Routine 186 returns nonzero in v0 for an instance.
            this.resolveConstantPoolEntry(this.maybeMetaobject(type), cpReference);
	    this.cs.gen_mov(a2, this.frame.cstackEE);
	    this.cs.gen_mov(a1, ACC);
	    this.movLocation(a0, value);
	    this.cs.gen_call(186);
	    this.cs.gen_branch(61, v0, (CodeLabel)dest);
        }
    }

    /**
     * Compare an object against a class known only at runtime, and jump if
     * instanceof succeeds.
     */

    public void ifInstanceOfDynamicJump(Location object, Location clazz, Label dest) 
	throws CodeGenerationException {

	// Routine 186 takes the object in a0, the class in a1 and the EE in a2, and returns nonzero in
	// v0 for an instance.
	this.movLocation(a2, this.frame.cstackEE);
	this.movLocation(a1, clazz);
	this.movLocation(a0, object);
	this.cs.gen_call(186);
	this.cs.gen_branch(61, v0, (CodeLabel)dest);
    }

    /**
     * Compare an object against a class known only at runtime, and jump if
     * instanceof fails.
     */

    public void ifNotInstanceOfDynamicJump(Location object, Location clazz, Label dest) 
	throws CodeGenerationException {

	this.movLocation(a2, this.frame.cstackEE);
	this.movLocation(a1, clazz);
	this.movLocation(a0, object);
	this.cs.gen_call(186);
	this.cs.gen_branch(57, v0, (CodeLabel)dest);
    }

    /**
     * Compare a reference against a type at runtime, and jump if
     * instanceof fails.
     */

    public void ifNotInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference cpReference, 
    		Label dest) throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	if ((type instanceof Metaclass) && !((Metaclass)type).isInterface()) {
	    CodeLabel	instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel	jumparound = cs.allocateLabel("jumparound", true);

	    this.resolveConstantPoolEntry((Metaclass)type, cpReference);

	    // basically a do-while loop.  

	    //store the pointer to the Metaclass being checked against
	    this.cs.gen_mov(t0, ACC);

	    //load up the method table of the source into ACC
	    if (value instanceof Register) {
		    this.cs.gen_mov(ACC, new RegisterOffset(8, (Register)value, 2));
	    } else {
                this.cs.gen_mov(ACC, (RegisterOffset)value);
	        this.cs.gen_mov(ACC, new RegisterOffset(8, ACC, 2));
	    }
            
	    this.cs.operate(17, ACC, 0x1f, 0, t1); 
	    // Here the flagged case counts as not an instance and goes straight to dest, mirroring the
	    // fall-through in ifInstanceOfJump.
	    this.cs.gen_branch(61, t1, (CodeLabel)dest);

	    //// loop start:
	    this.cs.gen_mov(ACC, ACC.unhandRef);
            
	    // check and set flag
	    this.cs.affixHere(instanceLoop);
	    
	    this.cs.gen_cmp(45, t1, ACC, t0);
	    
	    // A match leaves the loop through jumparound. Reaching the end of the chain sends
	    // execution to dest instead.
	    this.cs.gen_branch(61, t1, jumparound);
	    this.cs.gen_mov(ACC, ACC.unhandRef);
	    this.cs.gen_mov(ACC, new RegisterOffset(32, ACC, 2));

	    //fail if the supermetaclass is null, otherwise loop
	    this.cs.gen_branch(57, ACC, (CodeLabel)dest);
	    // Branch code 48 on the zero register is the unconditional form used by jump(), which
	    // closes the do-while loop.
	    this.cs.gen_branch(48, zero, instanceLoop);
               
            //// loop end:
	    this.cs.affixHere(jumparound);
	}
	else {
	    this.resolveConstantPoolEntry(this.maybeMetaobject(type), cpReference);
	    this.cs.gen_mov(a2, this.frame.cstackEE);
	    this.cs.gen_mov(a1, ACC);
	    this.movLocation(a0, value);
	    this.cs.gen_call(186);
	    this.cs.gen_branch(57, v0, (CodeLabel)dest);
        }
    }

    /**
     * Store a quantity into a static Field.
     */

    public void putStatic(Field field, ConstantPoolReference cpReference, Location source)
        throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	RegisterOffset dataDest = null;
	int itemSize;

	// The static field's address is left in ACC, which is then used as the base register with
	// offset 0.
	resolveConstantPoolEntry(field, cpReference);

	try {	
	    JavaType type = field.getType();
            // References, longs and doubles use size 2 (8 bytes) and all other types size 1 (4
            // bytes), matching the element sizes in arrayLoad.
            itemSize = ((type.isReference()) || (type == JavaType.LONG) || (type == JavaType.DOUBLE)) ? 
		2 : 1;
	    dataDest = new RegisterOffset(0, ACC, itemSize);
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("putStatic: couldn't get field type");
	}
	
	if (source instanceof AlphaFPRegister) {
	    this.cs.gen_mov(dataDest,(AlphaFPRegister)source);
	} else if (source instanceof Register) {
	    this.cs.gen_mov(dataDest, (Register)source);
	} else if (source instanceof RegisterOffset) {
	    this.cs.gen_mov(t0, (RegisterOffset)source);
	    this.cs.gen_mov(dataDest, t0);
        } else {

	    int value = ((Immediate)source).getValue();

	    if (value == 0) {
		this.cs.gen_mov(dataDest, zero);
	    } else {
		this.cs.gen_mov(t0, value);
		this.cs.gen_mov(dataDest, t0);
	    }
	}
    }

    /**
     * Load a quantity from a static Field.
     */

    public void getStatic(Location dest, Field field, ConstantPoolReference cpReference)
        throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	RegisterOffset dataSource = null;
	int itemSize;

	resolveConstantPoolEntry(field, cpReference);

	try {	
	    JavaType type = field.getType();
            itemSize = ((type.isReference()) || (type == JavaType.LONG) || (type == JavaType.DOUBLE)) ? 
		2 : 1;
	    dataSource = new RegisterOffset(0, ACC, itemSize);
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("getStatic: couldn't get field type");
	}

	if (dest instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)dest, dataSource);
	} else if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, dataSource);
	} else {
	    this.cs.gen_mov(t0, dataSource);
	    this.cs.gen_mov((RegisterOffset)dest, t0);
        }
    }

    /**
     * A zero constant returns the shared zero register without emitting anything. Callers must
     * never write to the returned register, since it may be the zero register or the caller's own
     * location.
     */
    final Register locationInRegister(Location value, Register workReg)
        throws CodeGenerationException {

	if (value instanceof Register) {
	    return (Register)value;
        } else if (value instanceof RegisterOffset) {
	
	    this.cs.gen_mov(workReg, (RegisterOffset)value);
	    return workReg;
        } else if (value instanceof Immediate) {

	    int constval = ((Immediate)value).getValue();

	    if (constval == 0) {
		return AlphaConstants.zero;
	    } else {
	        this.cs.gen_mov(workReg, ((Immediate)value).getValue());
	        return workReg;
	    }
        } else {

		throw new InternalCompilerError(value + " is not a Register or RegisterOffset");

        }
    }

    /**
     * Convert a <code>Handle</code> into a <code>Dereferenced</code> address
     */

    public void dereferenceHandle(Location pointer, Location handle)
	throws CodeGenerationException {

    	Register handleRegister = this.locationInRegister(handle, ACC);
    	// unhandRef of the handle register gives the slot holding the object's address.
    	RegisterOffset pointerLocation = handleRegister.unhandRef;

    	if (pointer instanceof Register) {
    	    this.cs.gen_mov((Register)pointer, pointerLocation);
        } else {
	    this.cs.gen_mov(ACC, pointerLocation);
	    this.cs.gen_mov((RegisterOffset)pointer, ACC);
        }
    }

    /**
     * Store a quantity into a field in an object.
     */

    public void putField(Location object, Field field, ConstantPoolReference cpReference, Location source)
        throws CodeGenerationException {

	// ACC is overwritten when object is not already in a register.
	Register pointer = this.locationInRegister(object, ACC);
	int itemSize;

	try {
	    JavaType type = field.getType();
            itemSize = ((type.isReference()) ||
	    		(type == JavaType.LONG) ||
	    		(type == JavaType.DOUBLE)) ?
	    		2 : 1;
        } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("putField: couldn't get field type");
    		}

	// The field is addressed at getFieldOffset(field) from the object pointer, so object must
	// already be a dereferenced pointer.
	RegisterOffset itemAddress = new RegisterOffset(this.getFieldOffset(field), pointer, itemSize);

	if (source instanceof AlphaFPRegister) {
	    this.cs.gen_mov(itemAddress, (AlphaFPRegister)source);
	} else if (source instanceof Register) {
	    this.cs.gen_mov(itemAddress, (Register)source);
	} else if (source instanceof Immediate) {

	    int intval = ((Immediate)source).getValue();
	    if (intval == 0) {
		this.cs.gen_mov(itemAddress, zero);
	    } else {
	        this.cs.gen_mov(t0, intval);
	        this.cs.gen_mov(itemAddress, t0);
	    }
	} else {
	    this.cs.gen_mov(t0, (RegisterOffset)source);
	    this.cs.gen_mov(itemAddress, t0);
        }
    }

    /**
     * Load a quantity from a field in an object.
     */

    public void getField(Location dest, Field field, ConstantPoolReference cpReference, Location object)
        throws CodeGenerationException {

	Register pointer = this.locationInRegister(object, ACC);
	int itemSize;
	
	try {
	    JavaType type = field.getType();
            itemSize = ((type.isReference()) || (type == JavaType.LONG) || (type == JavaType.DOUBLE)) ? 
    		2 : 1;
    	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("getField: couldn't get field type");
    	}

	RegisterOffset itemAddress = new RegisterOffset(this.getFieldOffset(field), pointer, itemSize);

	if (dest instanceof AlphaFPRegister) {
	    this.cs.gen_mov((AlphaFPRegister)dest, itemAddress);
	} else if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, itemAddress);
	} else {
	    this.cs.gen_mov(ACC, itemAddress);
	    this.cs.gen_mov((RegisterOffset)dest, ACC);
        }
    }

    /**
     * Load the length of an array into the Location dest.
     */
 
    public void arrayLength(Location dest, Location object) 
    	throws CodeGenerationException {
	// The length is held above the low 5 bits of the word at offset 8. A length word of 0x140
	// gives 0x140 >> 5 = 10.
	Register workReg = ACC;

	if (dest instanceof Register) {
	    workReg = (Register)dest;
	}
	if (object instanceof Register) {
	    this.cs.gen_mov(workReg, new RegisterOffset(8, (Register)object, 1));
	} else {
	    this.cs.gen_mov(workReg, (RegisterOffset)object);
	    this.cs.gen_mov(workReg, new RegisterOffset(8, workReg, 1));
	}

	// The length sits above the low 5 bits of the length word.

        this.cs.gen_srl(workReg, workReg, 5);

	if (dest != workReg) {
	    this.cs.gen_mov((RegisterOffset)dest, workReg);
	}
    }


    /**
     * Creates the code to return the class element of an array pointer. 
     *
     * @param dest	The destinate Location for the class pointer.
     * @param array	The Location containing the array handle.
     * @exception	CodeGenerationException thrown if something goes wrong.
     */

    public void getArrayElementClass(Location dest, Location array) 
    throws CodeGenerationException {

	  Register	 handle = this.locationInRegister(array, ACC);
    	  this.cs.gen_mov(t0, new RegisterOffset(8, handle, 1));
    	
    	  this.cs.gen_mov(t1, handle.unhandRef);
    	
    	  // The length word shifted right by 2 equals length * 8 when its low 5 bits are clear.
    	  // Length 10 gives 320 >> 2 = 80. That is the slot just past the last 8-byte element,
    	  // where newArray stores the element class.
    	  this.cs.gen_srl(t0, t0, 2);
	  this.cs.gen_addLong(v0, t0, t1);
	
	  if (dest instanceof Register) {
	      this.cs.gen_mov((Register)dest, new RegisterOffset(0, v0, 2));
        } else {
	     this.cs.gen_mov(v0, new RegisterOffset(0, v0, 2));
	     this.cs.gen_mov((RegisterOffset)dest, v0);
	  }
    }

    /**
     * Load a quantity from an array.
     */

    public void arrayLoad(Location dest, Location array, JavaType elementType, Location index)
        throws CodeGenerationException {

	boolean  knownIndex = index instanceof Immediate;
	int      constIndex = 0;
	Register indexReg = t0;

	Register pointer = this.locationInRegister(array, v0);

	if (knownIndex) {
	    constIndex = ((Immediate)index).getValue();
	    // A constant index is folded into the displacement only when fitsImm16 accepts it.
	    // Otherwise it is loaded into t0 and handled as a variable index.
	    if (!CodeStream.fitsImm16(constIndex)) {
		this.cs.gen_mov(indexReg, constIndex);
		knownIndex = false;
	    }
    	} else {

	    if (index instanceof Register) {
	        indexReg = (Register)index;
	    } else {
		this.cs.gen_mov(indexReg, (RegisterOffset)index);
	    }
        }

	if ((elementType == JavaType.SHORT) || (elementType == JavaType.CHAR)) {
	    Register d = v0;

	    if (dest instanceof Register) {
	        d = (Register)dest;
	    }
            // Short and char elements are 2 bytes, so the constant index becomes a byte offset.
            // Index 5 gives 10, and 10 & 7 = 2 selects the halfword within the quadword.
            constIndex *= 2;

	    // We need to find out what part of the word we are
	    // looking at.

 	    int maskedIndex = constIndex & 0x7;

	    // The quadword holding the element is loaded unaligned and then narrowed by
	    // gen_extractWord. A constant index needs no address arithmetic.
	    if (knownIndex) {
	        RegisterOffset dataAddr = new RegisterOffset(constIndex, pointer, 2);

	        this.cs.gen_movUnaligned(d, dataAddr);
		this.cs.gen_extractWord(d, maskedIndex, d);

	    } else {
		RegisterOffset dataAddr = new RegisterOffset(0, v0, 2);

		// Convert the index to a byte offset.

		this.cs.gen_sll(t3, indexReg, 1);
		// v0 may already hold the array pointer, so pointer is read by this add before v0 is
		// overwritten with the element address.
		this.cs.gen_addLong(v0, pointer, t3);
		this.cs.gen_movUnaligned(d, dataAddr);
	        this.cs.gen_extractWord(d, t3, d);
	    }

	    if (elementType == JavaType.SHORT) {
	        this.cs.gen_sll(d, d, 64 - 16);
	        this.cs.gen_sra(d, d, 64 - 16);
	    }

	    if (dest != d) {
	        this.cs.gen_mov((RegisterOffset)dest, v0);
	    }
    	} else if ((elementType == JavaType.BYTE) || (elementType == JavaType.BOOLEAN)) {

	    Register d = v0;
	    Register savIndex = indexReg;

	    if (dest instanceof Register) {
		d = (Register)dest;
	    }

	    //check to see if we're clobbering our index
	    if ((dest == indexReg) && !knownIndex) {
		// Loading into dest would destroy the index before gen_extractByte needs it, so the index
		// is copied to t1 first.
		savIndex = t1;
		this.cs.gen_mov(savIndex, indexReg);
	    }

	    //check for a known index
	    if (knownIndex) {
		RegisterOffset dataAddr = new RegisterOffset(constIndex, pointer, 2);
		//do unaligned load from the original address
		this.cs.gen_movUnaligned(d, dataAddr);
	    } else {
		//compute the location to load
		RegisterOffset dataAddr = new RegisterOffset(0, v0, 2);
		this.cs.gen_addLong(v0, pointer, indexReg);
		this.cs.gen_movUnaligned(d, dataAddr);
	    }

	    //find out which of the 8 bytes are needed

	    int maskedIndex = constIndex & 0x7;

	    if (knownIndex) {
		// Byte index 13 gives maskedIndex 5, the sixth byte of the loaded quadword.
		this.cs.gen_extractByte(d, maskedIndex, d);
	    } else {
		this.cs.gen_extractByte(d, savIndex, d);  //extract savIndex to d
	    }

	    //take care of sign extension
	    if (elementType == JavaType.BYTE) {
		// Only byte is sign-extended; boolean stays zero-extended. A loaded 0xC8 becomes -56 as a
		// byte and stays 200 as a boolean.
		this.cs.gen_sll(d, d, 64 - 8);
	    	this.cs.gen_sra(d, d, 64 - 8);
	    }

	    if (dest != d) {
		this.cs.gen_mov((RegisterOffset)dest, v0);	
	    }
	} else {
	    int	size = ((elementType == JavaType.FLOAT) || (elementType == JavaType.INT)) 
	    						? 1 : 2;
	    RegisterOffset	dataAddr;

            if (knownIndex) {
	        // Size 1 (int, float) scales by 4 and size 2 by 8. Index 5 gives offset 20 for an int
	        // and 40 for a long or reference.
	        dataAddr = new RegisterOffset(constIndex<<(size + 1), pointer, size);
	    } else {
		dataAddr = new RegisterOffset(0, v0, size);
		if (size == 1) {
		    // The variable-index form must scale exactly like the constant case above: by 4 for
		    // size 1 and by 8 for size 2.
		    this.cs.operate(16, indexReg, pointer, 34, v0);
		} else {
		    this.cs.operate(16, indexReg, pointer, 50, v0);
		}
	    }

	    //get the stuff that's there.
        
	    if (dest instanceof AlphaFPRegister) {
		this.cs.gen_mov((AlphaFPRegister)dest, dataAddr);
	    } else if (dest instanceof Register) {
		this.cs.gen_mov((Register)dest, dataAddr);
	    } else {
		this.cs.gen_mov(v0, dataAddr);
		this.cs.gen_mov((RegisterOffset)dest, v0);
        }
    }
    }

    /**
     * Store a quantity into an array.
     */

    public void arrayStore(Location array, JavaType elementType, Location index, Location value)
        throws CodeGenerationException {

	boolean  knownIndex = index instanceof Immediate;
	int      constIndex = 0;
	Register indexReg = t0;

	Register pointer = this.locationInRegister(array, v0);

	if (knownIndex) {
	    constIndex = ((Immediate)index).getValue();
	    if (!CodeStream.fitsImm16(constIndex)) {
		this.cs.gen_mov(indexReg, constIndex);
		knownIndex = false;
	    }
    	} else {

	    if (index instanceof Register) {
	        indexReg = (Register)index;
	    } else {
		this.cs.gen_mov(indexReg, (RegisterOffset)index);
	    }
        }

	if ((elementType == JavaType.SHORT) || (elementType == JavaType.CHAR)) {

	    Register datum = this.locationInRegister(value, t1);

            constIndex *= 2;

 	    int maskedIndex = constIndex & 0x7;

	    RegisterOffset dataAddr;

	    // With a constant index, maskedIndex is taken from the index alone. This assumes the
	    // element data starts on an 8-byte boundary. For example, short index 5 is byte offset 10,
	    // so the halfword sits at position 2 of its quadword.
	    if (knownIndex) {
	        dataAddr = new RegisterOffset(constIndex, pointer, 2);
		this.cs.gen_movUnaligned(t2, dataAddr);
		this.cs.gen_maskWord(t2, maskedIndex, t2);
	    } else {
	        dataAddr = new RegisterOffset(0, v0, 2);
		this.cs.gen_sll(t3, indexReg, 1);
		this.cs.gen_addLong(v0, pointer, t3);
		this.cs.gen_movUnaligned(t2, dataAddr);
	        this.cs.gen_maskWord(t2, t3, t2);
	    }

	    // Storing zero needs no insert, because masking has already cleared the element's bytes in
	    // t2.
	    if (datum == zero) {
		this.cs.gen_movUnaligned(dataAddr, t2);
	    } else {
		if (knownIndex) {
		    // t0 can be reused for the shifted datum here. In the variable-index path the index
		    // has already been consumed into t3 and v0.
		    this.cs.gen_insertWord(t0, maskedIndex, datum);
		} else {
		    this.cs.gen_insertWord(t0, t3, datum);
		}
		// This uses the same operate code as orInt. It merges the positioned datum into the masked
		// quadword before the whole quadword is written back.
		this.cs.operate(17, t0, t2, 32, t0);
		this.cs.gen_movUnaligned(dataAddr, t0);
	    }
	// bytes and booleans
	} else if ((elementType == JavaType.BYTE) || (elementType == JavaType.BOOLEAN)) {

	    Register datum = this.locationInRegister(value, t1);

	    int     maskedIndex = constIndex & 0x7;
    	     
    	    //find the dest
	    RegisterOffset dataAddr;

	    if (knownIndex) {
		dataAddr = new RegisterOffset(constIndex, pointer, 2);
	    } else {
		dataAddr = new RegisterOffset(0, v0, 2);
    	        this.cs.gen_addLong(v0, pointer, indexReg);
	    }
    	  
    	  //load the initial part of the word
    	  this.cs.gen_movUnaligned(t2, dataAddr);
    	  
    	  //mask off the current byte to insert
	  if (knownIndex) {
    	      this.cs.gen_maskByte(t2, maskedIndex, t2);
	  } else {
    	      // For a variable index, the byte position is taken from the low 3 bits of the
    	      // element's address in v0, not from the index. No alignment assumption is needed on
    	      // this path.
    	      this.cs.gen_maskByte(t2, v0, t2);
	  }
    	  
    	  //if we're putting the zero constant then we just need to store the masked word
    	  if (datum == zero) {
    	  	this.cs.gen_movUnaligned(dataAddr, t2);
	    //not zero, so insert the partial integer
    	  } else {
    	  	
    	  	//store into the appropriate place
    	  	if (knownIndex && (maskedIndex == 0)) {
    	  		
    	  		//clear all the high-order bytes of the value
    	  		this.cs.operate(18, datum, 0xfe, 48, t0);
    	  		
    	  		// This merges the zero-extended low byte into the masked quadword. The same
    	  		// operate code as orInt is used.
    	  		this.cs.operate(17, t0, t2, 32, t0);
    	  		
    	  	} else {
    	  	    if (knownIndex) {
		    	this.cs.gen_insertByte(t0, maskedIndex, datum);
	    	    } else {
		    	this.cs.gen_insertByte(t0, v0, datum);
	    	    }
    	    
    	       	    this.cs.operate(17, t0, t2, 32, t0);
    	       	}
    	  	
    	  	this.cs.gen_movUnaligned(dataAddr, t0);
    	  }
	} else  {

	    int	size = ((elementType == JavaType.FLOAT) || (elementType == JavaType.INT)) 
							? 1 : 2;
	    RegisterOffset	dataAddr;

            if (knownIndex) {
	        dataAddr = new RegisterOffset(constIndex<<(size + 1), pointer, size);
	    } else {
		dataAddr = new RegisterOffset(0, v0, size);
		if (size == 1) {
		    this.cs.operate(16, indexReg, pointer, 34, v0);
		} else {
		    this.cs.operate(16, indexReg, pointer, 50, v0);
		}
	    }

	    if (value instanceof AlphaFPRegister) {
		this.cs.gen_mov(dataAddr, (AlphaFPRegister)value);
            } else if (value instanceof Register) {
		this.cs.gen_mov(dataAddr, (Register)value);
            } else {
		movLocation(t0, value);
		this.cs.gen_mov(dataAddr, t0);
	    }
        }
    }
     
    private CodeLabel	exceptionTarget(Label exceptionLabel) {

	// A null failLabel sends failures to the stream's shared exitThrown label.
	if (exceptionLabel == null) {
	    return cs.exitThrown;
	} else {
	    return (CodeLabel)exceptionLabel;
	}
     }

    /**
     * Create a new Object.
     */

    public void newObject(Location dest, Metaclass metaclass, ConstantPoolReference cpReference,
    		Label succLabel, Label failLabel, boolean success) throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	this.resolveConstantPoolEntry(metaclass, cpReference);

	//we can ignore the result of this whole instruction if dest is a discard
	if (!(dest instanceof UnusedLocation)) {
	    // Routine 185 takes the class in a0, 0 in a1 and the EE in a2. The class is still resolved
	    // when the result is discarded.
	    this.cs.gen_mov(a0, ACC);
	    this.cs.gen_mov(a2, this.frame.cstackEE);
	    this.cs.gen_mov(a1, 0);
	    this.cs.gen_call(185);
	    // The new object comes back in ACC, and zero means allocation failed.
	    this.cs.gen_branch(57, ACC, this.exceptionTarget(failLabel));	
	    if (dest instanceof Register) {
	        this.cs.gen_mov((Register)dest, ACC);
	    } else {
		this.cs.gen_mov((RegisterOffset)dest, ACC);
	    }
	}

	// When success is false, execution must not fall through, so control branches to succLabel.
	if (!success) {
	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Create a new array.
     */

    public void newArray(Location dest, ArrayType type, ConstantPoolReference cpReference, 
    	Location count, Label succLabel, Label failLabel, boolean success) throws CodeGenerationException {
	Metaclass		definer = null;
	int 			poolIndex = 0;
	Type			elementType = type.getElementType();
	int			atype;
        int			itemSize;
	int			itemShift = 0;
	boolean			knownCount = count instanceof Immediate;
	int			knownCountVal = 0;

	//if there's no cpE then we're making a primitive array
	if (cpReference != null) {

	    definer = cpReference.getOwner();
	    poolIndex = cpReference.getIndex();
	    
	}

	if (elementType instanceof PrimitiveType) {
	    PrimitiveType ptype = (PrimitiveType)elementType;
		    
	    atype = ptype.getArrayTypeTag();
	    itemSize = ptype.getValueSize(
			this.frame.getTargetMachine());
	} else {
	    atype = 2;
    	    itemSize = 8;
        }

	// itemShift is log2 of the element size: 1→0, 2→1, 4→2, 8→3. Any other size leaves it at 0.
	switch(itemSize) {
	    case 1:	itemShift = 0; break;
	    case 2:	itemShift = 1; break;
	    case 4:	itemShift = 2; break;
	    case 8:	itemShift = 3; break;
        }

	this.movLocation(a1, count);
	this.cs.gen_mov(a0, atype);
	this.cs.gen_call(788);

	// Routine 788 takes the array type tag in a0 and the count in a1. A zero v0 means allocation
	// failed and control goes to the exception target.
	this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	
	
	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, v0);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, v0);
        }
	
	//store the element class when the reference names one
	if (poolIndex != 0) {

	    //resolves the Class
	    this.resolveConstantPoolEntry(this.maybeMetaobject(type), cpReference);

	    //use two registers to put the address of the new array
	    this.cs.gen_mov(t0, ACC);
	    // The class resolved into ACC is kept in t0, and the new array is reloaded from dest.
	    // Resolution runs after the allocation result has already been stored, so v0 and ACC may
	    // have changed.
	    this.movLocation(ACC, dest);
	    
	    //add up dope vector
	    if (knownCount) {
		knownCountVal = ((Immediate)count).getValue();
	        // The end-of-data offset is count << itemShift. Four 8-byte elements give 32.
	        this.cs.gen_mov(a1, knownCountVal<<itemShift);
	    } else {
		if (count instanceof Register) {
		    this.cs.gen_sll(a1, (Register)count, itemShift);
		} else {
		    this.movLocation(a1, count);
		    this.cs.gen_sll(a1, a1, itemShift);
		}
	    }
    	  
	    this.cs.gen_mov(a0, ACC.unhandRef);
	    this.cs.gen_addLong(t1, a0, a1);
	    
	    //put the address of the Class after the last element
	    this.cs.gen_mov(new RegisterOffset(0, t1, 2), t0);
	}

	if (!success) {
	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Create a new multi-dimensional array.
     */

    public void multiNewArray(Location dest, ArrayType type, ConstantPoolReference cpReference, 
    	Location sizes[], Label succLabel, Label failLabel, boolean success) throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	this.resolveConstantPoolEntry(this.maybeMetaobject(type), cpReference);

	// The resolved class is copied to a1 before the loop because the loop uses ACC as scratch for
	// each dimension.
	this.cs.gen_mov(a1, ACC);

	//fill the table with the counts
	for (int i = 0; i < sizes.length; i++) {

	    Location current = sizes[i];

	    if (current instanceof Immediate) {
		this.cs.gen_mov(ACC,((Immediate)current).getValue());
		this.cs.gen_mov(this.cs.multiTable[i], ACC);
	    } else if  (current instanceof Register) {
		this.cs.gen_mov(this.cs.multiTable[i], (Register)current);
	    } else {
		this.cs.gen_mov(ACC, (RegisterOffset)current);
		this.cs.gen_mov(this.cs.multiTable[i], ACC);
	    }
	}
    	
	//pass multiTable by reference
	this.cs.gen_lea(a2, this.cs.multiTable[0]);
	// Routine 786 receives the dimension count in a0, the class in a1 and the address of
	// multiTable in a2. The result comes back in ACC, and zero goes to the exception target.
	this.cs.gen_mov(a0,sizes.length);

	//a1 and a2 already filled in
	this.cs.gen_call(786);
	this.cs.gen_branch(57, ACC, this.exceptionTarget(failLabel));

    	
	if (dest instanceof Register) {
	    this.cs.gen_mov((Register)dest, ACC);
	} else {
	    this.cs.gen_mov((RegisterOffset)dest, ACC);
        }

	if (!success) {
   	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Invoke a virtual method.
     */

    public void invokeVirtual(Location returnValue, Location object, Method method, 
    	ConstantPoolReference cpReference, Location parameters[], Label succLabel, 
    	Label failLabel, boolean success) throws CodeGenerationException {
	
	// The method block is read at 8 + methodOffset * 8 in the receiver's method table. Index 3
	// reads offset 32.
	int		methodOffset = method.getMethodTableIndex();

	boolean 	isObject = method.getDefiningClass().toString().equals("java.lang.Object");
	
	//note that the object is in a0
	this.movLocation(a0, object);	

	boolean		isFunc = false;
	JavaType	returnType = null;
	JavaType[]	paramTypes = null;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = returnType != JavaType.VOID;

        } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeVirtual: couldn't get method info");
    	}

	this.cs.pushJavaStackElements(jVarsBase, t0, a0, parameters, paramTypes, this.stackOffset);

    	this.cs.gen_mov(a3, this.frame.cstackEE);
    	// The count in a2 includes the receiver, so a method with two parameters passes 3.
    	this.cs.gen_mov(a2, parameters.length + 1);
    	
    	//load the method table of the object
    	this.cs.gen_mov(ACC, new RegisterOffset(8, a0, 2));
    	
    	// Methods defined on java.lang.Object may be invoked on objects whose method-table word
    	// carries low flag bits. Such objects use the Object method table instead.
    	if (isObject) {

	    //use the Object method table when any of the low flag bits are set
	    this.cs.gen_movObjectMethodTable((t1));

	    this.cs.operate(17, ACC, 0x1f, 0, t0);
    	    this.cs.operate(17,t0, t1, 38,ACC);
    	}
    	    
	//load the method block from the method table
	this.cs.gen_mov(a1, new RegisterOffset(8 + methodOffset*8,ACC, 2));
    	    
    	//call methodCall with the JVM args
	this.cs.gen_reportCycleCounter();
	this.cs.gen_stopCycleCounter(this.cs.methodTimeLocation);
	// The code address is taken from offset 128 of the method block in a1 and called through pv.
	this.cs.gen_mov(AlphaConstants.pv, new RegisterOffset(128, a1, 2));
	this.cs.gen_call(AlphaConstants.pv);
	
	//restart the counter
	this.cs.gen_startCycleCounter(0,null,this.cs.methodTimeLocation);
    	    
	this.cs.gen_startCycleCounter(4);
	// A zero v0 after the call means an exception is pending. Integer results are read from t0 and
	// FP results from fp0.
	this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	
    	if (isFunc && !(returnValue instanceof UnusedLocation)){
    	    if ((returnType==JavaType.DOUBLE) || (returnType==JavaType.FLOAT)) {
    		  if (returnValue instanceof AlphaFPRegister) { 
    		    this.cs.gen_mov((AlphaFPRegister)returnValue, AlphaConstants.fp0);
    		    
    		  } else {			
    		    this.cs.gen_mov((RegisterOffset)returnValue, AlphaConstants.fp0);
    		  }
    	    } else {
    		if (returnValue instanceof Register) {
		    this.cs.gen_mov((Register)returnValue, t0);
		} else {
                    this.cs.gen_mov((RegisterOffset)returnValue, t0);
		}
    	    }
    	}		
    	if (!success) {
    	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Invoke an interface method.
     */

    public void invokeInterface(Location returnValue, Location object, Method method, 
    	ConstantPoolReference cpReference, Location parameters[], Label succLabel, 
    	Label failLabel, boolean success)
        throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	int		methodOffset = method.getMethodTableIndex();
	String className = definer.getName();

	this.movLocation(a0, object);
    
	boolean		isFunc = false;
	JavaType	returnType = null;
	JavaType[]	paramTypes = null;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = returnType != JavaType.VOID;
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeInterface: couldn't get method info");
    	}
    	
	this.cs.pushJavaStackElements(jVarsBase, t0, a0, parameters, paramTypes, this.stackOffset);

	//look up the method block at run time
	this.cs.gen_mov(a3, this.frame.cstackEE);
	this.cs.gen_loadSlotAddr(a2);
	this.cs.gen_mov(a1, className, poolIndex ,0 ,Integer.MIN_VALUE);
	// Routine 781 looks up the interface method block at run time. It takes the pool entry in a1,
	// a slot address in a2 and the EE in a3.
	this.cs.gen_call(781);

	// a3 is reloaded and the receiver is reloaded below because the lookup call may have
	// overwritten them.
	this.cs.gen_mov(a3, this.frame.cstackEE);
    	this.cs.gen_mov(a2, parameters.length + 1);

	//v0 has the method block

        this.cs.gen_mov(a1, v0);

	//restore obj pointer in case it was clobbered
	this.movLocation(a0, object);

	this.cs.gen_reportCycleCounter();
	this.cs.gen_stopCycleCounter(this.cs.methodTimeLocation);
	this.cs.gen_mov(AlphaConstants.pv, new RegisterOffset(128, a1, 2));
	this.cs.gen_call(AlphaConstants.pv);
	this.cs.gen_startCycleCounter(0,null,this.cs.methodTimeLocation);
	this.cs.gen_startCycleCounter(4);

	this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	
	if (isFunc && !(returnValue instanceof UnusedLocation)) {
    	    if ((returnType==JavaType.DOUBLE) || (returnType==JavaType.FLOAT)) {
		  if (returnValue instanceof AlphaFPRegister) { 
		    this.cs.gen_mov((AlphaFPRegister)returnValue, fp0);
   	    		} else {			
		    this.cs.gen_mov((RegisterOffset)returnValue, fp0);
		}
            } else {
		if (returnValue instanceof Register) {
		    this.cs.gen_mov((Register)returnValue, t0);
		} else {
        	    this.cs.gen_mov((RegisterOffset)returnValue, t0);
		}
	    }
	}		

	if (!success) {
	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Invoke a method directly, without virtual dispatch.
     */

    public void invokeDirect(Location returnValue, Location object, Method method, 
    	ConstantPoolReference cpReference, Location parameters[], Label succLabel,
    	Label failLabel, boolean success)
        throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();

	//resolve the constant pool entry to get the method block
	this.resolveConstantPoolEntry(method, cpReference);

	// ACC holds the resolved method block. It is moved to a1 before a0 is loaded because
	// resolution can itself write a0 and a1.
	this.cs.gen_mov(a1, ACC);

	this.movLocation(a0, object);	

	boolean		isFunc = false;
	JavaType	returnType = null;
	JavaType[]	paramTypes = null;

	try {
	    returnType = method.getReturnType();
    	    paramTypes = method.getParameterTypes();
	    isFunc = returnType != JavaType.VOID;
        } catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("invokeDirect: couldn't get method info");
        }
	
	this.cs.pushJavaStackElements(jVarsBase, t0, a0, parameters, paramTypes, this.stackOffset);

	this.cs.gen_mov(a3, this.frame.cstackEE);
	this.cs.gen_mov(a2, parameters.length + 1);

    	//call methodCall  with the JVM args
	this.cs.gen_reportCycleCounter();
	this.cs.gen_stopCycleCounter(this.cs.methodTimeLocation);
	this.cs.gen_mov(AlphaConstants.pv, new RegisterOffset(128, a1, 2));
	this.cs.gen_call(AlphaConstants.pv);
	this.cs.gen_startCycleCounter(0,null,this.cs.methodTimeLocation);
	this.cs.gen_startCycleCounter(4);

	this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	

	if (isFunc && !(returnValue instanceof UnusedLocation)) {    	
    	    if ((returnType==JavaType.DOUBLE) || (returnType==JavaType.FLOAT)) {
		  if (returnValue instanceof AlphaFPRegister) { 
		    this.cs.gen_mov((AlphaFPRegister)returnValue, fp0);
   	    	    } else {			
		    this.cs.gen_mov((RegisterOffset)returnValue, fp0);
		}
	    } else {
		if (returnValue instanceof Register) {
                    this.cs.gen_mov((Register)returnValue, t0);
		} else {
                    this.cs.gen_mov((RegisterOffset)returnValue, t0);
		}
            }
	}		

	if (!success) {
	    this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
        }
    }

    /**
     * Invoke a static method.
     */

    public void invokeStatic(Location returnValue, Method method, 
    	ConstantPoolReference cpReference, Location parameters[], Label succLabel, 
    	Label failLabel, boolean success) throws CodeGenerationException {

	Metaclass definer = cpReference.getOwner();
	int poolIndex = cpReference.getIndex();
	String className = definer.getName();
    	
	//resolve the constant pool entry to get the method block
	this.resolveConstantPoolEntry(method, cpReference);

	this.cs.gen_mov(a1, ACC);

	boolean		isFunc = false;
	JavaType	returnType = null;
	JavaType[]	paramTypes = null;

	try {
            returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = returnType != JavaType.VOID;
	} catch (MetaclassLoaderException e) {
    		throw new CodeGenerationException("invokeStatic: couldn't get method info");
	}
    	
	// A static call has no receiver, so null is passed where the other invokes pass a0.
	this.cs.pushJavaStackElements(jVarsBase, t0, null, parameters, paramTypes, this.stackOffset);

	// Unlike the instance invokes, the count here has no receiver slot.
	this.cs.gen_mov(a2, parameters.length);
	this.cs.gen_mov(a3, this.frame.cstackEE);
    	    
	//load a0 from the first word of the method block
	this.cs.gen_mov(a0, new RegisterOffset(0, a1, 2));

	this.cs.gen_reportCycleCounter();
	this.cs.gen_stopCycleCounter(this.cs.methodTimeLocation);
	this.cs.gen_mov(AlphaConstants.pv, new RegisterOffset(128, a1, 2));
	this.cs.gen_call(AlphaConstants.pv);
	this.cs.gen_startCycleCounter(0,null,this.cs.methodTimeLocation);
	this.cs.gen_startCycleCounter(4);

	this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	

	if (isFunc && !(returnValue instanceof UnusedLocation)) {
    	    if ((returnType==JavaType.DOUBLE) || (returnType==JavaType.FLOAT)) {
			if (returnValue instanceof AlphaFPRegister) {
			this.cs.gen_mov((AlphaFPRegister)returnValue, fp0);
    	    		
			} else {			
				this.cs.gen_mov((RegisterOffset)returnValue, fp0);
			}
	    } else {

			if (returnValue instanceof Register) {
				this.cs.gen_mov((Register)returnValue, t0);
			} else {
				this.cs.gen_mov((RegisterOffset)returnValue, t0);
			}
		}
	}		

	if (!success) {
		this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
    	}
    }

    /**
     * Initialize the given class.
     * 
     * @param clazz The class to initialize.
     * @param cpReference The constant pool reference for the class.
     * @param succLabel The label to go to on success.
     * @param failLabel The label to go to on failure, or null.
     * @param success True if execution falls through on success.
     */

    public void initializeClass(Metaclass clazz, ConstantPoolReference cpReference, Label succLabel, 
	Label failLabel, boolean success) {

      // A zero v0 after resolving the class entry goes to the exception target.
      this.resolveConstantPoolEntry(clazz, cpReference);
      
      // branch to the exception target if v0 is zero
      this.cs.gen_branch(57, v0, this.exceptionTarget(failLabel));	

      // Go to succLabel if we're supposed to
      if (!success) {
        this.cs.gen_branch(48, zero, (CodeLabel)succLabel);
      }
    
    }
    /**
     * Enter a monitor.
     */

    public void enterMonitor(Location object) throws CodeGenerationException {
	// Routines 175 and 176 take the object in a0.
	this.movLocation(a0, object);
	this.cs.gen_call(175);
    }

    /**
     * Exit a monitor.
     */

    public void exitMonitor(Location object) throws CodeGenerationException {
        this.movLocation(a0, object);
	this.cs.gen_call(176);
    }

    /**
     * Throw an exception on which to catch.
     */

    public void throwAndExit(Location exception) throws CodeGenerationException {
	this.movLocation(a1, exception); //second C++ arg
	this.cs.gen_throw();
    }

    /**
     * Get the exception being thrown.
     */

    public void getPendingException(Location dest) {
		//update the frame object
    	this.cs.gen_mov(ACC, this.frame.frameLocal);

    	// Before reading the exception, the Java stack top (jVarsBase + stackOffset) is recorded
    	// at offset 16 of the frame object.
    	this.cs.gen_lea(t0, new RegisterOffset(this.stackOffset,jVarsBase, 2));

    	this.cs.gen_mov(new RegisterOffset(16, ACC, 1), t0);
	
		//clear a field of the EE
    	this.cs.gen_mov(ACC, this.frame.cstackEE);
    	// The EE word at offset 24 is cleared on every call, even when dest is an UnusedLocation.
    	this.cs.gen_mov(new RegisterOffset(24, ACC, 1), zero);
		
		//Get the pendingException from the EE
    	RegisterOffset pendingException = new RegisterOffset(32, ACC, 2);
    	
    	
    	// The pending exception is read from offset 32 of the EE. Any other kind of dest is
    	// rejected.
    	if (dest instanceof RegisterOffset) {
    	    this.cs.gen_mov(ACC, pendingException);
	    this.cs.gen_mov((RegisterOffset)dest, ACC);
    	} else if (dest instanceof Register) {
	   this.cs.gen_mov((Register)dest, pendingException);
    	} else if (!(dest instanceof UnusedLocation)){
    	   throw new CodeGenerationException("getPendingException: unknown dest for exception: "+dest);
    	}
    }
    
    /**
     * Load a known exception for later throwing.
     */
    
    public void loadKnownException(Location dest,Metaclass exception)
	    throws CodeGenerationException{
	
	int excCode;
	String excName = exception.toString();
	
	// These codes select the exception that routine 779 builds. The order must match what that
	// routine expects, and any other class is rejected at compile time.
	if (excName.equals("java.lang.ArithmeticException")) excCode = 0;
	else if (excName.equals("java.lang.ArrayIndexOutOfBoundsException")) excCode = 1;
	else if (excName.equals("java.lang.ClassCastException"))  excCode = 2;
	else if (excName.equals("java.lang.NegativeArraySizeException"))  excCode = 3; 
	else if (excName.equals("java.lang.NullPointerException"))  excCode = 4; 
	else if (excName.equals("java.lang.ArrayStoreException"))  excCode = 5; 
	else {
	    throw new CodeGenerationException("loadKnownException: "+exception+
	    									" isn't known by the compiler");
	}
	
	// With a shrink-wrapped Java frame, routine 169 sets up a frame before the exception is built.
	// The EE's current frame is then saved into frameLocal.
	if (this.cs.shrinkWrapJavaFrame) {
	    this.cs.gen_mov(AlphaConstants.a0, this.frame.cstackObject);
	    this.cs.gen_mov(AlphaConstants.a1, this.frame.cstackMethod);
	    this.cs.gen_mov(AlphaConstants.a2, this.frame.getArgCount());
	    this.cs.gen_mov(AlphaConstants.a3, this.frame.cstackEE);
	    
	    this.cs.gen_call(169);
	
	    // Grab the current frame from the EE
    	    this.cs.gen_mov(t0, this.frame.cstackEE);
	    this.cs.gen_mov(t1, new RegisterOffset(8, t0, 2));
	    this.cs.gen_mov(this.cs.frame.frameLocal, t1);
	}
	
	this.cs.gen_mov(a1, excCode);
	this.cs.gen_mov(a0, this.frame.cstackEE);
	this.cs.gen_call(779);
	
	//popFrame-like code
	if (this.cs.shrinkWrapJavaFrame) {
	    // This restores the EE's frame pointer from offset 32 of the saved frame, undoing the
	    // setup done before the call.
	    this.cs.gen_mov(t3, this.frame.cstackEE);
	    this.cs.gen_mov(t1, this.cs.frame.frameLocal);
	    this.cs.gen_mov(t1, new RegisterOffset(32, t1, 2));
	    this.cs.gen_mov(new RegisterOffset(8, t3, 2), t1);
	}
	
	// Routine 779 leaves the exception in ACC.
	if (dest instanceof RegisterOffset)
	    this.cs.gen_mov((RegisterOffset)dest, ACC);
	else
	    this.cs.gen_mov((Register)dest, ACC);
    }


    /**
     * Do a table switch.
     */

    public void tableSwitch(Location selector, int lowerBound, Label[] targets, Label dflt)
        throws CodeGenerationException {

	Register       switchval = t0;
	int		activeLength = targets.length;

        this.movLocation(switchval, selector);

	this.cs.gen_mov(t1, activeLength);

	//lower the index down to zero for later comparison
	if (lowerBound != 0) {
        	// After lowering, with lowerBound 10 and 3 targets, selector 12 becomes entry 2.
        	// Selector 9 becomes -1, which the unsigned compare treats as out of range, so it
        	// takes entry 3, the default.
        	this.cs.gen_sub(switchval, switchval, lowerBound);
	}

	this.cs.gen_mov(t2, targets, (CodeLabel)dflt);

    	//unsigned compare also catches selectors below the lower bound
    	this.cs.gen_cmp(29, v0, switchval, t1);

    	//out-of-range selectors use the entry at index activeLength
    	this.cs.operate(17,v0, t1, 36,switchval);

	// Entries are 8 bytes apart, using the same operate code that arrayLoad uses for 8-byte
	// elements.
	this.cs.operate(16, switchval, t2, 50, t2);

	this.cs.gen_mov(v0, new RegisterOffset(0, t2, 2));
	this.cs.gen_jump(v0);
    }

    /**
     * Do a lookup switch, implemented as a chain of compare-and-branch pairs.
     */

    public void lookupSwitch(Location selector, int targetValues[], Label targetLabels[], 
    	Label defaultLabels) throws CodeGenerationException {

	Register select = v0;
	if (selector instanceof Register) {
	    select = (Register)selector;
	} else {
	    this.movLocation(select, selector);
	}

	// Each case costs one compare and one branch, tested in array order. The first matching value
	// wins.
	for (int i = 0; i < targetValues.length; i++) {
	    this.cs.gen_cmp(45, t0, select, targetValues[i]);
	    this.cs.gen_branch(61, t0, (CodeLabel)targetLabels[i]);
        }

        this.cs.gen_branch(48, v0, (CodeLabel)defaultLabels);
    }

    /**
     * Check whether the counting of cycles is turned on for the code stream.
     */

    public final boolean isCountingCycles() {
	return this.cs.isCountingCycles();
    }

    /**
     * This starts the cycle counter for operationIndex in the generated code.
     */
    public final void startCycleCounter(int operationIndex)
	throws CodeGenerationException {
    	
	this.cs.gen_startCycleCounter(operationIndex);
    }

    public final void reportCycleCounter()
	throws CodeGenerationException {
    	
	this.cs.gen_reportCycleCounter();
    }

}
