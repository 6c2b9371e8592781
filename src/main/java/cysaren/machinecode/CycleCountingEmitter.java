/*
 * Wraps a JavaOpEmitter so that each code-generating operation is bracketed by counter calls on
 * the wrapped emitter: first reportCycleCounter, then startCycleCounter with an index fixed for
 * that kind of operation, and only then the operation itself with its arguments unchanged.
 * Bookkeeping calls (comments, messages, breakpoints, labels, loop marks, entry and end) are
 * forwarded with no counter calls, so they fall inside the span of the last counted operation.
 * Indices run from 5 to 149, and each belongs to one method, except 39, which both boolean
 * complements share; the two instance-of tests pick one of four indices from the kind of target
 * type. All counter state lives in the wrapped emitter, and the report/start pairs are issued
 * whether or not its isCountingCycles returns true.
 */
package cysaren.machinecode;

import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.Counters;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/*
 * Wraps another emitter: before each operation it reports the running cycle counter
 * and starts the counter belonging to that operation.
 */
final public class CycleCountingEmitter implements JavaOpEmitter, Counters {
    /**
     * The only state: every call, counted or not, goes to this emitter, so labels, counters and
     * output all belong to it. It is fixed at construction and never replaced.
     */
    private final JavaOpEmitter emitter;

    /**
     * No null check here; a null emitter is stored as is, and the first forwarded call then fails
     * with a NullPointerException.
     */
    public CycleCountingEmitter(JavaOpEmitter emitter) {
        this.emitter = emitter;
    }

    /**
     * Comments, messages and breakpoints issue no report or start, so any code they emit is
     * counted under whatever index was started last.
     */
    public void comment(String string) {
        emitter.comment(string);
    }

    /**
     * Forwarded unchanged with no counter calls, for the same reason as comment.
     */
    public void printMessage(String message) {
        emitter.printMessage(message);
    }

    public void breakpoint(String message) {
        emitter.breakpoint(message);
    }

    /**
     * Labels are created by the wrapped emitter and returned as is, so a label made here can be
     * passed to label, jump or any branch below, which forward it unchanged.
     */
    public Label newLabel(final String name) {
        return emitter.newLabel(name);
    }

    public Label newLabel() {
        return emitter.newLabel();
    }

    /**
     * Placing a label issues no report or start; code emitted after a label stays under the index
     * last started in emission order, until the next counted operation.
     */
    public void label(Label label) {
        emitter.label(label);
    }

    /**
     * Loop-entry marks are forwarded uncounted, like labels.
     */
    public void markLoopEntry() {
        emitter.markLoopEntry();
    }

    /**
     * Method entry starts no counter, so the first counted operation in the body issues the first
     * report of this method, covering whatever the wrapped emitter had running at that point.
     */
    public void entry(String name, Location[] parameters) {
        emitter.entry(name, parameters);
    }

    /**
     * No closing report is issued at the end of a method; the last span is the one opened by the
     * final counted operation, often 5 from returnAndExit or 144 from throwAndExit.
     */
    public void end() {
        emitter.end();
    }

    public void returnAndExit(Type[] types, Location[] returnValues) {
        // Every counted method below uses the same order: report, then start, then the operation.
        // The report closes the running span before a new index replaces it, and starting before
        // delegating puts the operation's own code under its index. Return uses 5, the lowest
        // index in this class.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(5);
        emitter.returnAndExit(types, returnValues);
    }

    public void copy(Location dest, Location source) {
        // Copies use index 6. The Location arguments are passed through untouched; their kind does
        // not change the index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(6);
        emitter.copy(dest, source);
    }

    public void jump(Label dest) {
        // Unconditional jumps use index 7. The start is emitted before the jump, so the span is
        // already open when control leaves for dest.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(7);
        emitter.jump(dest);
    }

    public void dereferenceHandle(Location dest, Location source) {
        // Handle dereferences use index 8.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(8);
        emitter.dereferenceHandle(dest, source);
    }

