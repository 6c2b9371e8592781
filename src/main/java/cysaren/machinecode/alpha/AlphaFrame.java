package cysaren.machinecode.alpha;

import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.RegisterOffset;

/**
 * Per-method allocation state. The registers it marks are the shared AlphaConstants instances, so
 * building a new frame clears flags left by an earlier one.
 */
public final class AlphaFrame
extends Frame
implements AlphaConstants {
  
  // Allocation specific data

  /** frameLocal is the location reserved on the stack for the 0'th register
      for this frame. Used for loading the frame pointer
   */
  public RegisterOffset frameLocal;
  public boolean isSynchronized;
  /** Incremented when a new int, long or ref register estate is allocated
  */
  private int intRegisterCounter;
  private int fpRegisterCounter;
  private int parameterCounter;

  /**
   * Contains the method properties (such as isNative) for
   * this stack frame.
   */
  public MethodProperties properties;
  public RegisterOffset cstackEE;
  public RegisterOffset cstackMethod;
  public RegisterOffset cstackObject;
  public boolean isAccessor;

  /**
    * initialized to zero.
    */
  public int stackOffset;

  /** next argument displacement -- Used to allocate parameters off jVars */
  private int argp;
  /** next stack slot to assign a variable */
  private int autoStackOffset;

  /** Second half of a stack slot, reused by the next single-size entry */
  private RegisterOffset extra;

  public AlphaFrame(AlphaMachine machine, MethodProperties properties) {

    super(machine);
    // Clears exactly the registers the allocators below give out: s0 to s5 and fp2 to fp9.
    s0.setAllocated(false);  /* all regs are considered allocated when created so unhand them */
    s1.setAllocated(false);
    s2.setAllocated(false);
    s3.setAllocated(false);
    s4.setAllocated(false);
    s5.setAllocated(false);

    fp2.setAllocated(false);
    fp3.setAllocated(false);
    fp4.setAllocated(false);
    fp5.setAllocated(false);
    fp6.setAllocated(false); 
    fp7.setAllocated(false);
    fp8.setAllocated(false);
    fp9.setAllocated(false);

    stackOffset = 0;
    argp=0;

    intRegisterCounter=0;
    fpRegisterCounter=0;
    parameterCounter=0;

    isSynchronized = properties.isSynchronized;

    // Allocates Java vars for accessing local variables.
    // Always taken up for now.

    frameLocal = this.allocateStackEntry(2); 

    this.properties = properties;
    extra = null;
    // autoStackOffset was 0 for frameLocal, so it sits at sp+0 and these three at 8, 16 and 24.
    // Every frame is therefore 32 bytes before any local.
    cstackEE = allocateStackEntry(2);
    cstackMethod = allocateStackEntry(2);
    cstackObject = allocateStackEntry(2);
    
    // An instance method with maxLocals 1 has only its receiver. allocateRefParameter then returns
    // cstackObject and does not use a jVars slot.
    isAccessor =
      !properties.isStatic &&
      properties.maxLocals == 1; 
  }

  public int getFrameSize() {
    return autoStackOffset;
  }

  public int getArgCount() {
    // Each 8 bytes of argp counts as one slot, so long and double add 2 and a reference adds 1.
    // For (int, long, Object), argp is 32 and the count is 4.
    int result = argp / 8;
    return result;
  }

  public final MethodProperties getMethodProperties() {
    return properties;
  }

  /**
   * Allocates entries on the stack
   */
  public RegisterOffset allocateStackEntry(int size) {
    // Size-1 entries are packed two to an 8-byte slot, and the unused second half waits in extra
    // for the next size-1 call. Any other size takes a whole slot and leaves extra alone. Sizes 1,
    // 2, 1 give offsets 0, 8, 4 and a frame size of 16.
    RegisterOffset result;
    if(size == 1) {
      if (extra != null) {  /* Optimal -- reuses offset. */
        result = extra;
        extra = null;
      } else {              /* Array-like*/
        result = new RegisterOffset(autoStackOffset, sp, 1);
        extra = new RegisterOffset(autoStackOffset + 4, sp, 1);
        autoStackOffset += 8; /* Actual offset is Word Based */
      }
    } else {
      result = new RegisterOffset(autoStackOffset, sp, size);
      autoStackOffset += 8; /* Actual offset is Word Based */
    }
    return result;
  }

  // Allocation control.
  // --------------------------

  // To do: Work out new scheme using
  // the public Location arg parameters.
  // More tightly integrated to scheme.
    
  public Location allocateIntLocal() {
    // The first six int, long and reference locals, counted together by intRegisterCounter, take
    // s0 to s5 in order. From the seventh on, int locals get stack halves.
    Location loc;
    /* Make sure that the recovering of registers in AlphaFrame
       restores intRegisterCounter */
    switch(intRegisterCounter) {
      case 0: 
      {
        loc = s0;
        s0.setAllocated(true);
        break;
      }
      case 1: 
      {
        loc = s1;
        s1.setAllocated(true);
        break;
      }
      case 2: 
      {
        loc = s2;
        s2.setAllocated(true);
        break;
      }
      case 3: 
      {
        loc = s3;
        s3.setAllocated(true);
        break;
      }
      case 4: 
      {
        loc = s4;
        s4.setAllocated(true);    /* This is the Asm Scratch Register */
        break;
      }
      case 5:
      {
        loc = s5;
        s5.setAllocated(true);    /* This is reserved for the AlphaEE base pointer */
        break;
      }
      default: 
      {
        loc = allocateStackEntry(1);
        break;
      }
    }
    intRegisterCounter++;
    /* Could we be double allocating in return? */
    return loc;
  }

  public Location allocateIntParameter(){
    Location loc = new RegisterOffset(argp, jVarsBase, 1);
    argp += 8;
    return loc;
  }

  /**
   * Like every available*Registers method here, returns 0 whatever the counters say.
   */
  public int availableIntRegisters(){
    return 0;
  }

  public Location allocateLongLocal() {
    Location loc;
    /* Make sure that the recovering of registers in AlphaFrame
       restores intRegisterCounter */ 
    switch(intRegisterCounter) {
      case 0: 
      {
        loc = s0;
        s0.setAllocated(true);
        break;
      }
      case 1: 
      {
        loc = s1;
        s1.setAllocated(true);
        break;
      }
      case 2: 
      {
        loc = s2;
        s2.setAllocated(true);
        break;
      }
      case 3: 
      {
        loc = s3;
        s3.setAllocated(true);
        break;
      }
      case 4: 
      {
        loc = s4;
        s4.setAllocated(true);
        break;
      }
      case 5:
      {
        loc = s5;
        s5.setAllocated(true);
        break;
      }
      default:
      {
        // Past six registers, a long gets a whole 8-byte stack slot.
        loc = allocateStackEntry(2);
      }
    }
    intRegisterCounter++;
    return loc;
  }

  public Location allocateLongParameter(){
    Location loc = new RegisterOffset(argp, jVarsBase, 2);
    // Long and double parameters take two 8-byte slots.
    argp += 16;
    return loc;
  }

  public int availableLongRegisters(){
    return 0;
  }

  public Location allocateFloatLocal(){
    Location loc;
    // Float and double locals share fpRegisterCounter and the eight registers fp2 to fp9. From the
    // ninth on they go to the stack.
    switch(fpRegisterCounter) {
      case 0:
      {
        loc = fp2;  /* start from $f0 or $fp2 ? */
        fp2.setAllocated(true);
        break;
      }
      case 1:
      {
        loc = fp3;
        fp3.setAllocated(true);
        break;
      }
      case 2:
      {
        loc = fp4;
        fp4.setAllocated(true);
        break;
      }
      case 3:
      {
        loc = fp5;
        fp5.setAllocated(true);
        break;
      }
      case 4:
      {
        loc = fp6;
        fp6.setAllocated(true);
        break;
      }
      case 5:
      {
        loc = fp7;
        fp7.setAllocated(true);
        break;
      }
      case 6:
      {
        loc = fp8;
        fp8.setAllocated(true);
        break;
      }
      case 7:
      {
        loc = fp9;
        fp9.setAllocated(true);
        break;
      }
      default:
      {
        loc = allocateStackEntry(1);
        break;
      }
    }
    fpRegisterCounter++;
    return loc;
  }

  public Location allocateFloatParameter(){
    Location loc = new RegisterOffset(argp, jVarsBase, 1);
    argp += 8;
    return loc;
  }

  public int availableFloatRegisters(){
    return 0;
  }

  public Location allocateDoubleLocal(){
    Location loc;
    switch(fpRegisterCounter) {
      case 0:
      {
        loc = fp2;  /* start from $f0 or $fp2 ? */
        fp2.setAllocated(true);
        break;
      }
      case 1:
      {
        loc = fp3;
        fp3.setAllocated(true);
        break;
      }
      case 2:
      {
        loc = fp4;
        fp4.setAllocated(true);
        break;
      }
      case 3:
      {
        loc = fp5;
        fp5.setAllocated(true);
        break;
      }
      case 4:
      {
        loc = fp6;
        fp6.setAllocated(true);
        break;
      }
      case 5:
      {
        loc = fp7;
        fp7.setAllocated(true);
        break;
      }
      case 6:
      {
        loc = fp8;
        fp8.setAllocated(true);
        break;
      }
      case 7:
      {
        loc = fp9;
        fp9.setAllocated(true);
        break;
      }
      default:
      {
        loc = allocateStackEntry(2);
        break;
      }
    }
    fpRegisterCounter++;
    return loc;
  }

  public Location allocateDoubleParameter(){
    Location loc = new RegisterOffset(argp, jVarsBase, 2);
    argp += 16;
    return loc;
  }

  public int availableDoubleRegisters(){
    // Prints to standard output on every call.
    System.out.println("Asking availableDoubleRegisters");
    return 0;
  }

  public Location allocateRefLocal()
  {
    // References are allocated exactly like longs and draw on the same counter.
    return allocateLongLocal();
  }

  // Design section 4.2.1 of OTCDG -- pg. 200
  // Only one reference is passed but we allocate two consecutive
  // locations because we really only need the offset value for
  // the object itself, therefore we have to be careful and maintain
  // this as a rule throughout the compiler.
  public Location allocateRefParameter(){
    Location loc;
    if (isAccessor) {
      loc = cstackObject;
    } else {
      loc =
        new RegisterOffset(argp, jVarsBase, 2);
      // Only 8 is added, although the location has size 2, so the next parameter starts at the
      // very next slot.
      argp += 8;
    }
    return loc;
  }

  public int availableRefRegisters(){
    return 0;
  }
}
