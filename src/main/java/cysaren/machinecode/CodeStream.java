package cysaren.machinecode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.java.MethodProperties;
import cysaren.util.Vector;

/**
Stores a machine-dependent sequence of differently-sized objects,
which presumably are instructions intended to be executed by a CPU.
Can add an item to it, and can read from it.

The addressing scheme is byte-oriented, i.e. each index access refers to
a byte position.  I.e. if you append a word, the ``index'' goes up by 4.
<p>
Control-flow labels allow forward references; fixups are recorded
as code is appended.
<p>
When the stream is closed, the collected code constants are emitted
into a constant table after the code: first the long constants
(longs, doubles, address fixups, class and field fixup blocks and
jump tables), then the short ones (ints, floats and strings), then
the zeroed address slots.
**/

public abstract class CodeStream
implements CodeConsts {
  
  /**
   * Written first by write(), ahead of the version and the header fields.
   */
  public static final int MAGIC_NUMBER = 0xBADDECAF;
  /**
   * Written second by write(); readers of the saved stream see this value.
   */
  public static final int VERSION = 3;

  /**
   * One recorded fixup; close() flattens these into fixupTable as (type, address) pairs.
   */
  private class Fixup {    // A fixup type and the address it applies to
    int fixupType;
    int fixupAddr;
    Fixup (int fixupType, int fixupAddr) {
      this.fixupType = fixupType;
      this.fixupAddr = fixupAddr;
    }

  }

  /**
   * getItem returns either:
   * (1) an Integer/Long for one-word constants, or
   * (2) a String for string constants, or
   * (3) a ConstantTableItem for multi-word constants.
   */
  private class CodeConstant {
    private Object data;
    private CodeLabel label;

    CodeConstant (String className, int fixupType) {
      this.data = new ClassFixupBlock (className, fixupType);
      this.label = allocateLabel ("codeConst:ClassFixupBlock", false);
    }
    
    CodeConstant (String className, int fieldNamePoolIndex, int fixupType) {
      this.data = new FieldFixupBlock (className, fieldNamePoolIndex, fixupType);
      this.label = allocateLabel ("codeConst:FieldFixupBlock", false);
    }

    CodeConstant (int val) {
      this.data = new Integer (val);
      this.label = allocateLabel ("codeConst", false);
    }

    CodeConstant (long val) {
      this.data = new Long (val);
      this.label = allocateLabel ("codeConst", false);
    }

    CodeConstant (String val, boolean isCodeAddr) {
      this.data = val;
      this.label = allocateLabel ("codeConst:String", isCodeAddr);
    }

    CodeConstant (int fixupType, String className, int methodNameIndex,
                                                   int addr) {
      this.data = new AddressFixup (fixupType, className, methodNameIndex, addr);
      this.label = allocateLabel ("codeConst:address", false);
    }

    /**
     * A constant to hold the absolute address of a thing.
     */ 
    CodeConstant (int fixupType, int addr) {
      this.data = new AddressFixup (fixupType, addr);
      this.label = allocateLabel ("codeConst:address", false);
    }

    CodeConstant (int fixupType, Label[] dataTableArray, CodeLabel defaultLabel) {
      this.data = new DataTable (fixupType, dataTableArray, defaultLabel);
      this.label = allocateLabel ("codeConst:tableaddress", false);
    }


    Object getItem () {
      return data;
    }

    /**
     * Constants holding equal data of one kind are equal, so one table entry serves them all.
     */
    public int hashCode () {
      return data.hashCode ();
    }

    public boolean equals (Object obj) {
      return obj instanceof CodeConstant
        && data.getClass () == ((CodeConstant) obj).data.getClass ()
        && data.equals (((CodeConstant) obj).data);
    }

    CodeLabel getLabel () {
      return label;
    }
  }

  private abstract class ConstantTableItem {
    protected int fixupType;
    
    public abstract void resolve () throws CodeGenerationException;
    
    /**
     * Emits 4 bytes with 32-bit pointers, otherwise the address sign-extended to 8 bytes.
     */
    protected final void emitAddress (int addr) {
      if (has32bitPointers)
        appendWord (addr);
      else appendLong ((long) addr);
    }
  }
  
  private class AddressFixup extends ConstantTableItem {
    private String className;
    private int methodNameIndex;
    private int addr;

    AddressFixup(int fixupType, String className,
		 int methodNameIndex, int addr) {
      this.className = className;
      this.fixupType = fixupType;
      this.methodNameIndex = methodNameIndex;
      this.addr = addr;
    }

    public int hashCode() {
      int val = 0;
      if (className != null) val = className.hashCode();
      val += (fixupType << 8);
      val += (methodNameIndex << 4);
      val += addr;
      return val;
    }

    public boolean equals(Object obj) {
      AddressFixup af = (AddressFixup) obj;
      boolean equalString = (className == af.className);
      return (equalString && fixupType == af.fixupType && 
	      methodNameIndex == af.methodNameIndex && 
	      addr == af.addr);
    }

    /**
     * Constructor to request fixup of an absolute address.
     */ 
    AddressFixup (int fixupType, int addr) {
      this.className = null;
      this.fixupType = fixupType;
      this.addr = addr;
    }

    /**
     * The fixup is recorded at the current index before the slot is written, so its address is the
     * slot's own start.
     */
    public void resolve ()
    throws CodeGenerationException {
      if (className != null)
        addFixupHere (this.fixupType, className, methodNameIndex);
      else addFixupHere (this.fixupType);
      emitAddress (addr);
    }
  }
  
  /**
   * A constant-table block for a class reference: a fixed-up address slot,
   * a fixed-up pointer to the class name string, and an empty slot.
   */
  private class ClassFixupBlock extends ConstantTableItem {
    String className;

    ClassFixupBlock (String className, int fixupType) {
      this.fixupType = fixupType;
      this.className = className;
    }

    /**
     * Emits three pointer-sized slots with fixups on the first two. The class name string is
     * allocated during close(), which works only because the short constants are emitted after the
     * long ones.
     */
    public void resolve()
    throws CodeGenerationException {
      addFixupHere (fixupType);
      emitAddress (0);
      /* The class name goes into the short constant table */
      CodeLabel chaseLabel =
      allocateStringCodeConstant (className, false);
      addFixupHere (0);
      emitAddress (chaseLabel.genForwardRefToken ());
      emitAddress (0);
    }
  }
  
  private class FieldFixupBlock extends ConstantTableItem {
    String className;
    int poolIndex;

    FieldFixupBlock (String className, int fieldNamePoolIndex,
                     int fixupType) {
      this.className = className;
      this.poolIndex = fieldNamePoolIndex;
      this.fixupType = fixupType;
    }

    public void resolve ()
    throws CodeGenerationException {
      // Only the first slot carries a fixup; the pool index sits in the middle slot.
      addFixupHere (fixupType);
      /* Emit [dontcareaddr] [poolIndex] [dontcareaddr] */
      emitAddress (0);
      emitAddress (poolIndex);
      emitAddress (0);
    }
  }
  
  /**
   * Entries are emitted in table order, with the default label as the extra last entry; every
   * table entry must be a CodeLabel.
   */
  private class DataTable extends ConstantTableItem {
    Label[] table;
    CodeLabel defaultLabel;

    DataTable (int fixupType, Label[] table, CodeLabel defaultLabel) {
      this.fixupType = fixupType;
      this.table = table;
      this.fixupType = fixupType;
      this.defaultLabel = defaultLabel;
    }
    
    int size () {
      return table.length + 1;
    }
    
    CodeLabel elementAt (int i) {
      if (i == table.length) return defaultLabel;
      return (CodeLabel) table[i];
    }
    
    /**
     * Callers must pass fixup type 0, and every target label must already be affixed when close()
     * runs.
     */
    public void resolve ()
    throws CodeGenerationException {
      /* One fixed-up address per table entry, the default target last */
      assert_(fixupType == 0);
      for (int i = 0; i < size (); i++) {
        CodeLabel current = elementAt (i);
        int currentCodeStreamOffset = current.getCurrentOffset ();
        assert__2 (current.isLabelAssigned (),
                  "unresolved multiway branch");
        addFixupHere (fixupType);
        emitAddress (currentCodeStreamOffset);
      }
    }
  }

  byte codeArray[];
  /**
   * The buffer starts at 512 bytes and grows 128 bytes at a time as code is appended.
   */
  public static final int CODEARRAYSIZE = 512;
  public static final int CODEARRAYINCR = 128;
  protected int index;	            /* address ptr for appending */
  /**
   * Set by close() to the 8-byte-aligned start of the constant table.
   */
  protected int constantTableOffset;

  private boolean has32bitPointers;
  private boolean open;
  private int bssSize;

  /**
   * Initialize the stream, with the chosen size for its pointers,
   * and the target processor.
   */
  public CodeStream (boolean has32bitPointers, ProcessorInfo target)
  throws CodeGenerationException {
    this.codeArray = new byte [CODEARRAYSIZE];
    this.index = 0;
    this.bssSize = 0;
    this.open = true;
    this.has32bitPointers = has32bitPointers;
    this.target = target;

  }
  
  private Vector fixups = new Vector ();
  /**
   * Pairs of (fixup type, fixup address), built by close().
   */
  private int fixupTable[];	

  /**
   * Constants to be emitted into the constant table by close().
   */
  private Hashtable longCodeConstants = new Hashtable ();
  private Hashtable shortCodeConstants = new Hashtable ();

  /**
   * Labels of zeroed address slots emitted after the constants.
   */
  private Vector addrSlots = new Vector ();

  /*
   * Labels allocated in this stream that have not been affixed yet.
   */
  private Vector labelList = new Vector ();

  /**
   * Class names referenced by fixups, mapped to their index
   * in methodNameTable.
   */
  private Hashtable methodNameHash = new Hashtable ();

  private String methodNameTable[]; // Populated by close().
  public boolean isSynchronized;
  protected int instrCount;

  private ProcessorInfo target;
  
  public final ProcessorInfo getProcessorInfo() {
    return target;
  }

  public abstract MethodProperties getMethodProperties();

  public abstract int updateForwardRef (CodeLabel theLabel, int refAddress, int targetAddress)
    throws CodeGenerationException;

  //
  // DUMPER CONTROL METHODS:
  //
  public void saveCodeStream (String outFileName) throws CodeGenerationException {
    try {
      DataOutputStream s =
      new DataOutputStream (new BufferedOutputStream (new FileOutputStream (outFileName)));
      try {
        write (s);
      } finally {
        s.close ();
      }
    } catch (IOException e) {
      throw new CodeGenerationException ("can't create output file " + outFileName);
    }
  }

  /**
   * Header ints, the code bytes, fixup pairs, then the class names. DataOutputStream writes these
   * ints big-endian, while the code itself is little-endian.
   */
  public void write (DataOutputStream s) throws CodeGenerationException, IOException {
    // Only valid after close(), which builds fixupTable and methodNameTable.
    assert__2 (! open && codeArray != null, "Too early or too late to save CodeStream");
    int temp;
    s.writeInt (MAGIC_NUMBER);		// Magic signature
    s.writeInt (VERSION);		// Current file version
    // Version must fit in 8 bits and features in 16, or the fields overlap. For example, arch
    // 0x40, version 2 and features 5 give 0x40020005.
    s.writeInt (target.getArchitecture () << 24 |
                  target.getVersion () << 16 |
                  target.getFeatures());

    MethodProperties mp = getMethodProperties ();
    s.writeInt (mp.maxLocals);
    s.writeInt (mp.maxStack);

    s.writeInt (index); // code size
    s.writeInt (bssSize);
    s.writeInt (constantTableOffset);
    s.write (codeArray, 0, index);

    // This is the number of ints, twice the number of fixups.
    s.writeInt (fixupTable.length);
    for (temp = 0; temp < fixupTable.length; temp++) {
      s.writeInt (fixupTable[temp]);
    }

    s.writeInt (methodNameTable.length);
    for (temp = 0; temp < methodNameTable.length; temp++) {
      s.writeUTF (methodNameTable [temp]);
    }
    s.flush ();
  } // CodeStream.write ()

  public byte[] getBytes ()
  throws CodeGenerationException, IOException {
    // 1500 is only the starting capacity; the buffer grows as needed.
    ByteArrayOutputStream bos = new ByteArrayOutputStream (1500);
    this.write (new DataOutputStream (bos));
    return bos.toByteArray ();
  }

  /**
   * Indexes are handed out in first-seen order as 0, 1, 2 and so on. Nothing is removed, so they
   * stay dense, and close() relies on that to fill methodNameTable.
   */
  private int getStringIndex (Hashtable ht, String st) {
    Object obj = ht.get (st);
    Integer val;

    if (obj == null) {
      val = new Integer (ht.size ()); 
      ht.put (st, val);
    }
    else {
      val = (Integer) obj;
    }
    return val.intValue ();
  }

  int getLength () {
    return index;
  }

  public int getIndex () {
    return index;
  }

  // An assertion method ...
  public static void assert_ (boolean cond)
  throws CodeGenerationException {
    if (!cond) {
      throw new CodeGenerationException ();
    }
  }  

  public static void assert__2 (boolean cond, String message)
  throws CodeGenerationException {
    if (!cond)
      throw new CodeGenerationException (message);
  }

  /**
   * A label can be affixed only once, and only in the stream that allocated it; otherwise this
   * throws. The label lands at index + delta.
   */
  public void affixHere (CodeLabel codeLabel, int delta)
  throws CodeGenerationException {
    if (this.labelList.removeElement (codeLabel) ) {
      codeLabel.affixHere (index + delta);
    } else {
      throw new CodeGenerationException ("unknown CodeLabel " + codeLabel);
    }
  }

  public void affixHere (CodeLabel codeLabel)
  throws CodeGenerationException {
    affixHere (codeLabel, 0);
  }

  public final void appendByte (int x) {

    if (index == codeArray.length) {
      byte[] newCodeArray = new byte [codeArray.length + CODEARRAYINCR];
      System.arraycopy (codeArray, 0, newCodeArray, 0, codeArray.length);
      codeArray = newCodeArray;
    }

    codeArray [index++] = (byte) x;
  }

  /**
   * Stores little-endian without growing the array, so addr+3 must already lie inside it. For
   * example, 0x12345678 is stored as 78 56 34 12.
   */
  public final void setWord (int addr, int w) {
    codeArray[addr++] = (byte) (w & 0x000000FF);
    codeArray[addr++] = (byte) ((w >> 8) & 0x000000FF);
    codeArray[addr++] = (byte) ((w >> 16) & 0x000000FF);
    codeArray[addr] = (byte) ((w >> 24) & 0x000000FF);
  }


  /**
   * parameter n truncated to 16 bits before storing.
   */
  public final void appendHalfWord (int n) {

    // This grows when fewer than 3 bytes are free, although only the low 16 bits (2 bytes) are
    // stored.
    if (index + 3 > codeArray.length) {
      byte newCodeArray[] = new byte [codeArray.length + CODEARRAYINCR];
      System.arraycopy (codeArray, 0, newCodeArray, 0, codeArray.length);
      codeArray = newCodeArray; }

    codeArray[index++] = (byte) (n & 0x000000FF);
    codeArray[index++] = (byte) ((n >> 8) & 0x000000FF);
  }

  /**
   * Append a little-endian word to the codeStream.
   **/
  public final void appendWord (int n) {
    // This grows when fewer than 5 bytes are free; one increment always covers the 4 bytes
    // written.
    if (index + 5 > codeArray.length) {
      byte newCodeArray[] = new byte [codeArray.length + CODEARRAYINCR];
      System.arraycopy (codeArray, 0, newCodeArray, 0, codeArray.length);
      codeArray = newCodeArray;
    }
    setWord (index, n);
    index = index + 1*4;
  }

  /**
   * The low word goes first, giving 8 little-endian bytes.
   */
  public final void appendLong (long n) {
    int quadcast = (int) (n & 0xFFFFFFFFL);
    appendWord (quadcast);
    n >>= 32;
    quadcast = (int) (n & 0xFFFFFFFFL);
    appendWord (quadcast);
  }

  public final void appendFloat (float f) {
    int i = Float.floatToIntBits (f);
    appendWord (i);
  }
  
  public final void appendString (String str) {
    // This uses the platform default charset; a 0 terminator follows.
    byte[] byteArray = str.getBytes ();
    for (int i = 0; i < byteArray.length; i++) {
      appendByte (byteArray [i]);
    }
    appendByte (0);
  }
  
  /**
   * Reads 4 little-endian bytes from the highest down. For example, 78 56 34 12 gives 0x12345678.
   */
  public final int retrieveWord (int addr) {
    int w;  /* the word to be returned */

    w = 0;

    addr = addr + 4;

    for (int i = 1; i <= 4; i++) {
      int b;   /* the byte to be retrieved */
      b = codeArray[--addr];

      // Java bytes are signed; this maps them back to 0..255.
      if (b < 0) {
        b = b + 256;
      }

      w = w * 256 + b;
    }

    return w;
  }
  
  /**
   * Returns a new CodeLabel registered with this stream.
   */
  public CodeLabel allocateLabel (String ems, boolean isCodeReference) {
    CodeLabel answer = new CodeLabel (this, ems, isCodeReference);
    labelList.add (answer);
    return answer;
  }

  /**
   * Call this before appending the slot, since the fixup address is the index at call time.
   */
  public final void addFixupHere (int fixupData) {
    /* Notes down the current spot as needing fixup data. */
    fixups.add (new Fixup (fixupData, index));
  }

  /**
   * A fixup that also carries the index of a class name and a
   * constant pool index.
   */
  public final void addFixupHere (int fixupType, String className, int fieldNamePoolIndex)
  throws CodeGenerationException {
    int classNameIndex = getStringIndex (methodNameHash, className);
    // The type must be exactly Integer.MIN_VALUE. The pool index then goes in the low 16 bits and
    // the name index in bits 16 to 30. For example, name 2 with pool 5 gives 0x80020005, so the
    // pool index must stay below 65536.
    assert_ (fixupType == Integer.MIN_VALUE);
    fixupType |= (classNameIndex << 16) | fieldNamePoolIndex;
    fixups.add (new Fixup (fixupType, index));
  }

  /**
   * Returns the constant already stored under an equal key, whose label then serves; the new
   * constant's label is dropped. Otherwise the new constant is stored and returned.
   */
  private Object share (Hashtable table, CodeConstant cnst) {
    Object fnd = table.get (cnst);
    if (fnd != null) {
      labelList.removeElement (cnst.getLabel ());
      return fnd;
    }
    table.put (cnst, cnst);
    return cnst;
  }

  /**
   * Allocate an empty word slot, emitted after the constant table
   * when the stream is closed.
   */
  public final CodeLabel allocateAddrZeroSlot () {
    // Every call makes a new 4-byte slot; slots are never shared.
    CodeLabel label = allocateLabel ("intSlot:invokeInterface", false);
    addrSlots.add (label);
    return label;
  }

  /**
   * Allocate a 4 byte float constant.
   */
  public final CodeLabel allocateFloatCodeConstant (float d) {
    // Stored as its int bits, so close() emits it as one word in the short table.
    CodeConstant cnst = new CodeConstant (Float.floatToIntBits (d));
    Object fnd = share (this.shortCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  public final CodeLabel allocateDoubleCodeConstant (double d) {
    // Stored as its long bits and emitted as 8 bytes in the long table.
    long lng = Double.doubleToLongBits (d);
    CodeConstant cnst = new CodeConstant (lng);
    Object fnd = share (this.longCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  public final CodeLabel allocateLongCodeConstant (long d) {
    CodeConstant cnst = new CodeConstant (d);
    Object fnd = share (this.longCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  /**
   * Allocates a class fixup block, shared per class name.
   */
  public final CodeLabel allocateClassFixupBlockHere (String className) {
    String keyname = className;
    // Shares longCodeConstants with the CodeConstant-keyed entries, but is keyed by the class name
    // string.
    CodeConstant cnst = (CodeConstant) this.longCodeConstants.get (keyname);
    if (cnst == null) {
      cnst = new CodeConstant (className, 780);
      longCodeConstants.put (keyname, cnst);
    }
    return cnst.getLabel ();
  }
  
  /**
   * Allocates a field fixup block, shared per class name and pool index.
   */ 
  public final CodeLabel allocateFieldFixupBlockHere (String className,
                                                      int idx) {
    String keyName = idx + ":" + className;
    CodeConstant cnst = (CodeConstant) this.longCodeConstants.get (keyName);
    if (cnst == null) {
      cnst = new CodeConstant (className, idx, 772);
      longCodeConstants.put (keyName, cnst);
    }
    return cnst.getLabel ();
  }
  

  /**
   * Allocates a constant holding a fixed-up address.
   */

  public final CodeLabel allocateAddrCodeConstant (int fixupType, String className,
                                             int methodNameIndex, int addr) {
    CodeConstant cnst = new CodeConstant (fixupType, className,
                                         methodNameIndex, addr);
    Object fnd = share (this.longCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  public final CodeLabel allocateAddrCodeConstant (int fixupType, int addr) {
    CodeConstant cnst = new CodeConstant (fixupType, addr);
    Object fnd = share (this.longCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  /**
   * Allocates a jump table of the given labels, followed by the default label.
   */
  public final CodeLabel allocateAddrCodeConstant (int fixupType, Label[] table,
                                                   CodeLabel defaultLabel) {
    CodeConstant cnst = new CodeConstant (fixupType, table, defaultLabel);
    Object fnd = share (this.longCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  /**
   * Allocates a zero-terminated string constant, padded to a word boundary.
   */
  public final CodeLabel allocateStringCodeConstant (String str,
                                             boolean isCodeAddr) {
    CodeConstant cnst = new CodeConstant (str, isCodeAddr);
    Object fnd = share (this.shortCodeConstants, cnst);
    return ((CodeConstant)fnd).getLabel ();
  }

  /**
   * Close the stream: emit the constant table and address slots,
   * build the fixup and name tables, and check for undefined labels.
   */
  public void close () throws CodeGenerationException {
    int fixTableIndex = 0;
    // After this, every allocate call fails, because the constant tables are set to null below.
    assert__2 (open, "Attempt to close a previously-closed CodeStream");
    this.open = false;

    {  
      /*
       * Align the constant table on a quadword boundary.
       */
      this.index = (this.index + 7) & ~7; 
      constantTableOffset = index;

      /*
       * Code Constants 1st part: Emit all the long constants in an order
       * determined by the enumerator.
       */
      for (Enumeration e = this.longCodeConstants.elements ();
       e.hasMoreElements ();  ) {
        CodeConstant cnst = (CodeConstant) e.nextElement ();
        Object item = cnst.getItem ();
        affixHere (cnst.getLabel (), 4);
        if (item instanceof Long) {
          Long v = (Long) item;
          appendLong (v.longValue ());
        } else {
          ConstantTableItem cti = (ConstantTableItem) item;
          cti.resolve ();
        }
      }

      longCodeConstants = null;

      /* Code Constants part 2: Emit all the short constants */
      for (Enumeration e = this.shortCodeConstants.keys ();
       e.hasMoreElements (); ) {
        CodeConstant cnst = (CodeConstant) e.nextElement ();
        Object item = cnst.getItem ();
        affixHere (cnst.getLabel (), 4);
        if (item instanceof Integer) {
          Integer i = (Integer) item;
          appendWord (i.intValue ());
        } else if (item instanceof String) {
          appendString ((String) item);
          // Realign to a word boundary
          this.index = (this.index + 3) & 0xfffffffc; 
        } else {
          throw new CodeGenerationException ("type err in constant tbl: " + item.getClass ());
        }
      } /* End of all code constants */

      shortCodeConstants = null;

      /* Emit the zeroed address slots */
      if (addrSlots.size () != 0) {
        int len = addrSlots.size ();
        for (int i = 0; i < len; i++) {
          CodeLabel label = (CodeLabel) addrSlots.get (i);
          affixHere (label, 4);
          appendWord (0);
        }
      }

      addrSlots = null; /* End of all address slots */
    }

    /*
     * Flatten the recorded fixups into (type, address) pairs.
     */
    {
      int fixupTableSize = fixups.size ();
      fixupTable = new int[fixupTableSize * 2];
      // fixups is cleared only when it is non-empty; an empty stream still gets a zero-length
      // table.
      if (fixupTableSize > 0) {
        for (int i = 0; i < fixups.size (); i++) {
          Fixup value = (Fixup) fixups.get (i);
          fixupTable[fixTableIndex++] = value.fixupType;
          fixupTable[fixTableIndex++] = value.fixupAddr;
        }
        /* all fixup entries produced */
        fixups = null;
      }
    }

    /* Now enumerate and record all the contents of methodNameHash.
     * These match up one-for-one with the indexes given in the fixups.
     */
    methodNameTable = new String[methodNameHash.size ()];
    for (Enumeration e = methodNameHash.keys (); e.hasMoreElements (); ) {
      String keyString = (String) e.nextElement ();
      Integer index = (Integer) methodNameHash.get (keyString);
      // Dotted class names are stored with slashes; for example, a.b.C becomes a/b/C.
      methodNameTable [index.intValue ()] = keyString.replace ('.', '/');
    }

    methodNameHash = null;
    
    /*  Labels still on the list were never affixed; those without
     *  references are reported as undefined.
     */
    if (! labelList.isEmpty ()) {
      boolean throwError = false;
      // Warn us about it individually
      for (Enumeration e = labelList.elements (); e.hasMoreElements (); ) {
        CodeLabel label = (CodeLabel) e.nextElement ();
        // Only labels that were never affixed and have no references count as undefined; each one
        // is printed before the throw.
        if (label.referenceCount == 0) {
          System.out.println ("WARN: undefined code label: " + label);
          throwError = true;
        }
      }
      if (throwError)
        throw new CodeGenerationException ("CodeStream: " +
                                           "at least one undefined label!");
    }
    labelList = null;

  } ///////////// End of Closing method ///////////////////

  /**
   * Tells whether a value fits into a signed 8-bit immediate.
   */
  public static boolean fitsImm8 (int imm8)  {
    imm8 += 128;
    return imm8 < 256 && imm8 > -1;
  }
  
  public static boolean fitsImm16 (int imm16) {
    // Maps -32768..32767 onto 0..65535 the same way.
    imm16 += 32768;
    return (imm16 < 65536 && imm16 > -1);
  }
  
  public static boolean fitsImm32 (long imm32) {
    // Range -2^31..2^31-1, checked in long arithmetic.
    imm32 += 2147483648L;
    return (imm32 < (1L<<32) && imm32 > -1L);
  }
  /**
   * Tells whether a value fits into an unsigned 8-bit immediate.
   */
  public static boolean fitsImm8Unsigned (int imm8) {
    return (imm8 < 256 && imm8 > -1);
  }

  public abstract boolean isCountingCycles();
  public abstract void gen_startCycleCounter(int cycleCounter)
  throws CodeGenerationException;
  public abstract void gen_reportCycleCounter()
  throws CodeGenerationException;
}