    public void loadNullConstant(Location dest) {
        // Constant loads use one index per constant kind, 9 for null through 14 for strings, in
        // the order null, int, long, float, double, string. The value itself never selects the
        // index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(9);
        emitter.loadNullConstant(dest);
    }

    public void loadIntConstant(Location dest, int value) {
        // Index 10 for any int value; loading 0 and loading 1000000 both start counter 10.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(10);
        emitter.loadIntConstant(dest, value);
    }

    public void loadLongConstant(Location dest, long value) {
        // Long constants use 11.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(11);
        emitter.loadLongConstant(dest, value);
    }

    public void loadFloatConstant(Location dest, float value) {
        // Float constants use 12.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(12);
        emitter.loadFloatConstant(dest, value);
    }

    public void loadDoubleConstant(Location dest, double value) {
        // Double constants use 13.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(13);
        emitter.loadDoubleConstant(dest, value);
    }

    public void loadStringConstant(Location dest, String value,
                                   ConstantPoolReference reference) {
        // String constants use 14; the string and its constant-pool reference are forwarded
        // unchanged and do not affect the index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(14);
        emitter.loadStringConstant(dest, value, reference);
    }

    public void addInt(Location dest, Location source1, Location source2) {
        // Binary arithmetic uses four consecutive indices per operator in the order int, long,
        // float, double: add 15-18, sub 19-22, mul 23-26, div 27-30, rem 31-34. For example
        // divLong is 27 + 1 = 28 and remDouble is 31 + 3 = 34.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(15);
        emitter.addInt(dest, source1, source2);
    }

    public void addLong(Location dest, Location source1, Location source2) {
        // Long addition: 15 + 1 = 16.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(16);
        emitter.addLong(dest, source1, source2);
    }

    public void addFloat(Location dest, Location source1, Location source2) {
        // Float addition: 15 + 2 = 17.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(17);
        emitter.addFloat(dest, source1, source2);
    }

    public void addDouble(Location dest, Location source1, Location source2) {
        // Double addition: 15 + 3 = 18.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(18);
        emitter.addDouble(dest, source1, source2);
    }

    public void subInt(Location dest, Location source1, Location source2) {
        // Subtraction block starts at 19 with int.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(19);
        emitter.subInt(dest, source1, source2);
    }

