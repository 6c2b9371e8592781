/*
 * Declares the code-generation calls that each Java SSA op makes when it is emitted. An op such as
 * AddDouble or ArrayLength casts the generic Emitter to this interface and passes the Locations of
 * its result and sources. Values travel as Locations and jump targets as Labels; class, field and
 * method references travel as resolved metajava objects paired with a ConstantPoolReference.
 * Destinations come first and sources after, except in stores, where the target comes first and
 * the stored value last. Allocation, invocation and class initialization also take normalOut and
 * throwOut labels and an isChecked flag, for the two ways control can leave them.
 */
package cysaren.compiler.java;

import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * Operation emitter interface for Java bytecodes.
 */
public interface JavaOpEmitter extends Emitter {

    //--------------------------------------------------------------------------
    // Data movement operations.
    //--------------------------------------------------------------------------

    void dereferenceHandle(Location dest, Location handleReg);

    //--------------------------------------------------------------------------
    // Constants and literals.
    //--------------------------------------------------------------------------
    
    void loadNullConstant(Location dest);
    /**
     * Each of these constant loads writes a compile-time literal into dest, and the value
     * parameter has the Java type in the name, so a long or double constant arrives whole in one
     * call.
     */
    void loadIntConstant(Location dest, int value);
    void loadLongConstant(Location dest, long value);
    void loadFloatConstant(Location dest, float value);
    void loadDoubleConstant(Location dest, double value);
    /**
     * Strings also carry a ConstantPoolReference, so the implementation has both the literal text
     * and the runtime constant pool entry it comes from.
     */
    void loadStringConstant(Location dest, String value, ConstantPoolReference cpRef);

    //--------------------------------------------------------------------------
    // Arithmetic and logical operations.
    //--------------------------------------------------------------------------
    
    void addInt(Location dest, Location source1, Location source2);
    /**
     * All two-operand arithmetic writes dest from source1 and source2. The shown Add ops pass
     * their own first and second sources in that order, so for sub, div and rem swapping the two
     * operands changes the result.
     */
    void addLong(Location dest, Location source1, Location source2);
    void addFloat(Location dest, Location source1, Location source2);
    void addDouble(Location dest, Location source1, Location source2);
    void subInt(Location dest, Location source1, Location source2);
    void subLong(Location dest, Location source1, Location source2);
    void subFloat(Location dest, Location source1, Location source2);
    void subDouble(Location dest, Location source1, Location source2);
    void mulInt(Location dest, Location source1, Location source2);
    void mulLong(Location dest, Location source1, Location source2);
    void mulFloat(Location dest, Location source1, Location source2);
    void mulDouble(Location dest, Location source1, Location source2);
    /**
     * Division and remainder take no normalOut or throwOut labels, unlike the allocation and
     * invocation methods below.
     */
    void divInt(Location dest, Location source1, Location source2);
    void divLong(Location dest, Location source1, Location source2);
    void divFloat(Location dest, Location source1, Location source2);
    void divDouble(Location dest, Location source1, Location source2);
    void remInt(Location dest, Location source1, Location source2);
    void remLong(Location dest, Location source1, Location source2);
    void remFloat(Location dest, Location source1, Location source2);
    void remDouble(Location dest, Location source1, Location source2);
    /**
     * Negation is unary, with dest first and then the one source. In Java semantics, negating
     * Integer.MIN_VALUE yields Integer.MIN_VALUE again, because the int range has no positive
     * counterpart for it.
     */
    void negInt(Location dest, Location source);
    void negLong(Location dest, Location source);
    void negFloat(Location dest, Location source);
    void negDouble(Location dest, Location source);
    
    /**
     * Two separate boolean complements are declared; both are unary, with dest first.
     */
    void complementBoolean(Location dest, Location source);
    void complementCanonicalBoolean(Location dest, Location source);
    /**
     * In every shift, source1 is the value and source2 the distance. Java masks the distance to
     * its low 5 bits for int and its low 6 bits for long, so 1 << 33 on an int moves by 1 and
     * gives 2.
     */
    void shiftIntLeft(Location dest, Location source1, Location source2);
    void shiftLongLeft(Location dest, Location source1, Location source2);
    void shiftIntRight(Location dest, Location source1, Location source2);
    void shiftLongRight(Location dest, Location source1, Location source2);
    /**
     * Unsigned right shifts fill with zeros where signed ones copy the sign bit: for int, -8 >>>
     * 28 is 15 while -8 >> 28 is -1.
     */
    void shiftUnsignedIntRight(Location dest, Location source1, Location source2);
    void shiftUnsignedLongRight(Location dest, Location source1, Location source2);
    /**
     * Bitwise and, or and xor are declared only for int and long; booleans have their own
     * complement methods above.
     */
    void andInt(Location dest, Location source1, Location source2);
    void andLong(Location dest, Location source1, Location source2);
    void orInt(Location dest, Location source1, Location source2);
    void orLong(Location dest, Location source1, Location source2);
    void xorInt(Location dest, Location source1, Location source2);
    void xorLong(Location dest, Location source1, Location source2);

