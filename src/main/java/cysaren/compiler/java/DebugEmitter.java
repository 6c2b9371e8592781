/*
 * Wraps another JavaOpEmitter so that each code-generation request can be mirrored as a readable
 * trace line handed to a DebugAction, which the constructor binds to the wrapped emitter before
 * any other call. Most operations build a text line from their operand locations, labels or
 * members, pass it to the action, then forward the same arguments unchanged to the wrapped
 * emitter. Label handling, comments, messages, breakpoints, loop marks and the cycle-counter calls
 * are only forwarded, and label placement logs after forwarding. The method name recorded by entry
 * is reused by the exit and throw traces, so entry should come first for each method. Entry lines
 * open with "(" and the exit lines with ")", so a trace can be matched up by method.
 */
package cysaren.compiler.java;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * Decorator over a JavaOpEmitter: it never changes arguments or results, so swapping it in or out
 * leaves the generated code as the wrapped emitter would produce it, apart from whatever the bound
 * action adds.
 */
public class DebugEmitter implements JavaOpEmitter {
    /**
     * The emitter that does the real work; every operation ends with a call to it, and label and
     * counter queries return its results directly.
     */
    private final JavaOpEmitter emitter;
    /**
     * Receives every trace line through emit; it is bound to the same emitter in the constructor,
     * so it is tied to this one wrapped emitter.
     */
    private final DebugAction action;
    /**
     * Name passed to the most recent entry call; it stays null until entry runs, in which case
     * exit and throw traces read "null" through string concatenation.
     */
    private String name;

    /**
     * Binding happens here, once, before any operation is forwarded, so the action is already
     * attached when entry sends its first trace line.
     */
    public DebugEmitter (JavaOpEmitter emitter, DebugAction action) {
        this.emitter = emitter;
        this.action = action;
        action.bind(emitter);
    }

    /**
     * Starts a method: the name is kept for the later exit traces, the wrapped emitter opens the
     * method, and only then is the "(Entry into" line emitted.
     */
    public void
    entry (String name, Location[] parameters) {
        // Stored before anything else so returnAndExit and throwAndExit, which can only follow
        // entry in the trace, print the same name; a second entry call overwrites it.
        this.name = name;
        emitter.entry(name, parameters);
        // Emitted after the wrapped emitter has opened the method, so the opening trace line
        // follows whatever that call sets up; for a method called run the line reads "(Entry into
        // run".
        action.emit("(Entry into " + name);
    }

    /**
     * Finishing the method is forwarded with no trace line, so the trace of a method ends at its
     * last exit or throw line rather than here.
     */
    public void end () {
        emitter.end();
    }

    /**
     * Comments, printed messages, breakpoints and loop-entry marks below go straight to the
     * wrapped emitter and leave no trace line of their own.
     */
    public void comment (String string) {
        emitter.comment(string);
    }

    public void printMessage (String message) {
        emitter.printMessage(message);
    }

    public void breakpoint (String message) {
        emitter.breakpoint(message);
    }

    public void markLoopEntry () {
        emitter.markLoopEntry();
    }

    /**
     * Label creation is delegated so labels come from the wrapped emitter; the same Label objects
     * then appear, through their toString, in every jump and branch trace below.
     */
    public Label newLabel () {
        return emitter.newLabel();
    }

    public Label newLabel (String name) {
        return emitter.newLabel(name);
    }

    /**
     * Places the label and then logs it, the one operation here whose trace line follows the
     * forwarded call; a label printing as L3 yields "-> L3".
     */
    public void label (Label label) {
        emitter.label(label);
        action.emit("-> " + label);
    }

    /**
     * Logs the returned locations and the closing exit line before forwarding, so both trace lines
     * precede whatever the wrapped emitter produces for the return.
     */
    public void returnAndExit (Type[] types, Location[] returnValues) {
        String returnStuff = "returnAndExit";
        // Appends one ", retval" part per location in array order; with two locations a and b the
        // line is "returnAndExit, retval a, retval b", and with none it is just "returnAndExit".
        for (int i = 0; i < returnValues.length; i++) {
            returnStuff += ", retval " + returnValues[i];
        }
        action.emit(returnStuff);
        // Closing counterpart of the "(Entry into" line, using the name kept by entry; for run it
        // reads ")Exit from run".
        action.emit(")Exit from " + name);
        emitter.returnAndExit(types, returnValues);
    }

    /**
     * Typical pattern used by most operations below: describe the step from the operand locations'
     * toString, hand it to the action, then forward the unchanged arguments.
     */
    public void copy (Location dest, Location source) {
        action.emit("copy of " + source + " to " + dest);
        emitter.copy(dest, source);
    }