    public void subLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(20);
        emitter.subLong(dest, source1, source2);
    }

    public void subFloat(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(21);
        emitter.subFloat(dest, source1, source2);
    }

    public void subDouble(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(22);
        emitter.subDouble(dest, source1, source2);
    }

    public void mulInt(Location dest, Location source1, Location source2) {
        // Multiplication block starts at 23 with int.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(23);
        emitter.mulInt(dest, source1, source2);
    }

    public void mulLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(24);
        emitter.mulLong(dest, source1, source2);
    }

    public void mulFloat(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(25);
        emitter.mulFloat(dest, source1, source2);
    }

    public void mulDouble(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(26);
        emitter.mulDouble(dest, source1, source2);
    }

    public void divInt(Location dest, Location source1, Location source2) {
        // Division block starts at 27. Whatever code the wrapped emitter produces for the
        // division, including any helper sequence, falls under 27 until the next counted
        // operation.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(27);
        emitter.divInt(dest, source1, source2);
    }

    public void divLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(28);
        emitter.divLong(dest, source1, source2);
    }

    public void divFloat(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(29);
        emitter.divFloat(dest, source1, source2);
    }

    public void divDouble(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(30);
        emitter.divDouble(dest, source1, source2);
    }

    public void remInt(Location dest, Location source1, Location source2) {
        // Remainder block starts at 31 with int.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(31);
        emitter.remInt(dest, source1, source2);
    }

    public void remLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(32);
        emitter.remLong(dest, source1, source2);
    }

    public void remFloat(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(33);
        emitter.remFloat(dest, source1, source2);
    }

    public void remDouble(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(34);
        emitter.remDouble(dest, source1, source2);
    }

    public void negInt(Location dest, Location source) {
        // Negation follows the same int, long, float, double order at 35-38; negDouble is 35 + 3 =
        // 38.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(35);
        emitter.negInt(dest, source);
    }

    public void negLong(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(36);
        emitter.negLong(dest, source);
    }

    public void negFloat(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(37);
        emitter.negFloat(dest, source);
    }

    public void negDouble(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(38);
        emitter.negDouble(dest, source);
    }

    public void complementBoolean(Location dest, Location source) {
        // Boolean complement uses 39, the single index in this class used by two methods.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(39);
        emitter.complementBoolean(dest, source);
    }

    // shares the counter and the implementation of complementBoolean
    public void complementCanonicalBoolean(Location dest, Location source) {
        // Counts from both complement methods merge under 39; the wrapped emitter's
        // complementCanonicalBoolean is never called through this wrapper.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(39);
        emitter.complementBoolean(dest, source);
    }

    public void shiftIntLeft(Location dest, Location source1, Location source2) {
        // Shifts use int/long pairs: left 40/41, signed right 42/43, unsigned right 44/45. The
        // shift amount in source2 does not affect the index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(40);
        emitter.shiftIntLeft(dest, source1, source2);
    }

    public void shiftLongLeft(Location dest, Location source1,
                              Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(41);
        emitter.shiftLongLeft(dest, source1, source2);
    }

    public void shiftIntRight(Location dest, Location source1,
                              Location source2) {
        // Signed right shift, int: 42.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(42);
        emitter.shiftIntRight(dest, source1, source2);
    }

    public void shiftLongRight(Location dest, Location source1,
                               Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(43);
        emitter.shiftLongRight(dest, source1, source2);
    }

    public void shiftUnsignedIntRight(Location dest, Location source1, Location source2) {
        // Unsigned right shift, int: 44; the long form follows at 45.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(44);
        emitter.shiftUnsignedIntRight(dest, source1, source2);
    }

    public void shiftUnsignedLongRight(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(45);
        emitter.shiftUnsignedLongRight(dest, source1, source2);
    }

    public void andInt(Location dest, Location source1, Location source2) {
        // Bitwise operators use int/long pairs: and 46/47, or 48/49, xor 50/51.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(46);
        emitter.andInt(dest, source1, source2);
    }

    public void andLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(47);
        emitter.andLong(dest, source1, source2);
    }

    public void orInt(Location dest, Location source1, Location source2) {
        // Or, int: 48.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(48);
        emitter.orInt(dest, source1, source2);
    }

    public void orLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(49);
        emitter.orLong(dest, source1, source2);
    }

    public void xorInt(Location dest, Location source1, Location source2) {
        // Xor, int: 50.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(50);
        emitter.xorInt(dest, source1, source2);
    }

    public void xorLong(Location dest, Location source1, Location source2) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(51);
        emitter.xorLong(dest, source1, source2);
    }

    public void convertIntToLong(Location dest, Location source) {
        // Conversions between the four wide types use 52-63, grouped by source type in the order
        // int, long, float, double, each listing its targets in the order int, long, float, double
        // minus itself. Example: the float group starts at 58, so float to int is 58, to long 59,
        // to double 60.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(52);
        emitter.convertIntToLong(dest, source);
    }

    public void convertIntToFloat(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(53);
        emitter.convertIntToFloat(dest, source);
    }

    public void convertIntToDouble(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(54);
        emitter.convertIntToDouble(dest, source);
    }

    public void convertLongToInt(Location dest, Location source) {
        // Long group starts at 55 with the int target.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(55);
        emitter.convertLongToInt(dest, source);
    }

    public void convertLongToFloat(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(56);
        emitter.convertLongToFloat(dest, source);
    }

    public void convertLongToDouble(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(57);
        emitter.convertLongToDouble(dest, source);
    }

    public void convertFloatToInt(Location dest, Location source) {
        // Float group starts at 58.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(58);
        emitter.convertFloatToInt(dest, source);
    }

    public void convertFloatToLong(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(59);
        emitter.convertFloatToLong(dest, source);
    }

    public void convertFloatToDouble(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(60);
        emitter.convertFloatToDouble(dest, source);
    }

    public void convertDoubleToInt(Location dest, Location source) {
        // Double group starts at 61; double to float ends the block at 63.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(61);
        emitter.convertDoubleToInt(dest, source);
    }

    public void convertDoubleToLong(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(62);
        emitter.convertDoubleToLong(dest, source);
    }

    public void convertDoubleToFloat(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(63);
        emitter.convertDoubleToFloat(dest, source);
    }

    public void convertIntToByte(Location dest, Location source) {
        // Narrowing int conversions use 64 for byte, 65 for char and 66 for short.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(64);
        emitter.convertIntToByte(dest, source);
    }

    public void convertIntToChar(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(65);
        emitter.convertIntToChar(dest, source);
    }

    public void convertIntToShort(Location dest, Location source) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(66);
        emitter.convertIntToShort(dest, source);
    }