    //--------------------------------------------------------------------------
    // Numeric conversions.
    //--------------------------------------------------------------------------

    void convertIntToLong(Location dest, Location source);
    /**
     * Under Java conversion rules, conversions from float or double to int or long round toward
     * zero and saturate: NaN becomes 0, and 3.0e10 converted to int becomes Integer.MAX_VALUE.
     */
    void convertIntToFloat(Location dest, Location source);
    void convertIntToDouble(Location dest, Location source);
    /**
     * Long to int keeps only the low 32 bits, so 0x100000005L becomes 5.
     */
    void convertLongToInt(Location dest, Location source);
    void convertLongToFloat(Location dest, Location source);
    void convertLongToDouble(Location dest, Location source);
    void convertFloatToInt(Location dest, Location source);
    void convertFloatToLong(Location dest, Location source);
    void convertFloatToDouble(Location dest, Location source);
    void convertDoubleToInt(Location dest, Location source);
    void convertDoubleToLong(Location dest, Location source);
    void convertDoubleToFloat(Location dest, Location source);
    
    /**
     * Narrowing from int keeps the low bits and then sign-extends, except char, which
     * zero-extends: 300 to byte is 44, 40000 to short is -25536 and -1 to char is 65535.
     */
    void convertIntToByte(Location dest, Location source);
    void convertIntToChar(Location dest, Location source);
    void convertIntToShort(Location dest, Location source);

    //--------------------------------------------------------------------------
    // Test and branch.
    //--------------------------------------------------------------------------
    
    void ifIntEqualZeroJump(Location source, Label target);
    /**
     * Single-operand int tests compare source against zero and name the label to jump to when the
     * condition holds.
     */
    void ifIntNotEqualZeroJump(Location source, Label target);
    void ifIntLessThanZeroJump(Location source, Label target);
    void ifIntGreaterThanOrEqualZeroJump(Location source, Label target);
    void ifIntGreaterThanZeroJump(Location source, Label target);
    void ifIntLessThanOrEqualZeroJump(Location source, Label target);
    /**
     * Two-operand int tests put source1 on the left of the comparison, so ifIntLessThanJump jumps
     * when source1 < source2.
     */
    void ifIntEqualJump(Location source1, Location source2, Label target);
    void ifIntNotEqualJump(Location source1, Location source2, Label target);
    void ifIntLessThanJump(Location source1, Location source2, Label target);
    void ifIntGreaterThanOrEqualJump(Location source1, Location source2, Label target);
    void ifIntGreaterThanJump(Location source1, Location source2, Label target);
    void ifIntLessThanOrEqualJump(Location source1, Location source2, Label target);
    /**
     * The in-bounds tests take an index and a length. The IfIntInBounds op that
     * ArrayInitializationSimplification matches has the store index as its first source and the
     * array length as its second, and its then-branch leads to the store. With length 4, index 3
     * is in bounds and 4 and -1 are not.
     */
    void ifIntInBoundsJump(Location source1, Location source2, Label target);
    void ifIntNotInBoundsJump(Location source1, Location source2, Label target);

    /**
     * The long tests mirror the int tests, without the bounds forms.
     */
    void ifLongEqualZeroJump(Location source, Label target);
    void ifLongNotEqualZeroJump(Location source, Label target);
    void ifLongLessThanZeroJump(Location source, Label target);
    void ifLongGreaterThanOrEqualZeroJump(Location source, Label target);
    void ifLongGreaterThanZeroJump(Location source, Label target);
    void ifLongLessThanOrEqualZeroJump(Location source, Label target);
    void ifLongEqualJump(Location source1, Location source2, Label target);
    void ifLongNotEqualJump(Location source1, Location source2, Label target);
    void ifLongLessThanJump(Location source1, Location source2, Label target);
    void ifLongGreaterThanOrEqualJump(Location source1, Location source2, Label target);
    void ifLongGreaterThanJump(Location source1, Location source2, Label target);
    void ifLongLessThanOrEqualJump(Location source1, Location source2, Label target);