    public void jump (Label dest) {
        action.emit("jump to " + dest);
        emitter.jump(dest);
    }

    public void loadNullConstant (Location dest) {
        action.emit("loadNullConstant to " + dest);
        emitter.loadNullConstant(dest);
    }

    /**
     * The trace line carries only the operation name; the constant and its destination go only to
     * the wrapped emitter, unlike the long, float and double variants that print both.
     */
    public void loadIntConstant (Location dest, int value) {
        action.emit("loadIntConstant");
        emitter.loadIntConstant(dest, value);
    }

    /**
     * The long value is concatenated in decimal, so a value of 5 into location d prints
     * "loadLongConstant of 5 to d".
     */
    public void loadLongConstant (Location dest, long value) {
        action.emit("loadLongConstant of " + value + " to " + dest);
        emitter.loadLongConstant(dest, value);
    }

    public void loadFloatConstant (Location dest, float value) {
        action.emit("loadFloatConstant of " + value + " to " + dest);
        emitter.loadFloatConstant(dest, value);
    }

    public void loadDoubleConstant (Location dest, double value) {
        action.emit("loadDoubleConstant of " + value + " to " + dest);
        emitter.loadDoubleConstant(dest, value);
    }

    /**
     * The string value and its constant-pool reference are forwarded but not logged; only the
     * destination shows in the trace.
     */
    public void loadStringConstant (Location dest, String value, ConstantPoolReference reference) {
        action.emit("loadStringConstant to " + dest);
        emitter.loadStringConstant(dest, value, reference);
    }

    /**
     * The trace names the handle before the pointer, while the call passes pointer first, matching
     * the dest-first order used throughout this interface.
     */
    public void dereferenceHandle (Location pointer, Location handle) {
        action.emit("dereferenceHandle of " + handle + " to " + pointer);
        emitter.dereferenceHandle(pointer, handle);
    }