// Branching

    public void ifIntEqualZeroJump(Location value, Label dest) {
        // Int comparisons against zero use 67-72 in the order equal, not equal, less,
        // greater-or-equal, greater, less-or-equal. The two-operand int forms use 73-78 in the
        // same order, and the long forms repeat both layouts at 81-86 and 87-92. The start is
        // emitted before the branch, so taken and fall-through paths both continue under the same
        // index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(67);
        emitter.ifIntEqualZeroJump(value, dest);
    }

    public void ifIntNotEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(68);
        emitter.ifIntNotEqualZeroJump(value, dest);
    }

    public void ifIntLessThanZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(69);
        emitter.ifIntLessThanZeroJump(value, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(70);
        emitter.ifIntGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifIntGreaterThanZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(71);
        emitter.ifIntGreaterThanZeroJump(value, dest);
    }

    public void ifIntLessThanOrEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(72);
        emitter.ifIntLessThanOrEqualZeroJump(value, dest);
    }

    public void ifIntEqualJump(Location v1, Location v2, Label dest) {
        // Two-operand int block: 73 + position in the order above; ifIntGreaterThanJump is 73 + 4
        // = 77.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(73);
        emitter.ifIntEqualJump(v1, v2, dest);
    }

    public void ifIntNotEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(74);
        emitter.ifIntNotEqualJump(v1, v2, dest);
    }

    public void ifIntLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(75);
        emitter.ifIntLessThanJump(v1, v2, dest);
    }

    public void ifIntGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(76);
        emitter.ifIntGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifIntGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(77);
        emitter.ifIntGreaterThanJump(v1, v2, dest);
    }

    public void ifIntLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(78);
        emitter.ifIntLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifIntInBoundsJump(Location v1, Location v2, Label dest) {
        // The two bounds tests sit between the int and long blocks, at 79 and 80.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(79);
        emitter.ifIntInBoundsJump(v1, v2, dest);
    }

    public void ifIntNotInBoundsJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(80);
        emitter.ifIntNotInBoundsJump(v1, v2, dest);
    }

    public void ifLongEqualZeroJump(Location value, Label dest) {
        // Long-versus-zero block starts at 81, mirroring the int block at 67.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(81);
        emitter.ifLongEqualZeroJump(value, dest);
    }

    public void ifLongNotEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(82);
        emitter.ifLongNotEqualZeroJump(value, dest);
    }

    public void ifLongLessThanZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(83);
        emitter.ifLongLessThanZeroJump(value, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(84);
        emitter.ifLongGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifLongGreaterThanZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(85);
        emitter.ifLongGreaterThanZeroJump(value, dest);
    }

    public void ifLongLessThanOrEqualZeroJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(86);
        emitter.ifLongLessThanOrEqualZeroJump(value, dest);
    }

    public void ifLongEqualJump(Location v1, Location v2, Label dest) {
        // Two-operand long block: ifLongGreaterThanJump is 87 + 4 = 91.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(87);
        emitter.ifLongEqualJump(v1, v2, dest);
    }

    public void ifLongNotEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(88);
        emitter.ifLongNotEqualJump(v1, v2, dest);
    }

    public void ifLongLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(89);
        emitter.ifLongLessThanJump(v1, v2, dest);
    }

    public void ifLongGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(90);
        emitter.ifLongGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifLongGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(91);
        emitter.ifLongGreaterThanJump(v1, v2, dest);
    }

    public void ifLongLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(92);
        emitter.ifLongLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifFloatEqualJump(Location v1, Location v2, Label dest) {
        // Float branches use 93-102 in if/unless pairs for equal, less, less-or-equal, greater,
        // greater-or-equal, each unless form one above its if form. Double branches repeat the
        // layout 10 higher at 103-112, so unlessDoubleLessThanJump is 96 + 10 = 106.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(93);
        emitter.ifFloatEqualJump(v1, v2, dest);
    }

    public void unlessFloatEqualJump(Location v1, Location v2, Label dest) {
        // Unless form of float equality: 93 + 1 = 94.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(94);
        emitter.unlessFloatEqualJump(v1, v2, dest);
    }

    public void ifFloatLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(95);
        emitter.ifFloatLessThanJump(v1, v2, dest);
    }

    public void unlessFloatLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(96);
        emitter.unlessFloatLessThanJump(v1, v2, dest);
    }

    public void ifFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(97);
        emitter.ifFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(98);
        emitter.unlessFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(99);
        emitter.ifFloatGreaterThanJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(100);
        emitter.unlessFloatGreaterThanJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(101);
        emitter.ifFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(102);
        emitter.unlessFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleEqualJump(Location v1, Location v2, Label dest) {
        // Double block starts at 103, ten above the matching float branch.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(103);
        emitter.ifDoubleEqualJump(v1, v2, dest);
    }

    public void unlessDoubleEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(104);
        emitter.unlessDoubleEqualJump(v1, v2, dest);
    }

    public void ifDoubleLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(105);
        emitter.ifDoubleLessThanJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(106);
        emitter.unlessDoubleLessThanJump(v1, v2, dest);
    }

    public void ifDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(107);
        emitter.ifDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(108);
        emitter.unlessDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(109);
        emitter.ifDoubleGreaterThanJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(110);
        emitter.unlessDoubleGreaterThanJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(111);
        emitter.ifDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
        // Last double branch, 112; the null tests take the next two indices, 113 and 114, further
        // down.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(112);
        emitter.unlessDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifRefEqualJump(Location v1, Location v2, Label dest) {
        // Reference equality uses 115 and inequality 116, just after the null tests at 113/114.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(115);
        emitter.ifRefEqualJump(v1, v2, dest);
    }

    public void ifRefNotEqualJump(Location v1, Location v2, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(116);
        emitter.ifRefNotEqualJump(v1, v2, dest);
    }

    // separate counters for interface, class, array and other reference types
    public void ifInstanceOfJump(Location value, ReferenceType type,
                                 ConstantPoolReference reference, Label dest) {
        emitter.reportCycleCounter();
        // The index depends on the runtime class of type: a Metaclass whose isInterface is true
        // gives 121, any other Metaclass 119, an ArrayType 123, and every other ReferenceType 117.
        // A null type fails both instanceof tests and takes 117, and is then forwarded as null.
        if (type instanceof Metaclass) {
            if (((Metaclass) type).isInterface()) {
                emitter.startCycleCounter(121);
            } else {
                emitter.startCycleCounter(119);
            }
        } else if (type instanceof ArrayType) {
            emitter.startCycleCounter(123);
        } else {
            // Fallback for reference types that are neither Metaclass nor ArrayType, and for a
            // null type.
            emitter.startCycleCounter(117);
        }
        emitter.ifInstanceOfJump(value, type, reference, dest);
    }

    public void ifNotInstanceOfJump(Location value, ReferenceType type,
                                    ConstantPoolReference reference, Label dest) {
        // Same dispatch as ifInstanceOfJump, with each index one higher: 122 for interfaces, 120
        // for other classes, 124 for arrays, 118 otherwise.
        emitter.reportCycleCounter();
        if (type instanceof Metaclass) {
            if (((Metaclass) type).isInterface()) {
                emitter.startCycleCounter(122);
            } else {
                emitter.startCycleCounter(120);
            }
        } else if (type instanceof ArrayType) {
            emitter.startCycleCounter(124);
        } else {
            emitter.startCycleCounter(118);
        }
        emitter.ifNotInstanceOfJump(value, type, reference, dest);
    }

    public void ifInstanceOfDynamicJump(Location object, Location clazz,
                                        Label dest) {
        // The class is only a Location here, so no type dispatch is possible; dynamic tests use
        // the fixed pair 125 and 126.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(125);
        emitter.ifInstanceOfDynamicJump(object, clazz, dest);
    }

    public void ifNotInstanceOfDynamicJump(Location object,
                                           Location clazz, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(126);
        emitter.ifNotInstanceOfDynamicJump(object, clazz, dest);
    }

    public void ifRefEqualNullJump(Location value, Label dest) {
        // Null tests use 113 for equal and 114 for not equal.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(113);
        emitter.ifRefEqualNullJump(value, dest);
    }

    public void ifRefNotEqualNullJump(Location value, Label dest) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(114);
        emitter.ifRefNotEqualNullJump(value, dest);
    }