    /**
     * Floating-point tests come in if/unless pairs because every IEEE comparison with NaN is
     * false. unlessFloatLessThanJump(NaN, 1) jumps while ifFloatGreaterThanOrEqualJump(NaN, 1)
     * does not, so a negated condition cannot be written as the opposite comparison, as it can for
     * int and long.
     */
    void ifFloatEqualJump(Location source1, Location source2, Label target);
    void unlessFloatEqualJump(Location source1, Location source2, Label target);
    void ifFloatLessThanJump(Location source1, Location source2, Label target);
    void unlessFloatLessThanJump(Location source1, Location source2, Label target);
    void ifFloatLessThanOrEqualJump(Location source1, Location source2, Label target);
    void unlessFloatLessThanOrEqualJump(Location source1, Location source2, Label target);
    void ifFloatGreaterThanJump(Location source1, Location source2, Label target);
    void unlessFloatGreaterThanJump(Location source1, Location source2, Label target);
    void ifFloatGreaterThanOrEqualJump(Location source1, Location source2, Label target);
    void unlessFloatGreaterThanOrEqualJump(Location source1, Location source2, Label target);

    /**
     * The double tests use the same if/unless pairing, for the same NaN reason.
     */
    void ifDoubleEqualJump(Location source1, Location source2, Label target);
    void unlessDoubleEqualJump(Location source1, Location source2, Label target);
    void ifDoubleLessThanJump(Location source1, Location source2, Label target);
    void unlessDoubleLessThanJump(Location source1, Location source2, Label target);
    void ifDoubleLessThanOrEqualJump(Location source1, Location source2, Label target);
    void unlessDoubleLessThanOrEqualJump(Location source1, Location source2, Label target);
    void ifDoubleGreaterThanJump(Location source1, Location source2, Label target);
    void unlessDoubleGreaterThanJump(Location source1, Location source2, Label target);
    void ifDoubleGreaterThanOrEqualJump(Location source1, Location source2, Label target);
    void unlessDoubleGreaterThanOrEqualJump(Location source1, Location source2, Label target);

    /**
     * Reference tests compare identity, either against null or between two locations.
     */
    void ifRefEqualNullJump(Location source, Label target);
    void ifRefNotEqualNullJump(Location source, Label target);
    void ifRefEqualJump(Location source1, Location source2, Label target);
    void ifRefNotEqualJump(Location source1, Location source2, Label target);

    /**
     * Static type tests take a resolved ReferenceType together with its constant pool reference.
     */
    void ifInstanceOfJump(Location source, ReferenceType type, ConstantPoolReference cpRef, Label target);
    void ifNotInstanceOfJump(Location source, ReferenceType type, ConstantPoolReference cpRef, Label target);
    /**
     * Dynamic type tests read the class from a runtime location. In the store-check pattern that
     * ArrayInitializationSimplification matches, source1 is the value being stored, source2 is the
     * element class written by getArrayElementClass, and null values are branched off before this
     * test.
     */
    void ifInstanceOfDynamicJump(Location source1, Location source2, Label target);
    void ifNotInstanceOfDynamicJump(Location source1, Location source2, Label target);

    //--------------------------------------------------------------------------
    // Objects and Arrays.
    //--------------------------------------------------------------------------

    void getArrayElementClass(Location dest, Location array);
    
    /**
     * Emit a putstatic instruction.
     */
    void putStatic(Field field, ConstantPoolReference cpRef, Location source);
    
    /**
     * Emit a getstatic instruction.
     */
    void getStatic(Location dest, Field field, ConstantPoolReference cpRef);
    
    /**
     * Instance field access puts the object last for loads and first for stores, and the stored
     * value is last.
     */
    void putField(Location object, Field field, ConstantPoolReference cpRef, Location source);
    void getField(Location dest, Field field, ConstantPoolReference cpRef, Location object);
    
    /**
     * Array element access takes the element type, so the implementation knows the element width.
     * No null-check or bounds-check labels are taken; in the code
     * ArrayInitializationSimplification matches, those checks are separate ops that precede the
     * store.
     */
    void arrayLength(Location dest, Location array);
    void arrayLoad(Location dest, Location array, JavaType elementType, Location index);
    void arrayStore(Location array, JavaType elementType, Location index, Location source);

