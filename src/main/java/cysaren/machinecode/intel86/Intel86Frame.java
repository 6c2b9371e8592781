/*
 * Lays out a method's x86 frame: four C-stack slots above EBP from offset 8, locals growing
 * downward from EBP, and register locals given out in a fixed order. The constructor reserves
 * those slots and the optional monitor slot, then clears the shared registers' allocated flags.
 * The allocation proxies then call the allocate methods, and getFrameSize and getArgCount report
 * what those calls consumed.
 */
package cysaren.machinecode.intel86;

import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.RegisterOffset;

public final class Intel86Frame extends Frame implements x86Constants {
  //-- Synchronization monitor
  public RegisterOffset frameLocal;

  public boolean isSynchronized;

  private int registerCounter;
  private int fpRegisterCounter;
  private int  totalFPRegs;
  
  private MethodProperties properties;

    //-- C stack entries
  public RegisterOffset cstackEE;
  public RegisterOffset cstackMethod;
  public RegisterOffset cstackObject;
  public boolean isAccessor;

  private boolean useExtended;

  // The offset from EBP for the first argument - note the return
  // address is implicitly included in this offset
  private static final int STARTARGOFFSET = 8;

  public Intel86Frame(Intel86Machine machine, MethodProperties properties, boolean useExtended) {
    super(machine);

    isSynchronized = properties.isSynchronized;
    registerCounter = 0;
    this.properties = properties;
    this.useExtended = useExtended;

    //-- Always create C stack entries.
    //-- Store the error code
    cstackObject = allocateArgEntry(1);
    
    //-- Store ptr to method block
    cstackMethod = allocateArgEntry(1);

    //-- Pad for simpler backtrace criteria
    allocateArgEntry(1);

    //-- Store the EE for direct objects
    cstackEE = allocateArgEntry(1);

    //-- Count the number of FPU register variables needed.
    totalFPRegs = 0; 

    // True for an instance method whose only local slot is the receiver.
    isAccessor = !properties.isStatic && (properties.maxLocals == 1);
    
    // frameLocal is null for leaf methods, so code that uses it must check first.
    if (!properties.isLeafNode) {
      this.frameLocal = allocateStackEntry(1);
    } else {
      this.frameLocal = null;
    }
    
    // The following may have allocations left over from the register allocator
    EAX.setAllocated(false);
    // The registers are static objects shared by every frame, so these flags carry over from the
    // method compiled before; ESP and EBP are not reset.
    EBX.setAllocated(false);
    ECX.setAllocated(false);
    EDX.setAllocated(false);
    ESI.setAllocated(false);
    EDI.setAllocated(false);
    
    FP0.setAllocated(false);
    FP1.setAllocated(false);
    FP2.setAllocated(false);
    FP3.setAllocated(false);
    FP4.setAllocated(false);
    FP5.setAllocated(false);
  }

  /**
   * These initializers run before the constructor body, so argp is already 8 when the constructor
   * reserves its four argument slots.
   */
  private int stackOffset = 0;
  private int argp = STARTARGOFFSET;

  public int getFPURegCount() {return totalFPRegs;}
  
  /**
   * Counts argument words past the four C-stack slots: with one int parameter argp ends at 28, so
   * (28-8)>>2 is 5, minus 4 gives 1; a long counts as two.
   */
  public int getArgCount() { return ((argp - STARTARGOFFSET) >> 2) - 4; }
  public int getFrameSize() { return -stackOffset; }
  
  public final MethodProperties getMethodProperties() { return properties; }
  
  /**
   * Moves stackOffset down by the target's int size for size 1 and by its long size for any other
   * size, and returns an EBP-relative slot at the new offset.
   */
  public RegisterOffset allocateStackEntry(int size) {
    stackOffset -= size == 1 ? target.intSize() : target.longSize();
    return new RegisterOffset(stackOffset, EBP, size);
  }

  /**
   * Returns a slot at the current argp, then advances argp by four bytes per word, so arguments
   * grow upward from EBP.
   */
  private RegisterOffset allocateArgEntry(int size) {
    RegisterOffset result = new RegisterOffset(argp, EBP, size);
    argp += size * 4;
    return result;
  }

  public Location allocateIntLocal() { 
    Location loc;
    // The first four int or reference locals get ECX, EDX, EBX and EDI in that order; the fifth
    // onward spill to the stack. EAX and ESI are never handed out here.
    switch (registerCounter)  {
    case 0:
      loc = ECX; 
      ECX.setAllocated(true);
      break;
    case 1:
      loc = EDX; 
      EDX.setAllocated(true);
      break;
    case 2:
      loc = EBX;  
      EBX.setAllocated(true);
      break;
    case 3:
      loc = EDI;  
      EDI.setAllocated(true);
      break;
    default:
      loc = allocateStackEntry(1); 
      break;
    }

    // Incremented even for spilled locals, so every later call also spills.
    registerCounter++;
    return loc;
  }
  public Location allocateIntParameter() { return allocateArgEntry(1); }
  public int availableIntRegisters() { return 0; }

  public Location allocateLongLocal() { 
    return allocateStackEntry(2);
  }
  public Location allocateLongParameter() { return allocateArgEntry(2); }
  
  public int availableLongRegisters() { return 0; }
  
  public Location allocateFloatLocal() { 
    Location result;
    // Float and double locals share fpRegisterCounter, so the first five of either kind get FP0
    // through FP4 and totalFPRegs records how many were used; FP5 is never returned.
    if (useExtended) {  // using extended precision
      switch (fpRegisterCounter)  {
      case 0:
        result = FP0; 
        totalFPRegs = 1;
        break;
      case 1:
        result = FP1; 
        totalFPRegs = 2;
        break;
      case 2:
        result = FP2;  
        totalFPRegs = 3;
        break;
      case 3:
        result = FP3;  
        totalFPRegs = 4;
        break;
      case 4:
        result = FP4;  
        totalFPRegs = 5;
        break;
      default:
        result = allocateStackEntry(1); 
        break;
      }
    } else {
      // Without extended precision every float local lives on the stack, though the counter still
      // advances.
      result = allocateStackEntry(1);
    }
    fpRegisterCounter++;

    return result;
  }
  public Location allocateFloatParameter() { return allocateArgEntry(1); }
  public int availableFloatRegisters() { 
    System.out.println("Asking availableFloatRegisters");
    return 0; 
  }
  
  public Location allocateDoubleLocal() { 
    Location result;
    if (useExtended) {  // using extended precision
      switch (fpRegisterCounter)  {
      case 0:
        result = FP0; 
        totalFPRegs = 1;
        break;
      case 1:
        result = FP1; 
        totalFPRegs = 2;
        break;
      case 2:
        result = FP2;  
        totalFPRegs = 3;
        break;
      case 3:
        result = FP3;  
        totalFPRegs = 4;
        break;
      case 4:
        result = FP4;  
        totalFPRegs = 5;
        break;
      default:
        result = allocateStackEntry(2); 
        break;
      }
    } else {
      result = allocateStackEntry(2);
    }
    fpRegisterCounter++;

    return result;
  }

  public Location allocateDoubleParameter() {return allocateArgEntry(2); }
  public int availableDoubleRegisters() { 
    System.out.println("Asking availableDoubleRegisters");
    return 0; 
  }
  
  /**
   * References draw from the same counter and registers as ints.
   */
  public Location allocateRefLocal() { return allocateIntLocal(); }
  public Location allocateRefParameter() { return allocateArgEntry(1); }
  public int availableRefRegisters() { return 0; }
}