// Object creation and manipulation

    public void putStatic(Field field, ConstantPoolReference reference,
                          Location value) {
        emitter.reportCycleCounter();
        // Static fields use 128 for put and 129 for get, instance fields 130 and 131; the field
        // and its reference never select the index.
        emitter.startCycleCounter(128);
        emitter.putStatic(field, reference, value);
    }

    public void getStatic(Location dest, Field field,
                          ConstantPoolReference reference) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(129);
        emitter.getStatic(dest, field, reference);
    }

    public void putField(Location object, Field field,
                         ConstantPoolReference reference, Location value) {
        // Instance field store: 130.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(130);
        emitter.putField(object, field, reference, value);
    }

    public void getField(Location dest, Field field,
                         ConstantPoolReference reference, Location object) {
        // Instance field load: 131.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(131);
        emitter.getField(dest, field, reference, object);
    }

    public void arrayLength(Location dest, Location object) {
        // Array length uses 132.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(132);
        emitter.arrayLength(dest, object);
    }

    public void getArrayElementClass(Location dest, Location array) {
        // Element-class lookup uses 127, between the dynamic instance-of pair (125/126) and the
        // static field pair (128/129).
        emitter.reportCycleCounter();
        emitter.startCycleCounter(127);
        emitter.getArrayElementClass(dest, array);
    }

    public void arrayLoad(Location dest, Location array,
                          JavaType elementType, Location index) {
        // Array load uses 133 and store 134 whatever the element type; an int element and a
        // reference element both count under 133.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(133);
        emitter.arrayLoad(dest, array, elementType, index);
    }

    public void arrayStore(Location array, JavaType elementType,
                           Location index, Location value) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(134);
        emitter.arrayStore(array, elementType, index, value);
    }

    public void newObject(Location dest, Metaclass metaclass,
                          ConstantPoolReference reference, Label successLabel,
                          Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Object allocation uses 135. The labels and fallThroughOnSuccess are forwarded untouched,
        // so the start is emitted before either exit, and both the success and exception paths
        // stay under 135 until the next counted operation.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(135);
        emitter.newObject(dest, metaclass, reference, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void newArray(Location dest, ArrayType type,
                         ConstantPoolReference reference, Location count, Label successLabel,
                         Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Single-dimension array allocation uses 136; the count location does not affect the
        // index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(136);
        emitter.newArray(dest, type, reference, count, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void multiNewArray(Location dest, ArrayType type,
                              ConstantPoolReference reference, Location[] sizes, Label successLabel,
                              Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Multi-dimensional allocation uses 137 whatever the number of sizes.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(137);
        emitter.multiNewArray(dest, type, reference, sizes, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

// Invoke and Method breakdown by cycle
    public void invokeVirtual(Location dest, Location object,
                              Method method, ConstantPoolReference reference,
                              Location[] arguments, Label successLabel, Label exceptionLabel,
                              boolean fallThroughOnSuccess) {
        method.getName();
        // Virtual calls use 138 whatever the callee; every virtual call shares one index, and
        // method is forwarded unchanged.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(138);
        emitter.invokeVirtual(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeInterface(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Interface calls use 139.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(139);
        emitter.invokeInterface(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeDirect(Location dest, Location object,
                             Method method, ConstantPoolReference reference,
                             Location[] arguments, Label successLabel, Label exceptionLabel,
                             boolean fallThroughOnSuccess) {
        // Direct calls use 140.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(140);
        emitter.invokeDirect(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeStatic(Location dest, Method method,
                             ConstantPoolReference reference, Location[] arguments,
                             Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Static calls use 141. Like the other invokes, the start is emitted before the call, and
        // any code emitted for the success and exception exits stays under 141 until the next
        // counted operation.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(141);
        emitter.invokeStatic(dest, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

// Miscellaneous
    public void initializeClass(Metaclass metaclass,
                                ConstantPoolReference reference, Label successLabel,
                                Label exceptionLabel, boolean fallThroughOnSuccess) {
        // Class initialization uses 149, the highest index in this class, though it is emitted
        // next to operations numbered in the 140s.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(149);
        emitter.initializeClass(metaclass, reference, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void enterMonitor(Location object) {
        // Monitor enter uses 142 and exit 143.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(142);
        emitter.enterMonitor(object);
    }

    public void exitMonitor(Location object) {
        emitter.reportCycleCounter();
        emitter.startCycleCounter(143);
        emitter.exitMonitor(object);
    }

    public void throwAndExit(Location exception) {
        // Throw uses 144. No report follows it here, so this span stays open when control leaves.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(144);
        emitter.throwAndExit(exception);
    }

    public void getPendingException(Location dest) {
        // Reading the pending exception uses 145.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(145);
        emitter.getPendingException(dest);
    }

    public void loadKnownException(Location dest, Metaclass exceptionType) {
        // Loading a known exception uses 146; the exception type does not select the index.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(146);
        emitter.loadKnownException(dest, exceptionType);
    }

    public void tableSwitch(Location selector, int lo,
                            Label[] targetLabels, Label defaultLabel) {
        // Table switches use 147 whatever the number of targets or the value of lo.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(147);
        emitter.tableSwitch(selector, lo, targetLabels, defaultLabel);
    }

    public void lookupSwitch(Location selector, int[] targetValues,
                             Label[] targetLabels, Label defaultLabel) {
        // Lookup switches use 148 however many target values are given.
        emitter.reportCycleCounter();
        emitter.startCycleCounter(148);
        emitter.lookupSwitch(selector, targetValues, targetLabels, defaultLabel);
    }

    final public boolean isCountingCycles() {
        // Declared final so subclasses cannot override it, and it only reports the wrapped
        // emitter's answer; the counted methods above issue report/start calls without checking
        // it.
        return emitter.isCountingCycles();
    }

    public void startCycleCounter(int index) {
        // Starts the given index directly, with no report first, unlike the counted operations
        // above; a caller who wants the same pairing must call reportCycleCounter before this.
        emitter.startCycleCounter(index);
    }

    public void reportCycleCounter() {
        // Reports the running counter of the wrapped emitter without starting a new one, so the
        // span that follows stays under the last started index until the next start.
        emitter.reportCycleCounter();
    }


}