    /**
     * Emit a new instruction.
     * @param runtimeDest the destination into which the pointer to the new object will
     * be loaded at runtime
     * @param metaclass the preresolved class of the new object (if resolution is successful)
     * @param cpRef the runtime CP reference ID to use
     * @param isChecked true if the runtime will verify that the class is resolved before calling this
     * and throw an appropriate exception if the class cannot be resolved
     */
    void newObject(Location runtimeDest, Metaclass metaclass, ConstantPoolReference cpRef, Label normalOut, Label throwOut, boolean isChecked);

    /**
     * Emit a newarray instruction.
     * @param runtimeDest the destination into which the pointer to the new array will
     * be loaded at runtime
     * @param arrayType the preresolved class of the new array (if resolution is successful)
     * @param cpRef the runtime CP reference ID to use
     * @param length the length of array to allocate (a runtime variable)
     * @param isChecked true if the runtime will verify that the class is resolved before calling this
     * and throw an appropriate exception if the class cannot be resolved
     */
    void newArray(Location runtimeDest, ArrayType arrayType, ConstantPoolReference cpRef, Location length, Label normalOut, Label throwOut, boolean isChecked);
    
    /**
     * Multi-dimensional allocation takes one runtime length Location per dimension in dimensions,
     * plus the same normalOut, throwOut and isChecked parameters as newArray.
     */
    void multiNewArray(Location runtimeDest, ArrayType arrayType, ConstantPoolReference cpRef, Location[] dimensions, Label normalOut, Label throwOut, boolean isChecked);

    //--------------------------------------------------------------------------
    // Methods.
    //--------------------------------------------------------------------------
    
    /**
     * Emit a virtual method call.
     * All the information available at compile-time about the call is provided.
     */
    void invokeVirtual(Location runtimeDest, Location runtimeSelf, Method method, ConstantPoolReference cpRef, Location[] parameters, Label normalOut, Label throwOut, boolean isChecked);
    /**
     * Interface and direct calls take the receiver in runtimeSelf, as invokeVirtual does.
     * parameters holds the argument locations, and control leaves through normalOut or throwOut.
     */
    void invokeInterface(Location runtimeDest, Location runtimeSelf, Method method, ConstantPoolReference cpRef, Location[] parameters, Label normalOut, Label throwOut, boolean isChecked);
    void invokeDirect(Location runtimeDest, Location runtimeSelf, Method method, ConstantPoolReference cpRef, Location[] parameters, Label normalOut, Label throwOut, boolean isChecked);
    /**
     * Static calls are the only invocation form without runtimeSelf.
     */
    void invokeStatic(Location runtimeDest, Method method, ConstantPoolReference cpRef, Location[] parameters, Label normalOut, Label throwOut, boolean isChecked);

    /**
     * Emit a direct call to a class initialization method.
     */
    void initializeClass(Metaclass metaclass, ConstantPoolReference cpRef, Label normalOut, Label throwOut, boolean isChecked);

    //--------------------------------------------------------------------------
    // Synchronization primitives.
    //--------------------------------------------------------------------------

    void enterMonitor(Location source);
    /**
     * Monitor exit takes the location of the object whose monitor was given to enterMonitor.
     */
    void exitMonitor(Location source);

    //--------------------------------------------------------------------------
    // Exception handling.
    //--------------------------------------------------------------------------
    
    void throwAndExit(Location source);
    /**
     * getPendingException writes into dest and takes no source; loadKnownException takes a
     * Metaclass fixed at compile time rather than a runtime value.
     */
    void getPendingException(Location dest);
    void loadKnownException(Location dest, Metaclass type);

    //--------------------------------------------------------------------------
    // Multi-way branches.
    //--------------------------------------------------------------------------

    void tableSwitch(Location source, int firstKey, Label[] targets, Label defaultTarget);
    /**
     * tableSwitch maps consecutive keys starting at firstKey: with firstKey 10 and three targets,
     * the values 10, 11 and 12 select targets 0 to 2, and any other value goes to defaultTarget.
     * lookupSwitch pairs keys[i] with targets[i], so both arrays must have the same length.
     */
    void lookupSwitch(Location source, int[] keys, Label[] targets, Label defaultTarget);

    //--------------------------------------------------------------------------
    // Performance counters
    //--------------------------------------------------------------------------

    boolean isCountingCycles();
    /**
     * isCountingCycles reports whether counting is active; startCycleCounter takes a component
     * index and reportCycleCounter takes none.
     */
    void startCycleCounter(int componentIndex);
    void reportCycleCounter();
}
