/*
 * Assigns each counted event its own int. The numbers run densely upward from COUNT_NONE (0) in
 * declaration order, and each constant is defined as the one before it plus one. The events are
 * named after compiled operations: method entry and exit, constant loads, arithmetic, conversions,
 * conditional jumps, field and array access, allocation, invocation, monitors, exceptions,
 * switches and class initialization. The last constant, COUNT_initializeClass, is 149, so the 150
 * values 0 through 149 have no gaps or repeats.
 */
package cysaren.compiler.java;

/**
 * JavaMachine may define a number of counters which may be incremented by the
 * compiler to record occurrences of various noteworthy events.
 */
public interface Counters
{
  /**
   * This is the only literal in the chain and every other constant is an offset from it, so no
   * other counter has the value 0.
   */
  public static final int COUNT_NONE = 0;
  /**
   * Because each definition refers to its predecessor, inserting a constant means rewriting the
   * following line to refer to the new one; otherwise two constants end up with the same value.
   * These are compile-time constants, so their values are copied into each class that uses them,
   * and renumbering requires those classes to be recompiled.
   */
  public static final int COUNT_methodEntryPure = COUNT_NONE + 1;
  public static final int COUNT_methodEntry = COUNT_methodEntryPure + 1;
  public static final int COUNT_methodExit = COUNT_methodEntry + 1;
  /**
   * invocationReturned is 4 and returnAndExit is 5, following methodExit at 3.
   */
  public static final int COUNT_invocationReturned =
    COUNT_methodExit + 1;
  public static final int COUNT_returnAndExit =
    COUNT_invocationReturned + 1;
  /**
   * copy is 6, jump is 7 and dereferenceHandle is 8.
   */
  public static final int COUNT_copy = COUNT_returnAndExit + 1;
  public static final int COUNT_jump = COUNT_copy + 1;
  public static final int COUNT_dereferenceHandle = COUNT_jump + 1;
  /**
   * The constant loads run null, int, long, float, double, string and take the values 9 through
   * 14.
   */
  public static final int COUNT_loadNullConstant =
    COUNT_dereferenceHandle + 1;
  public static final int COUNT_loadIntConstant =
    COUNT_loadNullConstant + 1;
  public static final int COUNT_loadLongConstant =
    COUNT_loadIntConstant + 1;
  public static final int COUNT_loadFloatConstant =
    COUNT_loadLongConstant + 1;
  public static final int COUNT_loadDoubleConstant =
    COUNT_loadFloatConstant + 1;
  public static final int COUNT_loadStringConstant =
    COUNT_loadDoubleConstant + 1;
  /**
   * Arithmetic starts at 15 and goes operator by operator (add, sub, mul, div, rem), each in int,
   * long, float, double order, so addInt is 15, subInt is 19 and remDouble is 34.
   */
  public static final int COUNT_addInt = COUNT_loadStringConstant + 1;
  public static final int COUNT_addLong = COUNT_addInt + 1;
  public static final int COUNT_addFloat = COUNT_addLong + 1;
  public static final int COUNT_addDouble = COUNT_addFloat + 1;
  public static final int COUNT_subInt = COUNT_addDouble + 1;
  public static final int COUNT_subLong = COUNT_subInt + 1;
  public static final int COUNT_subFloat = COUNT_subLong + 1;
  public static final int COUNT_subDouble = COUNT_subFloat + 1;
  public static final int COUNT_mulInt = COUNT_subDouble + 1;
  public static final int COUNT_mulLong = COUNT_mulInt + 1;
  public static final int COUNT_mulFloat = COUNT_mulLong + 1;
  public static final int COUNT_mulDouble = COUNT_mulFloat + 1;
  public static final int COUNT_divInt = COUNT_mulDouble + 1;
  public static final int COUNT_divLong = COUNT_divInt + 1;
  public static final int COUNT_divFloat = COUNT_divLong + 1;
  public static final int COUNT_divDouble = COUNT_divFloat + 1;
  public static final int COUNT_remInt = COUNT_divDouble + 1;
  public static final int COUNT_remLong = COUNT_remInt + 1;
  public static final int COUNT_remFloat = COUNT_remLong + 1;
  public static final int COUNT_remDouble = COUNT_remFloat + 1;
  /**
   * Negation keeps the same type order, from negInt at 35 to negDouble at 38.
   */
  public static final int COUNT_negInt = COUNT_remDouble + 1;
  public static final int COUNT_negLong = COUNT_negInt + 1;
  public static final int COUNT_negFloat = COUNT_negLong + 1;
  public static final int COUNT_negDouble = COUNT_negFloat + 1;
  /**
   * complementBoolean is 39, between negation and the shifts.
   */
  public static final int COUNT_complementBoolean = COUNT_negDouble + 1;
  /**
   * Shifts alternate int and long within each direction: left is 40 and 41, right is 42 and 43,
   * and unsigned right is 44 and 45.
   */
  public static final int COUNT_shiftIntLeft =
    COUNT_complementBoolean + 1;
  public static final int COUNT_shiftLongLeft = COUNT_shiftIntLeft + 1;
  public static final int COUNT_shiftIntRight = COUNT_shiftLongLeft + 1;
  public static final int COUNT_shiftLongRight = COUNT_shiftIntRight + 1;
  public static final int COUNT_shiftUnsignedIntRight =
    COUNT_shiftLongRight + 1;
  public static final int COUNT_shiftUnsignedLongRight =
    COUNT_shiftUnsignedIntRight + 1;
  /**
   * The bitwise and, or and xor each take int then long, covering 46 through 51.
   */
  public static final int COUNT_andInt = COUNT_shiftUnsignedLongRight + 1;
  public static final int COUNT_andLong = COUNT_andInt + 1;
  public static final int COUNT_orInt = COUNT_andLong + 1;
  public static final int COUNT_orLong = COUNT_orInt + 1;
  public static final int COUNT_xorInt = COUNT_orLong + 1;
  public static final int COUNT_xorLong = COUNT_xorInt + 1;
  /**
   * The numeric conversions run from 52 through 63, grouped by source type int, long, float,
   * double, and each group omits its own source type; for example, convertLongToInt is 55.
   */
  public static final int COUNT_convertIntToLong = COUNT_xorLong + 1;
  public static final int COUNT_convertIntToFloat =
    COUNT_convertIntToLong + 1;
  public static final int COUNT_convertIntToDouble =
    COUNT_convertIntToFloat + 1;
  public static final int COUNT_convertLongToInt =
    COUNT_convertIntToDouble + 1;
  public static final int COUNT_convertLongToFloat =
    COUNT_convertLongToInt + 1;
  public static final int COUNT_convertLongToDouble =
    COUNT_convertLongToFloat + 1;
  public static final int COUNT_convertFloatToInt =
    COUNT_convertLongToDouble + 1;
  public static final int COUNT_convertFloatToLong =
    COUNT_convertFloatToInt + 1;
  public static final int COUNT_convertFloatToDouble =
    COUNT_convertFloatToLong + 1;
  public static final int COUNT_convertDoubleToInt =
    COUNT_convertFloatToDouble + 1;
  public static final int COUNT_convertDoubleToLong =
    COUNT_convertDoubleToInt + 1;
  public static final int COUNT_convertDoubleToFloat =
    COUNT_convertDoubleToLong + 1;
  /**
   * The three int narrowings to byte, char and short are 64, 65 and 66, placed after the twelve
   * numeric conversions.
   */
  public static final int COUNT_convertIntToByte =
    COUNT_convertDoubleToFloat + 1;
  public static final int COUNT_convertIntToChar =
    COUNT_convertIntToByte + 1;
  public static final int COUNT_convertIntToShort =
    COUNT_convertIntToChar + 1;
  /**
   * The int jumps that compare against zero take 67 to 72 in the order equal, not equal, less,
   * greater-or-equal, greater, less-or-equal, so each comparison sits next to its negation.
   */
  public static final int COUNT_ifIntEqualZeroJump =
    COUNT_convertIntToShort + 1;
  public static final int COUNT_ifIntNotEqualZeroJump =
    COUNT_ifIntEqualZeroJump + 1;
  public static final int COUNT_ifIntLessThanZeroJump =
    COUNT_ifIntNotEqualZeroJump + 1;
  public static final int COUNT_ifIntGreaterThanOrEqualZeroJump =
    COUNT_ifIntLessThanZeroJump + 1;
  public static final int COUNT_ifIntGreaterThanZeroJump =
    COUNT_ifIntGreaterThanOrEqualZeroJump + 1;
  public static final int COUNT_ifIntLessThanOrEqualZeroJump =
    COUNT_ifIntGreaterThanZeroJump + 1;
  /**
   * The two-operand int jumps repeat that order at 73 to 78 and then add the bounds pair at 79 and
   * 80, which has no long counterpart.
   */
  public static final int COUNT_ifIntEqualJump =
    COUNT_ifIntLessThanOrEqualZeroJump + 1;
  public static final int COUNT_ifIntNotEqualJump =
    COUNT_ifIntEqualJump + 1;
  public static final int COUNT_ifIntLessThanJump =
    COUNT_ifIntNotEqualJump + 1;
  public static final int COUNT_ifIntGreaterThanOrEqualJump =
    COUNT_ifIntLessThanJump + 1;
  public static final int COUNT_ifIntGreaterThanJump =
    COUNT_ifIntGreaterThanOrEqualJump + 1;
  public static final int COUNT_ifIntLessThanOrEqualJump =
    COUNT_ifIntGreaterThanJump + 1;
  public static final int COUNT_ifIntInBoundsJump =
    COUNT_ifIntLessThanOrEqualJump + 1;
  public static final int COUNT_ifIntNotInBoundsJump =
    COUNT_ifIntInBoundsJump + 1;
  /**
   * The long jumps mirror the int block without the bounds pair: zero comparisons are 81 to 86 and
   * two-operand comparisons are 87 to 92.
   */
  public static final int COUNT_ifLongEqualZeroJump =
    COUNT_ifIntNotInBoundsJump + 1;
  public static final int COUNT_ifLongNotEqualZeroJump =
    COUNT_ifLongEqualZeroJump + 1;
  public static final int COUNT_ifLongLessThanZeroJump =
    COUNT_ifLongNotEqualZeroJump + 1;
  public static final int COUNT_ifLongGreaterThanOrEqualZeroJump =
    COUNT_ifLongLessThanZeroJump + 1;
  public static final int COUNT_ifLongGreaterThanZeroJump =
    COUNT_ifLongGreaterThanOrEqualZeroJump + 1;
  public static final int COUNT_ifLongLessThanOrEqualZeroJump =
    COUNT_ifLongGreaterThanZeroJump + 1;
  public static final int COUNT_ifLongEqualJump =
    COUNT_ifLongLessThanOrEqualZeroJump + 1;
  public static final int COUNT_ifLongNotEqualJump =
    COUNT_ifLongEqualJump + 1;
  public static final int COUNT_ifLongLessThanJump =
    COUNT_ifLongNotEqualJump + 1;
  public static final int COUNT_ifLongGreaterThanOrEqualJump =
    COUNT_ifLongLessThanJump + 1;
  public static final int COUNT_ifLongGreaterThanJump =
    COUNT_ifLongGreaterThanOrEqualJump + 1;
  public static final int COUNT_ifLongLessThanOrEqualJump =
    COUNT_ifLongGreaterThanJump + 1;
  /**
   * Float and double jumps have no zero forms. Instead, each relation has an if constant and an
   * unless constant side by side: ifFloatEqualJump is 93 and unlessFloatEqualJump is 94, and the
   * float block ends at 102.
   */
  public static final int COUNT_ifFloatEqualJump =
    COUNT_ifLongLessThanOrEqualJump + 1;
  public static final int COUNT_unlessFloatEqualJump =
    COUNT_ifFloatEqualJump + 1;
  public static final int COUNT_ifFloatLessThanJump =
    COUNT_unlessFloatEqualJump + 1;
  public static final int COUNT_unlessFloatLessThanJump =
    COUNT_ifFloatLessThanJump + 1;
  public static final int COUNT_ifFloatLessThanOrEqualJump =
    COUNT_unlessFloatLessThanJump + 1;
  public static final int COUNT_unlessFloatLessThanOrEqualJump =
    COUNT_ifFloatLessThanOrEqualJump + 1;
  public static final int COUNT_ifFloatGreaterThanJump =
    COUNT_unlessFloatLessThanOrEqualJump + 1;
  public static final int COUNT_unlessFloatGreaterThanJump =
    COUNT_ifFloatGreaterThanJump + 1;
  public static final int COUNT_ifFloatGreaterThanOrEqualJump =
    COUNT_unlessFloatGreaterThanJump + 1;
  public static final int COUNT_unlessFloatGreaterThanOrEqualJump =
    COUNT_ifFloatGreaterThanOrEqualJump + 1;
  /**
   * The double block repeats the float layout at 103 through 112.
   */
  public static final int COUNT_ifDoubleEqualJump =
    COUNT_unlessFloatGreaterThanOrEqualJump + 1;
  public static final int COUNT_unlessDoubleEqualJump =
    COUNT_ifDoubleEqualJump + 1;
  public static final int COUNT_ifDoubleLessThanJump =
    COUNT_unlessDoubleEqualJump + 1;
  public static final int COUNT_unlessDoubleLessThanJump =
    COUNT_ifDoubleLessThanJump + 1;
  public static final int COUNT_ifDoubleLessThanOrEqualJump =
    COUNT_unlessDoubleLessThanJump + 1;
  public static final int COUNT_unlessDoubleLessThanOrEqualJump =
    COUNT_ifDoubleLessThanOrEqualJump + 1;
  public static final int COUNT_ifDoubleGreaterThanJump =
    COUNT_unlessDoubleLessThanOrEqualJump + 1;
  public static final int COUNT_unlessDoubleGreaterThanJump =
    COUNT_ifDoubleGreaterThanJump + 1;
  public static final int COUNT_ifDoubleGreaterThanOrEqualJump =
    COUNT_unlessDoubleGreaterThanJump + 1;
  public static final int COUNT_unlessDoubleGreaterThanOrEqualJump =
    COUNT_ifDoubleGreaterThanOrEqualJump + 1;
  /**
   * Reference comparisons against null and against another reference take 113 to 116.
   */
  public static final int COUNT_ifRefEqualNullJump =
    COUNT_unlessDoubleGreaterThanOrEqualJump + 1;
  public static final int COUNT_ifRefNotEqualNullJump =
    COUNT_ifRefEqualNullJump + 1;
  public static final int COUNT_ifRefEqualJump =
    COUNT_ifRefNotEqualNullJump + 1;
  public static final int COUNT_ifRefNotEqualJump =
    COUNT_ifRefEqualJump + 1;
  /**
   * The instance-of jumps come in positive and negative pairs for the general, class, interface,
   * array and dynamic cases, covering 117 through 126.
   */
  public static final int COUNT_ifInstanceOfJump =
    COUNT_ifRefNotEqualJump + 1;
  public static final int COUNT_ifNotInstanceOfJump =
    COUNT_ifInstanceOfJump + 1;
  public static final int COUNT_ifInstanceOfClassJump =
    COUNT_ifNotInstanceOfJump + 1;
  public static final int COUNT_ifNotInstanceOfClassJump =
    COUNT_ifInstanceOfClassJump + 1;
  public static final int COUNT_ifInstanceOfInterfaceJump =
    COUNT_ifNotInstanceOfClassJump + 1;
  public static final int COUNT_ifNotInstanceOfInterfaceJump =
    COUNT_ifInstanceOfInterfaceJump + 1;
  public static final int COUNT_ifInstanceOfArrayJump =
    COUNT_ifNotInstanceOfInterfaceJump + 1;
  public static final int COUNT_ifNotInstanceOfArrayJump =
    COUNT_ifInstanceOfArrayJump + 1;
  public static final int COUNT_ifInstanceOfDynamicJump =
    COUNT_ifNotInstanceOfArrayJump + 1;
  public static final int COUNT_ifNotInstanceOfDynamicJump =
    COUNT_ifInstanceOfDynamicJump + 1;
  /**
   * getArrayElementClass is 127 and directly follows the last jump counter.
   */
  public static final int COUNT_getArrayElementClass =
    COUNT_ifNotInstanceOfDynamicJump + 1;
  /**
   * Field access runs put before get, static before instance: putStatic is 128, getStatic 129,
   * putField 130 and getField 131.
   */
  public static final int COUNT_putStatic =
    COUNT_getArrayElementClass + 1;
  public static final int COUNT_getStatic = COUNT_putStatic + 1;
  public static final int COUNT_putField = COUNT_getStatic + 1;
  public static final int COUNT_getField = COUNT_putField + 1;
  /**
   * arrayLength, arrayLoad and arrayStore are 132, 133 and 134; the allocations newObject,
   * newArray and multiNewArray follow at 135 to 137.
   */
  public static final int COUNT_arrayLength = COUNT_getField + 1;
  public static final int COUNT_arrayLoad = COUNT_arrayLength + 1;
  public static final int COUNT_arrayStore = COUNT_arrayLoad + 1;
  public static final int COUNT_newObject = COUNT_arrayStore + 1;
  public static final int COUNT_newArray = COUNT_newObject + 1;
  public static final int COUNT_multiNewArray = COUNT_newArray + 1;
  /**
   * The four invocation kinds, virtual, interface, direct and static, are 138 through 141.
   */
  public static final int COUNT_invokeVirtual = COUNT_multiNewArray + 1;
  public static final int COUNT_invokeInterface = COUNT_invokeVirtual + 1;
  public static final int COUNT_invokeDirect = COUNT_invokeInterface + 1;
  public static final int COUNT_invokeStatic = COUNT_invokeDirect + 1;
  /**
   * Monitor enter and exit are 142 and 143; throwAndExit, getPendingException and
   * loadKnownException follow at 144 to 146.
   */
  public static final int COUNT_enterMonitor = COUNT_invokeStatic + 1;
  public static final int COUNT_exitMonitor = COUNT_enterMonitor + 1;
  public static final int COUNT_throwAndExit = COUNT_exitMonitor + 1;
  public static final int COUNT_getPendingException =
    COUNT_throwAndExit + 1;
  public static final int COUNT_loadKnownException =
    COUNT_getPendingException + 1;
  /**
   * tableSwitch is 147 and lookupSwitch is 148.
   */
  public static final int COUNT_tableSwitch =
    COUNT_loadKnownException + 1;
  public static final int COUNT_lookupSwitch = COUNT_tableSwitch + 1;
  /**
   * This is the highest value, 149, so a table with COUNT_initializeClass + 1 = 150 slots has one
   * entry for each constant, including COUNT_NONE. A constant added after this one becomes the new
   * highest and must chain from it.
   */
  public static final int COUNT_initializeClass =
    COUNT_lookupSwitch + 1;

}