    /**
     * Arithmetic operations take the destination first and two sources; the trace lists source1
     * before source2, so for subtraction, division and remainder the operand order given to the
     * wrapped emitter can be read back from the line.
     */
    public void addInt (Location dest, Location source1, Location source2) {
        action.emit("addInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.addInt(dest, source1, source2);
    }

    public void addLong (Location dest, Location source1, Location source2) {
        action.emit("addLong of " + source1 + " and " + source2 + " to " + dest);
        emitter.addLong(dest, source1, source2);
    }

    public void addFloat (Location dest, Location source1, Location source2) {
        action.emit("addFloat of " + source1 + " and " + source2 + " to " + dest);
        emitter.addFloat(dest, source1, source2);
    }

    public void addDouble (Location dest, Location source1, Location source2) {
        action.emit("addDouble of " + source1 + " and " + source2 + " result to " + dest);
        emitter.addDouble(dest, source1, source2);
    }

    /**
     * Same dest-first layout as addInt; since source1 and source2 are printed in call order, a
     * swapped pair shows up in the trace as swapped.
     */
    public void subInt (Location dest, Location source1, Location source2) {
        action.emit("subInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.subInt(dest, source1, source2);
    }

    public void subLong (Location dest, Location source1, Location source2) {
        action.emit("subLong of " + source1 + " and " + source2 + " to " + dest);
        emitter.subLong(dest, source1, source2);
    }

    public void subFloat (Location dest, Location source1, Location source2) {
        action.emit("subFloat of " + source1 + " and " + source2 + ", to " + dest);
        emitter.subFloat(dest, source1, source2);
    }

    public void subDouble (Location dest, Location source1, Location source2) {
        action.emit("subDouble of " + source1 + " and " + source2 + " result to " + dest);
        emitter.subDouble(dest, source1, source2);
    }

    public void mulInt (Location dest, Location source1, Location source2) {
        action.emit("mulInt of " + source1 + " and " + source2 + " to " + dest);
        emitter.mulInt(dest, source1, source2);
    }

    public void mulLong (Location dest, Location source1, Location source2) {
        action.emit("mulLong of " + source1 + " and " + source2 + " result to " + dest);
        emitter.mulLong(dest, source1, source2);
    }

    public void mulFloat (Location dest, Location source1, Location source2) {
        action.emit("mulFloat of " + source1 + " and " + source2 + ", to " + dest);
        emitter.mulFloat(dest, source1, source2);
    }

    public void mulDouble (Location dest, Location source1, Location source2) {
        action.emit("mulDouble of " + source1 + " and " + source2 + " result to " + dest);
        emitter.mulDouble(dest, source1, source2);
    }

    public void divInt (Location dest, Location source1, Location source2) {
        action.emit("divInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.divInt(dest, source1, source2);
    }

    public void divLong (Location dest, Location source1, Location source2) {
        action.emit("divLong of " + source1 + " and " + source2 + " result to " + dest);
        emitter.divLong(dest, source1, source2);
    }

    public void divFloat (Location dest, Location source1, Location source2) {
        action.emit("divFloat of " + source1 + " and " + source2 + ", to " + dest);
        emitter.divFloat(dest, source1, source2);
    }

    public void divDouble (Location dest, Location source1, Location source2) {
        action.emit("divDouble of " + source1 + " and " + source2 + " result to " + dest);
        emitter.divDouble(dest, source1, source2);
    }

    /**
     * Remainder variants follow the same layout; any failing-divisor handling belongs to the
     * wrapped emitter, as this method only describes and forwards.
     */
    public void remInt (Location dest, Location source1, Location source2) {
        action.emit("remInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.remInt(dest, source1, source2);
    }

    public void remLong (Location dest, Location source1, Location source2) {
        action.emit("remLong of " + source1 + " and " + source2 + " result to " + dest);
        emitter.remLong(dest, source1, source2);
    }

    public void remFloat (Location dest, Location source1, Location source2) {
        action.emit("remFloat of " + source1 + " and " + source2 + ", to " + dest);
        emitter.remFloat(dest, source1, source2);
    }

    public void remDouble (Location dest, Location source1, Location source2) {
        action.emit("remDouble of " + source1 + " and " + source2 + ", to " + dest);
        emitter.remDouble(dest, source1, source2);
    }

    /**
     * Unary operations take a destination and a single source, logged as "of source to dest".
     */
    public void negInt (Location dest, Location source) {
        action.emit("negInt of " + source + " to " + dest);
        emitter.negInt(dest, source);
    }

    public void negLong (Location dest, Location source) {
        action.emit("negLong of " + source + " to " + dest);
        emitter.negLong(dest, source);
    }

    public void negFloat (Location dest, Location source) {
        action.emit("negFloat of " + source + " to " + dest);
        emitter.negFloat(dest, source);
    }

    public void negDouble (Location dest, Location source) {
        action.emit("negDouble of " + source + " to " + dest);
        emitter.negDouble(dest, source);
    }

    /**
     * Two complement operations are kept apart in the trace by name; both forward the same dest
     * and source pair.
     */
    public void complementBoolean (Location dest, Location source) {
        action.emit("complementBoolean of " + source + " to " + dest);
        emitter.complementBoolean(dest, source);
    }

    public void complementCanonicalBoolean (Location dest, Location source) {
        action.emit("complementCanonicalBoolean of " + source + " to " + dest);
        emitter.complementCanonicalBoolean(dest, source);
    }

    /**
     * Shifts log the shifted value location first and the shift-count location second, in the
     * order they are passed on.
     */
    public void shiftIntLeft (Location dest, Location source1, Location source2) {
        action.emit("shiftIntLeft of " + source1 + " and " + source2 + " to " + dest);
        emitter.shiftIntLeft(dest, source1, source2);
    }

    public void shiftLongLeft (Location dest, Location source1, Location source2) {
        action.emit("shiftLongLeft of " + source1 + " and " + source2 + ", to " + dest);
        emitter.shiftLongLeft(dest, source1, source2);
    }

    public void shiftIntRight (Location dest, Location source1, Location source2) {
        action.emit("shiftIntRight of " + source1 + " and " + source2 + " to " + dest);
        emitter.shiftIntRight(dest, source1, source2);
    }

    public void shiftLongRight (Location dest, Location source1, Location source2) {
        action.emit("shiftLongRight of " + source1 + " and " + source2 + ", to " + dest);
        emitter.shiftLongRight(dest, source1, source2);
    }

    public void shiftUnsignedIntRight (Location dest, Location source1, Location source2) {
        action.emit("shiftUnsignedIntRight of " + source1 + " and " + source2 + ", to " + dest);
        emitter.shiftUnsignedIntRight(dest, source1, source2);
    }

    public void shiftUnsignedLongRight (Location dest, Location source1, Location source2) {
        action.emit("shiftUnsignedLongRight of " + source1 + " and " + source2 + ", to " + dest);
        emitter.shiftUnsignedLongRight(dest, source1, source2);
    }

    public void andInt (Location dest, Location source1, Location source2) {
        action.emit("andInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.andInt(dest, source1, source2);
    }

    public void andLong (Location dest, Location source1, Location source2) {
        action.emit("andLong of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.andLong(dest, source1, source2);
    }

    public void orInt (Location dest, Location source1, Location source2) {
        action.emit("orInt of " + source1 + " and " + source2 + " to " + dest);
        emitter.orInt(dest, source1, source2);
    }

    public void orLong (Location dest, Location source1, Location source2) {
        action.emit("orLong of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.orLong(dest, source1, source2);
    }

    public void xorInt (Location dest, Location source1, Location source2) {
        action.emit("xorInt of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.xorInt(dest, source1, source2);
    }

    public void xorLong (Location dest, Location source1, Location source2) {
        action.emit("xorLong of " + source1 + " and " + source2 + ", result to " + dest);
        emitter.xorLong(dest, source1, source2);
    }

    /**
     * Conversions log source then destination; each direction has its own method, so the trace
     * names the exact conversion requested.
     */
    public void convertIntToLong (Location dest, Location source) {
        action.emit("convertIntToLong of " + source + " to " + dest);
        emitter.convertIntToLong(dest, source);
    }

    public void convertIntToFloat (Location dest, Location source) {
        action.emit("convertIntToFloat of " + source + " to " + dest);
        emitter.convertIntToFloat(dest, source);
    }

    public void convertIntToDouble (Location dest, Location source) {
        action.emit("convertIntToDouble of " + source + " to " + dest);
        emitter.convertIntToDouble(dest, source);
    }

    public void convertLongToInt (Location dest, Location source) {
        action.emit("convertLongToInt of " + source + " to " + dest);
        emitter.convertLongToInt(dest, source);
    }

    public void convertLongToFloat (Location dest, Location source) {
        action.emit("convertLongToFloat of " + source + " to " + dest);
        emitter.convertLongToFloat(dest, source);
    }

    public void convertLongToDouble (Location dest, Location source) {
        action.emit("convertLongToDouble of " + source + " to " + dest);
        emitter.convertLongToDouble(dest, source);
    }

    public void convertFloatToInt (Location dest, Location source) {
        action.emit("convertFloatToInt of " + source + " to " + dest);
        emitter.convertFloatToInt(dest, source);
    }

    public void convertFloatToLong (Location dest, Location source) {
        action.emit("convertFloatToLong of " + source + " to " + dest);
        emitter.convertFloatToLong(dest, source);
    }

    public void convertFloatToDouble (Location dest, Location source) {
        action.emit("convertFloatToDouble of " + source + " to " + dest);
        emitter.convertFloatToDouble(dest, source);
    }

    public void convertDoubleToInt (Location dest, Location source) {
        action.emit("convertDoubleToInt of " + source + " to " + dest);
        emitter.convertDoubleToInt(dest, source);
    }

    public void convertDoubleToLong (Location dest, Location source) {
        action.emit("convertDoubleToLong of " + source + " to " + dest);
        emitter.convertDoubleToLong(dest, source);
    }

    public void convertDoubleToFloat (Location dest, Location source) {
        action.emit("convertDoubleToFloat of " + source + " to " + dest);
        emitter.convertDoubleToFloat(dest, source);
    }

    /**
     * Narrowing from int to byte, char or short is logged in the same way; the truncation itself
     * is left to the wrapped emitter.
     */
    public void convertIntToByte (Location dest, Location source) {
        action.emit("convertIntToByte of " + source + " to " + dest);
        emitter.convertIntToByte(dest, source);
    }

    public void convertIntToChar (Location dest, Location source) {
        action.emit("convertIntToChar of " + source + " to " + dest);
        emitter.convertIntToChar(dest, source);
    }

    public void convertIntToShort (Location dest, Location source) {
        action.emit("convertIntToShort of " + source + " to " + dest);
        emitter.convertIntToShort(dest, source);
    }

    /**
     * Compare-with-zero branches take one value and a target label; the trace shows the value
     * location and the label the branch goes to.
     */
    public void ifIntEqualZeroJump (Location value, Label dest) {
        action.emit("ifIntEqualZeroJump of " + value + " to " + dest);
        emitter.ifIntEqualZeroJump(value, dest);
    }

    public void ifIntNotEqualZeroJump (Location value, Label dest) {
        action.emit("ifIntNotEqualZeroJump of " + value + " to " + dest);
        emitter.ifIntNotEqualZeroJump(value, dest);
    }

    public void ifIntLessThanZeroJump (Location value, Label dest) {
        action.emit("ifIntLessThanZeroJump of " + value + " to " + dest);
        emitter.ifIntLessThanZeroJump(value, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump (Location value, Label dest) {
        action.emit("ifIntGreaterThanOrEqualZeroJump of " + value + " to " + dest);
        emitter.ifIntGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifIntGreaterThanZeroJump (Location value, Label dest) {
        action.emit("ifIntGreaterThanZeroJump of " + value + " to " + dest);
        emitter.ifIntGreaterThanZeroJump(value, dest);
    }

    /**
     * From here the int branches add ", ifso to" before the label, naming the label taken when the
     * test holds.
     */
    public void ifIntLessThanOrEqualZeroJump (Location value, Label dest) {
        action.emit("ifIntLessThanOrEqualZeroJump of " + value + ", ifso to " + dest);
        emitter.ifIntLessThanOrEqualZeroJump(value, dest);
    }

    /**
     * Two-operand int branches log v1 then v2 in the order forwarded, so for ordered tests the
     * trace shows which side is first.
     */
    public void ifIntEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntEqualJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntEqualJump(v1, v2, dest);
    }

    public void ifIntNotEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntNotEqualJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntNotEqualJump(v1, v2, dest);
    }

    public void ifIntLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntLessThanJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntLessThanJump(v1, v2, dest);
    }

    public void ifIntGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntGreaterThanOrEqualJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifIntGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntGreaterThanJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntGreaterThanJump(v1, v2, dest);
    }

    public void ifIntLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntLessThanOrEqualJump of " + v1 + " and " + v2 + ", ifso to " + dest);
        emitter.ifIntLessThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Only the operation name is logged for this test; the two locations and the target go only to
     * the wrapped emitter, while the negated form below prints all three.
     */
    public void ifIntInBoundsJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntInBoundsJump");
        emitter.ifIntInBoundsJump(v1, v2, dest);
    }

    public void ifIntNotInBoundsJump (Location v1, Location v2, Label dest) {
        action.emit("ifIntNotInBoundsJump of " + v1 + " and " + v2 + " ifso to " + dest);
        emitter.ifIntNotInBoundsJump(v1, v2, dest);
    }

    /**
     * The long branches mirror the int ones but print a plain "to" before the label.
     */
    public void ifLongEqualZeroJump (Location value, Label dest) {
        action.emit("ifLongEqualZeroJump of " + value + " to " + dest);
        emitter.ifLongEqualZeroJump(value, dest);
    }

    public void ifLongNotEqualZeroJump (Location value, Label dest) {
        action.emit("ifLongNotEqualZeroJump of " + value + " to " + dest);
        emitter.ifLongNotEqualZeroJump(value, dest);
    }

    public void ifLongLessThanZeroJump (Location value, Label dest) {
        action.emit("ifLongLessThanZeroJump of " + value + " to " + dest);
        emitter.ifLongLessThanZeroJump(value, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump (Location value, Label dest) {
        action.emit("ifLongGreaterThanOrEqualZeroJump of " + value + " to " + dest);
        emitter.ifLongGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifLongGreaterThanZeroJump (Location value, Label dest) {
        action.emit("ifLongGreaterThanZeroJump of " + value + " to " + dest);
        emitter.ifLongGreaterThanZeroJump(value, dest);
    }

    public void ifLongLessThanOrEqualZeroJump (Location value, Label dest) {
        action.emit("ifLongLessThanOrEqualZeroJump of " + value + " to " + dest);
        emitter.ifLongLessThanOrEqualZeroJump(value, dest);
    }

    public void ifLongEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongEqualJump(v1, v2, dest);
    }

    public void ifLongNotEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongNotEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongNotEqualJump(v1, v2, dest);
    }

    public void ifLongLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongLessThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongLessThanJump(v1, v2, dest);
    }

    public void ifLongGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongGreaterThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifLongGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongGreaterThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongGreaterThanJump(v1, v2, dest);
    }

    public void ifLongLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifLongLessThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifLongLessThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Float and double comparisons come in if and unless pairs; each is traced under its own name,
     * so the trace shows which of the two was requested for a given test.
     */
    public void ifFloatEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifFloatEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifFloatEqualJump(v1, v2, dest);
    }

    public void unlessFloatEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessFloatEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessFloatEqualJump(v1, v2, dest);
    }

    public void ifFloatLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifFloatLessThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifFloatLessThanJump(v1, v2, dest);
    }

    public void unlessFloatLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("unlessFloatLessThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessFloatLessThanJump(v1, v2, dest);
    }

    public void ifFloatLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifFloatLessThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessFloatLessThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifFloatGreaterThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifFloatGreaterThanJump(v1, v2, dest);
    }

    /**
     * Some float and double branches log only the name and target label, leaving the compared
     * locations out of the trace.
     */
    public void unlessFloatGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("unlessFloatGreaterThanJump to " + dest);
        emitter.unlessFloatGreaterThanJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifFloatGreaterThanOrEqualJump to " + dest);
        emitter.ifFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessFloatGreaterThanOrEqualJump to " + dest);
        emitter.unlessFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifDoubleEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifDoubleEqualJump(v1, v2, dest);
    }

    public void unlessDoubleEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessDoubleEqualJump to " + dest);
        emitter.unlessDoubleEqualJump(v1, v2, dest);
    }

    public void ifDoubleLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifDoubleLessThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifDoubleLessThanJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanJump (Location v1, Location v2, Label dest) {
        action.emit("unlessDoubleLessThanJump to " + dest);
        emitter.unlessDoubleLessThanJump(v1, v2, dest);
    }

    public void ifDoubleLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifDoubleLessThanOrEqualJump to " + dest);
        emitter.ifDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessDoubleLessThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("ifDoubleGreaterThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifDoubleGreaterThanJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanJump (Location v1, Location v2, Label dest) {
        action.emit("unlessDoubleGreaterThanJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessDoubleGreaterThanJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifDoubleGreaterThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.ifDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanOrEqualJump (Location v1, Location v2, Label dest) {
        action.emit("unlessDoubleGreaterThanOrEqualJump of " + v1 + " and " + v2 + " to " + dest);
        emitter.unlessDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Reference branches compare two locations; the equal form prints both, while the not-equal
     * form below prints only its name.
     */
    public void ifRefEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifRefEqualJump of locations " + v1 + " and " + v2 + " to " + dest);
        emitter.ifRefEqualJump(v1, v2, dest);
    }

    public void ifRefNotEqualJump (Location v1, Location v2, Label dest) {
        action.emit("ifRefNotEqualJump");
        emitter.ifRefNotEqualJump(v1, v2, dest);
    }

    /**
     * The static type and constant-pool reference are forwarded but not logged; the trace gives
     * the tested value's location and the branch label.
     */
    public void ifInstanceOfJump (Location value, ReferenceType type, ConstantPoolReference reference, Label dest) {
        action.emit("ifInstanceOfJump, value location is " + value + " target is " + dest);
        emitter.ifInstanceOfJump(value, type, reference, dest);
    }

    public void ifNotInstanceOfJump (Location value, ReferenceType type, ConstantPoolReference reference, Label dest) {
        action.emit("ifNotInstanceOfJump, value location is " + value + " target is " + dest);
        emitter.ifNotInstanceOfJump(value, type, reference, dest);
    }

    /**
     * The dynamic forms take the class from a location instead of a fixed type, so the trace
     * prints both locations along with the target.
     */
    public void ifInstanceOfDynamicJump (Location object, Location clazz, Label dest) {
        action.emit("ifInstanceOfDynamicJump, object location is " + object + ", class is " + clazz + " target is " + dest);
        emitter.ifInstanceOfDynamicJump(object, clazz, dest);
    }

    public void ifNotInstanceOfDynamicJump (Location object, Location clazz, Label dest) {
        action.emit("ifNotInstanceOfDynamicJump, object location is " + object + ", class is " + clazz + " target is " + dest);
        emitter.ifNotInstanceOfDynamicJump(object, clazz, dest);
    }

    /**
     * Logs the array and destination locations, then forwards them in dest-first order.
     */
    public void getArrayElementClass (Location dest, Location array) {
        action.emit("getArrayElementClass, array location is " + array + " dest is " + dest);
        emitter.getArrayElementClass(dest, array);
    }

    /**
     * Static field writes print the field through its toString followed by the value location,
     * shaped like an assignment.
     */
    public void putStatic (Field field, ConstantPoolReference reference, Location value) {
        action.emit("putStatic " + field + " = " + value);
        emitter.putStatic(field, reference, value);
    }

    /**
     * Written as an assignment with the destination on the left, for example "d = getStatic f".
     */
    public void getStatic (Location dest, Field field, ConstantPoolReference reference) {
        action.emit(dest + " = getStatic " + field);
        emitter.getStatic(dest, field, reference);
    }

    /**
     * Null tests take a single reference location and the label taken when the test holds.
     */
    public void ifRefEqualNullJump (Location value, Label dest) {
        action.emit("ifRefEqualNullJump of " + value + " to " + dest);
        emitter.ifRefEqualNullJump(value, dest);
    }

    public void ifRefNotEqualNullJump (Location value, Label dest) {
        action.emit("ifRefNotEqualNullJump of " + value + " to " + dest);
        emitter.ifRefNotEqualNullJump(value, dest);
    }

    /**
     * The offset is looked up before anything is forwarded, so if the lookup fails the
     * CodeGenerationException leaves both the trace and the wrapped emitter without this store.
     */
    public void putField (Location object, Field field, ConstantPoolReference reference, Location value) {
        action.emit("putField of " + value + " to object " + object + " at offset " +
            getFieldOffset(field));
        emitter.putField(object, field, reference, value);
    }

    /**
     * Besides the offset, this line prints the destination's allocation size; both are read before
     * forwarding, so a failing offset lookup stops the load here.
     */
    public void getField (Location dest, Field field, ConstantPoolReference reference, Location object) {
        action.emit("getField of " + object + ", to " + dest + " at offset " +
            getFieldOffset(field) + " of size " + dest.getAllocSize());
        emitter.getField(dest, field, reference, object);
    }

    public void arrayLength (Location dest, Location object) {
        action.emit("arrayLength of " + object + " to " + dest);
        emitter.arrayLength(dest, object);
    }

    /**
     * Array access logs the array, index, destination and element type; the element type object is
     * printed through its toString.
     */
    public void arrayLoad (Location dest, Location array, JavaType elementType,
        Location index)
    {
        action.emit("arrayLoad, array at " + array + " index at " + index +
            " dest to " + dest + " type is " + elementType);
        emitter.arrayLoad(dest, array, elementType, index);
    }

    /**
     * Store form of the above: array, index and value locations plus element type, with the value
     * being written last in the argument list.
     */
    public void arrayStore (Location array, JavaType elementType,
        Location index, Location value)
    {
        action.emit("arrayStore, array at " + array + " index at " + index +
            " value at " + value + " type is " + elementType);
        emitter.arrayStore(array, elementType, index, value);
    }

    /**
     * Allocation, like the invoke and class-initialization calls, takes a success label, an
     * exception label and a fall-through flag, all forwarded unchanged.
     */
    public void newObject (Location dest, Metaclass metaclass,
        ConstantPoolReference reference, Label successLabel,
        Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        // The flag picks the tail of the line: with it set and exception label E the line ends "if
        // failure: E continue iff successful"; with it clear and success label S it ends "if
        // failure: E if success: S".
        action.emit("newObject of " + metaclass.getName() + " to " + dest +
            ", if failure: " +
            exceptionLabel + (fallThroughOnSuccess ? " continue iff successful" :
            " if success: " + successLabel));
        emitter.newObject(dest, metaclass, reference, successLabel,
            exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Only the count location and destination are logged; the array type and both labels are
     * forwarded without appearing in the trace.
     */
    public void newArray (Location dest, ArrayType type,
        ConstantPoolReference reference, Location count, Label successLabel,
        Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        action.emit("newArray count in " + count + " result to " + dest);
        emitter.newArray(dest, type, reference, count, successLabel,
            exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Only the destination is logged; the sizes array, one location per dimension, is forwarded as
     * given.
     */
    public void multiNewArray (Location dest, ArrayType type,
        ConstantPoolReference reference, Location[] sizes,
        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        action.emit("multiNewArray result to " + dest);
        emitter.multiNewArray(dest, type, reference, sizes,
            successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeVirtual (Location dest, Location object, Method method,
        ConstantPoolReference reference, Location[] arguments,
        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        method.getName();
        // The line names the method by getName, then the receiver location and destination.
        String logString = "invokeVirtual of " + method.getName() + ", " +
            "object at " + object + ", to " + dest;
        // The arguments suffix is added only for a non-empty array, so a call with no arguments
        // ends at the destination; with arguments a and b the suffix is ", with arguments: a b". A
        // null array fails at the length read.
        if (arguments.length > 0) {
            logString += ", with arguments:";
            for (int i = 0; i < arguments.length; i++) {
                logString += " " + arguments[i];
            }
        }
        action.emit(logString);
        emitter.invokeVirtual(dest, object, method, reference, arguments,
            successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Interface calls log just the method name and destination; the receiver and arguments are
     * forwarded but not printed.
     */
    public void invokeInterface (Location dest, Location object, Method method,
        ConstantPoolReference reference, Location[] arguments,
        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        action.emit("invokeInterface of " + method.getName() +
            ", result to " + dest);
        emitter.invokeInterface(dest, object, method, reference, arguments,
            successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Same trace layout as invokeVirtual, except that the destination is introduced as "result
     * to".
     */
    public void invokeDirect (Location dest, Location object, Method method,
        ConstantPoolReference reference, Location[] arguments,
        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        String logString = "invokeDirect of " + method.getName() + ", " +
            "object at " + object + ", result to " + dest;
        if (arguments.length > 0) {
            logString += ", with arguments:";
            for (int i = 0; i < arguments.length; i++) {
                logString += " " + arguments[i];
            }
        }
        action.emit(logString);
        emitter.invokeDirect(dest, object, method, reference, arguments,
            successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Static calls have no receiver, so the line holds the method name, destination and, when any
     * are passed, the argument locations.
     */
    public void invokeStatic (Location dest, Method method,
        ConstantPoolReference reference, Location[] arguments,
        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        String logString = "invokeStatic of " + method.getName() + ", result to " + dest;
        if (arguments.length > 0) {
            logString += ", with arguments:";
            for (int i = 0; i < arguments.length; i++) {
                logString += " " + arguments[i];
            }
        }
        action.emit(logString);
        emitter.invokeStatic(dest, method, reference, arguments,
            successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * The metaclass is printed through its toString; the labels and flag follow the same success
     * or exception scheme as newObject.
     */
    public void initializeClass (Metaclass metaclass,
        ConstantPoolReference reference, Label successLabel,
        Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        action.emit("initializeClass " + metaclass);
        emitter.initializeClass(metaclass, reference, successLabel,
            exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Monitor entry and exit are each logged with the object location and forwarded; pairing them
     * is left to the caller.
     */
    public void enterMonitor (Location object) {
        action.emit("enterMonitor of " + object);
        emitter.enterMonitor(object);
    }

    public void exitMonitor (Location object) {
        action.emit("exitMonitor of " + object);
        emitter.exitMonitor(object);
    }

    /**
     * Also closes the method in the trace with ")", like returnAndExit, using the name stored by
     * entry and the exception's location.
     */
    public void throwAndExit (Location exception) {
        action.emit(")throwAndExit from " + name + " of exception at " + exception);
        emitter.throwAndExit(exception);
    }

    /**
     * Shaped as an assignment, "d = getPendingException()", before forwarding.
     */
    public void getPendingException (Location dest) {
        action.emit(dest + " = getPendingException()");
        emitter.getPendingException(dest);
    }

    /**
     * Prints the exception metaclass and destination, then forwards them in dest-first order.
     */
    public void loadKnownException (Location dest, Metaclass exceptionType) {
        action.emit("loadKnownException of " + exceptionType + " to " + dest);
        emitter.loadKnownException(dest, exceptionType);
    }

    /**
     * Only the selector is logged; lo, the label array and the default label go to the wrapped
     * emitter untouched.
     */
    public void tableSwitch (Location selector, int lo, Label[] targetLabels,
        Label defaultLabel)
    {
        action.emit("tableSwitch of " + selector);
        emitter.tableSwitch(selector, lo, targetLabels, defaultLabel);
    }

    /**
     * Only the fixed word is logged; selector, values, labels and default label are forwarded
     * without appearing in the trace.
     */
    public void lookupSwitch (Location selector, int[] targetValues,
        Label[] targetLabels, Label defaultLabel)
    {
        action.emit("lookupswitch");
        emitter.lookupSwitch(selector, targetValues, targetLabels, defaultLabel);
    }

    /**
     * Declared final so subclasses cannot change it; the answer always comes from the wrapped
     * emitter, so wrapping does not alter cycle counting.
     */
    public final boolean isCountingCycles () {
        return emitter.isCountingCycles();
    }

    /**
     * Starting and reporting cycle counters are forwarded with no trace line.
     */
    public void startCycleCounter (int index) {
        emitter.startCycleCounter(index);
    }

    public void reportCycleCounter () {
        emitter.reportCycleCounter();
    }

    /**
     * Reads the field's instance offset for the putField and getField trace lines, turning a
     * MetaclassLoaderException into a CodeGenerationException so callers see only the
     * code-generation exception type.
     */
    private int getFieldOffset (Field field) {
        try {
            return field.getInstanceOffset();
        } catch (MetaclassLoaderException e) {
            // The new exception carries the loader exception only as text in its message, formed
            // by string concatenation through its toString.
            throw new CodeGenerationException("getInstanceOffset failed: " + e);
        }
    }
}
