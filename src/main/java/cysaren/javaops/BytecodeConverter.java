/*
 * Converts one method's bytecode into blocks of ops in a JavaFlowgraph, working from a scan of
 * instruction starts and block leaders. apply copies the arguments into a top-level state and
 * drains a Context work list from pc 0. Each leader becomes a block entered at a fixed stack
 * depth. A jsr converts its subroutine once, in a nested Context, while the start pc is kept in
 * active. Statically bound calls may be inlined through MethodInliner with a smaller threshold.
 * Subclasses supply blocks, variables, pool references, the return block, the exception variable
 * and throw node, and bytecode-length accounting; finishConversion runs once every context is
 * drained.
 */
package cysaren.javaops;

import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerLimitExceeded;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Code;
import cysaren.metajava.Constant;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.Opcode;
import cysaren.metajava.PrimitiveType;
import cysaren.metajava.QuickOpcode;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/**
 * Translates the bytecodes of one method into Java opcodes.  Every
 * bytecode that starts a basic block gets a block of its own, one per
 * context: the method body, or a subroutine called with jsr.  Stack
 * slots and locals are variables of the context's ExecutionState, so
 * the state at a block start is just its stack depth.  Checks the
 * bytecodes imply (null, bounds, zero divisor, casts, array stores)
 * become explicit If ops that branch to a known-exception block of
 * the handler covering the bytecode; calls and allocations branch to
 * its pending-exception node.
 */
abstract class BytecodeConverter implements Opcode, QuickOpcode {

    /**
     * Keeps the method's code and defining class but not its handler table, so setHandlerTable
     * must be called before apply, whose scan and handler loop read that table.
     */
    BytecodeConverter(JavaFlowgraph flowgraph, Method method, int inliningThreshold)
        throws MetaclassLoaderException
    {
        this.flowgraph = flowgraph;
        this.method = method;
        this.code = method.getCode();
        this.definer = method.getDefiningClass();
        // The largest callee bytecode length inline accepts; each nested inlining receives this
        // minus the inlined callee's length, so the allowance shrinks with depth.
        this.inliningThreshold = inliningThreshold;
    }

    private final JavaFlowgraph flowgraph;
    private final Method method;
    private final Code code;
    private final Metaclass definer;
    private final int inliningThreshold;
    /**
     * Set only through setHandlerTable; scan, apply and every handler lookup in a Context read it.
     */
    private HandlerTable handlers;

    /**
     * Null tells doReturn the method returns no value: a return that carries a value is refused
     * when this is null, and a bare return is refused when it is set.
     */
    AssignableVariable returnVariable;
    /**
     * Made lazily by the first return converted, then shared by every later return, each of which
     * ends in a goto to it.
     */
    Block returnBlock;

    /**
     * No more bytecode than this, inlined code included, is converted for one flowgraph before
     * inlining stops; it is the size at which JavaFlowgraph gives a method no inlining at all.
     */
    private static final int INLINING_CUTOFF = 10000;

    /**
     * Instruction lengths by opcode, 0 where the length varies (tableswitch, lookupswitch, wide)
     * or the opcode is unknown. Quick opcodes keep the length of the opcode they replace.
     */
    private static final String LENGTHS =
        "1111111111111111232332222211111111111111111111111111112222211111"
      + "1111111111111111111111111111111111111111111111111111111111111111"
      + "1111311111111111111111111333333333333333320011111133333335532311"
      + "33110433551233333333333333533334333331";

    // Set by scan: which pcs start an instruction, and which start a block.
    private boolean[] starts;
    /**
     * One entry per code byte. blockAt and jsr check starts before making a block, so no block can
     * begin inside an instruction's operands.
     */
    private boolean[] leaders;

    // Handlers of this converter's own table, and those whose blocks have been filled.
    private final Hashtable owned = new Hashtable();
    /**
     * Both tables serve as sets, each key mapped to itself; only containsKey is consulted, to
     * limit schedule to this table's handlers and to fill each once.
     */
    private final Hashtable scheduled = new Hashtable();
    // The branch target given to each filled handler block, for handlers sharing a block.
    private final Hashtable filled = new Hashtable();

    // Subroutines by start pc: a Subroutine, or the SubroutineState of one that never returns.
    private final Hashtable subroutines = new Hashtable();
    /**
     * The entry block of each subroutine by start pc, which a call to a subroutine that never
     * returns jumps to instead of calling.
     */
    private final Hashtable subroutineStarts = new Hashtable();
    // Start pcs of the subroutines being converted.
    private final Vector active = new Vector();

    /**
     * args are the values of the parameters, the receiver first for an instance method. They are
     * copied into the locals of a fresh top-level state, and the code is converted from pc 0.
     */
    void apply(Value[] args) throws CompilationException {
        // The method's own length counts toward INLINING_CUTOFF, which inline checks through
        // getBytecodeLength before taking in any callee.
        incrementBytecodeLength(code.getCodeLength());
        // Runs before any block is made, since blockAt and Context.run rely on the starts and
        // leaders arrays it fills.
        scan();
        // schedule returns at once for any handler not recorded here, so only this table's
        // handlers get their blocks filled by this converter.
        for (Enumeration e = handlers.enumerateHandlers(); e.hasMoreElements(); ) {
            Object handler = e.nextElement();
            owned.put(handler, handler);
        }

        Block start = newBlock("start");
        setStartBlock(start);
        // The state's stack and local variables are sized from the code's declared maximums.
        TopLevelState state =
            new TopLevelState(this, start, code.getMaxStack(), code.getMaxLocals());
        JavaType[] types = getParameterTypes();
        // The parameter types and the argument values must pair up one to one, receiver included
        // for an instance method.
        assert_(types.length == args.length);
        // local advances by each parameter's word count, so for parameters (int, long, Object) the
        // values go to locals 0, 1 and 3, and local 2 is marked as the long's second half.
        for (int i = 0, local = 0; i < args.length; i++) {
            state.copy(state.getLocal(local), args[i]);
            if (types[i].vmWords() == 2) {
                // Marks the local above a long or double as its second half, which load later
                // checks with VerifySecondPart.
                state.append(new SetSecondPart(state.getLocal(local + 1),
                                               (PrimitiveType)types[i]));
            }
            local += types[i].vmWords();
        }

        // Blocks of the method body are named "pc" with their pc; subroutine contexts take their
        // names from their states.
        Context context = new Context(state, "pc");
        // The body is entered at pc 0 with an empty stack, through a goto from the start block.
        state.append(new Goto(context.blockAt(0, 0)));
        // Drains the work list; handler code and blocks reached by branches are queued on the way,
        // and each jsr converts its subroutine in a nested run.
        context.run();
        // Runs only after every block reachable from pc 0 has been converted.
        finishConversion();
    }

    final JavaFlowgraph getFlowgraph() { return flowgraph; }
    final Method getMethod() { return method; }
    final Code getCode() { return code; }
    final Metaclass getDefiner() { return definer; }
    final void setHandlerTable(HandlerTable handlers) { this.handlers = handlers; }
    final HandlerTable getHandlers() { return handlers; }

    final ConstantPoolReference makeSuperclassReference(Metaclass superclass)
        throws MetaclassLoaderException
    {
        // Takes the defining class's superclass entry from the pool and asks that reference for
        // the one naming superclass.
        return makePoolReference(definer.getSuperclassPoolIndex())
            .findSuperclassReference(superclass);
    }

    /**
     * A plain if, so it checks whatever the JVM's assertion setting is, and reports failure as
     * AssertionFailure.
     */
    static void assert_(boolean condition) {
        if (!condition) {
            throw new AssertionFailure();
        }
    }

    /**
     * Tells whether m is being converted here or by a converter this one is inlined into, so
     * that a recursive call is not inlined.
     */
    boolean isConverting(Method m) {
        // Compares with this converter's own method only; inline calls it to refuse the method
        // being converted.
        return m == method;
    }

    abstract void setStartBlock(Block block);
    abstract void finishConversion() throws CompilationException;
    /**
     * Holds the exception in flight: athrow copies the thrown value into it, and each handler
     * block reads it.
     */
    abstract AssignableVariable getExceptionVariable();
    /**
     * Where schedule sends an exception that the last handler in a chain does not catch.
     */
    abstract Block getThrowNode();
    abstract void incrementBytecodeLength(int size);
    abstract int getBytecodeLength();
    abstract Block newBlock(String name);
    /**
     * Gives a block named after its context or check, tied to a pc.
     */
    abstract Block newBlock(String name, int pc);
    abstract AssignableVariable newVariable(String name);
    abstract AssignableVariable newVariable(String name, int index);
    abstract SSAVariable newSSAVariable(String name);
    abstract SSAVariable newSSAVariable(String name, int index);
    /**
     * apply asserts its length equals the number of argument values, so for an instance method the
     * receiver's type comes first.
     */
    abstract JavaType[] getParameterTypes() throws MetaclassLoaderException;
    /**
     * doReturn calls it on the first return and then at once compares the value with
     * returnVariable, so that variable must be settled by the time this returns.
     */
    abstract Block makeReturnBlock() throws MetaclassLoaderException;
    abstract ConstantPoolReference makePoolReference(int index)
        throws MetaclassLoaderException;

    /**
     * Finds the instruction starts and the block leaders: branch, switch and jsr targets, the
     * bytecode after any instruction that does not fall through, and handler entries.
     */
    private void scan() throws CompilationException {
        // starts and leaders get one entry per code byte.
        int length = code.getCodeLength();
        starts = new boolean[length];
        leaders = new boolean[length];
        Vector targets = new Vector();
        // Walks instruction by instruction; instructionLength checks each length against the code,
        // so pc lands only on instruction boundaries.
        int pc = 0;
        while (pc < length) {
            starts[pc] = true;
            int op = code.getBytecodeU1(pc);
            int next = pc + instructionLength(pc);
            switch (op) {
            case IFEQ: case IFNE: case IFLT: case IFGE: case IFGT: case IFLE:
            case IF_ICMPEQ: case IF_ICMPNE: case IF_ICMPLT: case IF_ICMPGE:
            case IF_ICMPGT: case IF_ICMPLE: case IF_ACMPEQ: case IF_ACMPNE:
            case IFNULL: case IFNONNULL: case GOTO: case JSR:
                // Offsets are signed and relative to the branch's own pc, so a goto at 10 with
                // offset -6 targets 4.
                targets.add(new Integer(pc + code.getBytecodeI2(pc + 1)));
                break;
            case GOTO_W: case JSR_W:
                // The wide forms carry a four-byte offset, measured from the instruction's own pc
                // as well.
                targets.add(new Integer(pc + code.getBytecodeI4(pc + 1)));
                break;
            case TABLESWITCH: case LOOKUPSWITCH: {
                // Switch operands begin at the first multiple of four after the opcode: for a
                // switch at pc 5, base is (9 & ~3) = 8, so bytes 6 and 7 are padding.
                int base = (pc + 4) & ~3;
                // The default offset comes first in both switch forms.
                targets.add(new Integer(pc + code.getBytecodeI4(base)));
                // tableswitch has high - low + 1 entries, lookupswitch a pair count;
                // instructionLength has already checked that these fit in the code.
                int n = op == TABLESWITCH
                    ? code.getBytecodeI4(base + 8) - code.getBytecodeI4(base + 4) + 1
                    : code.getBytecodeI4(base + 4);
                for (int i = 0; i < n; i++) {
                    // tableswitch offsets follow the 12-byte header at four bytes each; in
                    // lookupswitch pair i keeps its match at base + 8 + 8i and its offset at base
                    // + 12 + 8i.
                    targets.add(new Integer(pc + (op == TABLESWITCH
                        ? code.getBytecodeI4(base + 12 + 4 * i)
                        : code.getBytecodeI4(base + 12 + 8 * i))));
                }
                break;
            }
            }
            // Every branch, conditional ones included, ends its block, so the next instruction
            // leads one; this gives a conditional branch's fall-through path a block of its own,
            // as jump requires.
            switch (op) {
            case IFEQ: case IFNE: case IFLT: case IFGE: case IFGT: case IFLE:
            case IF_ICMPEQ: case IF_ICMPNE: case IF_ICMPLT: case IF_ICMPGE:
            case IF_ICMPGT: case IF_ICMPLE: case IF_ACMPEQ: case IF_ACMPNE:
            case IFNULL: case IFNONNULL: case GOTO: case JSR: case GOTO_W: case JSR_W:
            case TABLESWITCH: case LOOKUPSWITCH: case RET:
            case IRETURN: case LRETURN: case FRETURN: case DRETURN: case ARETURN:
            case RETURN: case ATHROW:
                if (next < length) {
                    leaders[next] = true;
                }
                break;
            case WIDE:
                // Of the wide forms only wide ret ends a block.
                if (code.getBytecodeU1(pc + 1) == RET && next < length) {
                    leaders[next] = true;
                }
                break;
            }
            pc = next;
        }
        if (pc != length) {
            throw new VerificationException("last instruction runs past the code");
        }
        // Targets are checked after the walk, because a forward target's start is known only once
        // the whole code has been scanned.
        for (int i = 0; i < targets.size(); i++) {
            int target = ((Integer)targets.get(i)).intValue();
            if (target < 0 || target >= length || !starts[target]) {
                throw new VerificationException("branch to " + target
                                                + ", which starts no instruction");
            }
            // A target that is valid but already a leader is simply marked again.
            leaders[target] = true;
        }
        // A handler entry leads a block too, and must start an instruction like any branch target.
        for (Enumeration e = handlers.enumerateHandlers(); e.hasMoreElements(); ) {
            int target = ((Handler)e.nextElement()).getExceptionHandler().getHandlerPC();
            if (target < 0 || target >= length || !starts[target]) {
                throw new VerificationException("handler at " + target
                                                + ", which starts no instruction");
            }
            leaders[target] = true;
        }
    }

    private int instructionLength(int pc) throws CompilationException {
        int op = code.getBytecodeU1(pc);
        int length;
        if (op == TABLESWITCH || op == LOOKUPSWITCH) {
            int base = (pc + 4) & ~3;
            // Checks that the fixed header (default, low and high for tableswitch; default and
            // pair count for lookupswitch) fits before reading it.
            if (base + (op == TABLESWITCH ? 12 : 8) > code.getCodeLength()) {
                throw new VerificationException("switch at " + pc + " runs past the code");
            }
            // Worked in long so that extreme bounds cannot wrap: low 0 with high 2147483647 gives
            // 2147483648 entries here, where int arithmetic would go negative.
            long n = op == TABLESWITCH
                ? 4L * ((long)code.getBytecodeI4(base + 8) - code.getBytecodeI4(base + 4) + 1)
                : 8L * code.getBytecodeI4(base + 4);
            // A high more than one below low, or a negative pair count, makes n negative; high
            // equal to low - 1 gives an empty table, which passes.
            if (n < 0 || base + 12 + n - pc > code.getCodeLength()) {
                throw new VerificationException("bad switch at " + pc);
            }
            // tableswitch takes 12 header bytes plus 4 per entry, lookupswitch 8 plus 8 per pair,
            // hence the 4 taken off. A tableswitch at pc 5 with low 1 and high 3 has base 8 and n
            // 12, so its length is 8 + 12 + 12 - 5 = 27 and the next instruction is at 32.
            length = (int)(base + 12 + n - pc) - (op == TABLESWITCH ? 0 : 4);
        }
        else if (op == WIDE) {
            // wide iinc carries a two-byte index and a two-byte increment, six bytes in all; every
            // other wide form has only the two-byte index, four bytes.
            length = pc + 1 < code.getCodeLength() && code.getBytecodeU1(pc + 1) == IINC ? 6 : 4;
        }
        else {
            // Opcodes past the table's end count as length 0, the same as the table's own entries
            // for unknown or variable-length opcodes.
            length = op < LENGTHS.length() ? LENGTHS.charAt(op) - '0' : 0;
            if (length == 0) {
                // Reported as a compiler limit, not a verification error.
                throw new CompilerLimitExceeded("unknown opcode " + op + " at " + pc);
            }
        }
        // One bound check for every kind of instruction, the fixed-length ones included.
        if (pc + length > code.getCodeLength()) {
            throw new VerificationException("instruction at " + pc + " runs past the code");
        }
        return length;
    }

    /**
     * Maps a quick opcode that keeps its constant pool index to the opcode it replaced. Every
     * other opcode above 201 names no pool entry this compiler can use, so it is refused.
     */
    private static int standardOpcode(int op, int pc) throws CompilerLimitExceeded {
        switch (op) {
        case LDC_QUICK: return LDC;
        case LDC_W_QUICK: return LDC_W;
        case LDC2_W_QUICK: return LDC2_W;
        case GETSTATIC_QUICK: case GETSTATIC2_QUICK: return GETSTATIC;
        case PUTSTATIC_QUICK: case PUTSTATIC2_QUICK: return PUTSTATIC;
        case INVOKENONVIRTUAL_QUICK: case INVOKESUPER_QUICK: return INVOKESPECIAL;
        case INVOKESTATIC_QUICK: return INVOKESTATIC;
        case INVOKEVIRTUAL_QUICK_W: return INVOKEVIRTUAL;
        case NEW_QUICK: return NEW;
        case ANEWARRAY_QUICK: return ANEWARRAY;
        case MULTIANEWARRAY_QUICK: return MULTIANEWARRAY;
        case CHECKCAST_QUICK: return CHECKCAST;
        case INSTANCEOF_QUICK: return INSTANCEOF;
        case GETFIELD_QUICK_W: return GETFIELD;
        case PUTFIELD_QUICK_W: return PUTFIELD;
        }
        // invokedynamic is refused here along with the unmapped quick opcodes; other standard
        // opcodes pass through, and convert's default case refuses any it does not handle.
        if (op > JSR_W || op == INVOKEDYNAMIC) {
            throw new CompilerLimitExceeded("can't compile opcode " + op + " at " + pc);
        }
        return op;
    }

    /**
     * Builds the op of a binary arithmetic bytecode; the int and long division and remainder
     * callers check the divisor first.
     */
    private static Op arithmetic(int op, Variable dest, Value a, Value b) {
        // Chooses the op by opcode alone, since convert's pops have already checked the operand
        // types. dcmpg is the only opcode that callers pass without a case of its own, so it is
        // the one that reaches the default.
        switch (op) {
        case IADD: return new AddInt(dest, a, b);
        case LADD: return new AddLong(dest, a, b);
        case FADD: return new AddFloat(dest, a, b);
        case DADD: return new AddDouble(dest, a, b);
        case ISUB: return new SubInt(dest, a, b);
        case LSUB: return new SubLong(dest, a, b);
        case FSUB: return new SubFloat(dest, a, b);
        case DSUB: return new SubDouble(dest, a, b);
        case IMUL: return new MulInt(dest, a, b);
        case LMUL: return new MulLong(dest, a, b);
        case FMUL: return new MulFloat(dest, a, b);
        case DMUL: return new MulDouble(dest, a, b);
        case IDIV: return new DivInt(dest, a, b);
        case LDIV: return new DivLong(dest, a, b);
        case FDIV: return new DivFloat(dest, a, b);
        case DDIV: return new DivDouble(dest, a, b);
        case IREM: return new RemInt(dest, a, b);
        case LREM: return new RemLong(dest, a, b);
        case FREM: return new RemFloat(dest, a, b);
        case DREM: return new RemDouble(dest, a, b);
        case ISHL: return new ShiftIntLeft(dest, a, b);
        case LSHL: return new ShiftLongLeft(dest, a, b);
        case ISHR: return new ShiftIntRight(dest, a, b);
        case LSHR: return new ShiftLongRight(dest, a, b);
        case IUSHR: return new ShiftUnsignedIntRight(dest, a, b);
        case LUSHR: return new ShiftUnsignedLongRight(dest, a, b);
        case IAND: return new AndInt(dest, a, b);
        case LAND: return new AndLong(dest, a, b);
        case IOR: return new OrInt(dest, a, b);
        case LOR: return new OrLong(dest, a, b);
        case IXOR: return new XorInt(dest, a, b);
        case LXOR: return new XorLong(dest, a, b);
        case LCMP: return new CompareLong(dest, a, b);
        case FCMPL: return new CompareFloatL(dest, a, b);
        case FCMPG: return new CompareFloatG(dest, a, b);
        case DCMPL: return new CompareDoubleL(dest, a, b);
        default: return new CompareDoubleG(dest, a, b);
        }
    }

    /**
     * Builds the op of a conversion or negation bytecode.
     */
    private static Op unary(int op, Variable dest, Value a) {
        // Every opcode convert passes here is listed except i2s, which takes the default.
        switch (op) {
        case INEG: return new NegInt(dest, a);
        case LNEG: return new NegLong(dest, a);
        case FNEG: return new NegFloat(dest, a);
        case DNEG: return new NegDouble(dest, a);
        case I2L: return new ConvertIntToLong(dest, a);
        case I2F: return new ConvertIntToFloat(dest, a);
        case I2D: return new ConvertIntToDouble(dest, a);
        case L2I: return new ConvertLongToInt(dest, a);
        case L2F: return new ConvertLongToFloat(dest, a);
        case L2D: return new ConvertLongToDouble(dest, a);
        case F2I: return new ConvertFloatToInt(dest, a);
        case F2L: return new ConvertFloatToLong(dest, a);
        case F2D: return new ConvertFloatToDouble(dest, a);
        case D2I: return new ConvertDoubleToInt(dest, a);
        case D2L: return new ConvertDoubleToLong(dest, a);
        case D2F: return new ConvertDoubleToFloat(dest, a);
        case I2B: return new ConvertIntToByte(dest, a);
        case I2C: return new ConvertIntToChar(dest, a);
        default: return new ConvertIntToShort(dest, a);
        }
    }

    /**
     * Builds the If op of a conditional branch on values already popped; b is null for the
     * branches that test one value.
     */
    private static BranchOp branch(int op, Value a, Value b, Node target, Node next) {
        // Each negated test reuses the positive op with its successors swapped: ifne is
        // IfIntEqualZero with the fall-through as the true successor. ifnonnull is the case that
        // reaches the default.
        switch (op) {
        case IFEQ: return new IfIntEqualZero(a, target, next);
        case IFNE: return new IfIntEqualZero(a, next, target);
        case IFLT: return new IfIntLessThanZero(a, target, next);
        case IFGE: return new IfIntLessThanZero(a, next, target);
        case IFGT: return new IfIntGreaterThanZero(a, target, next);
        case IFLE: return new IfIntGreaterThanZero(a, next, target);
        case IF_ICMPEQ: return new IfIntEqual(a, b, target, next);
        case IF_ICMPNE: return new IfIntEqual(a, b, next, target);
        case IF_ICMPLT: return new IfIntLessThan(a, b, target, next);
        case IF_ICMPGE: return new IfIntLessThan(a, b, next, target);
        case IF_ICMPGT: return new IfIntGreaterThan(a, b, target, next);
        case IF_ICMPLE: return new IfIntGreaterThan(a, b, next, target);
        case IF_ACMPEQ: return new IfRefEqual(a, b, target, next);
        case IF_ACMPNE: return new IfRefEqual(a, b, next, target);
        case IFNULL: return new IfRefEqualNull(a, target, next);
        default: return new IfRefEqualNull(a, next, target);
        }
    }

    /**
     * Pops a value of the given field or array element type, verifying it.
     */
    private static Value pop(ExecutionState s, JavaType type) throws VerificationException {
        // promoteType maps the field or element type to the type it has on the stack before a pop
        // is chosen; a type that is none of the four primitive stack types pops as a reference.
        type = type.promoteType();
        if (type == JavaType.INT) return s.popInt();
        if (type == JavaType.LONG) return s.popLong();
        if (type == JavaType.FLOAT) return s.popFloat();
        if (type == JavaType.DOUBLE) return s.popDouble();
        return s.popRef();
    }

    /**
     * Pushes the second word of a two-word value whose first word was just pushed.
     */
    private static void pushSecondPart(ExecutionState s, JavaType type)
        throws VerificationException
    {
        // Single-word types push nothing. Callers invoke this right after pushing the first word,
        // so the new slot lands directly above it.
        if (type.vmWords() == 2) {
            s.append(new SetSecondPart(s.push(), (PrimitiveType)type));
        }
    }

    /**
     * The conversion of one context: the method body or one subroutine. Blocks are made on
     * demand for leader pcs and converted from a work list.
     */
    private final class Context {
        /**
         * Each block is converted in a clone of this state, made current on that block, so changes
         * made while converting one block do not reach the others.
         */
        private final ExecutionState prototype;
        private final String name;
        /**
         * A block for each pc, null until a branch, a fall-through into a leader, or a handler
         * first reaches it.
         */
        private final Block[] blocks = new Block[code.getCodeLength()];
        /**
         * The stack depth each block is entered with; later entries must match it.
         */
        private final int[] depths = new int[code.getCodeLength()];
        /**
         * Pcs of blocks made but not yet converted; removeLast makes the order depth-first.
         */
        private final Vector work = new Vector();

        Context(ExecutionState prototype, String name) {
            this.prototype = prototype;
            this.name = name;
        }

        /**
         * Returns the block of the instruction at pc, entered with stack depth sp, making it and
         * queueing its conversion the first time.
         */
        Block blockAt(int pc, int sp) throws VerificationException {
            // Rejects pcs outside the code or inside an instruction, so every block begins on an
            // instruction boundary.
            if (pc < 0 || pc >= blocks.length || !starts[pc]) {
                throw new VerificationException("no instruction at " + pc);
            }
            Block block = blocks[pc];
            if (block == null) {
                block = newBlock(name, pc);
                enter(pc, block, sp);
            }
            else if (depths[pc] != sp) {
                throw new VerificationException("stack depth " + sp + " at " + pc
                                                + " differs from " + depths[pc]);
            }
            return block;
        }

        /**
         * Records the block and depth and queues the pc, without checking for an earlier block;
         * jsr uses it to seed a subroutine context with a block it made itself.
         */
        void enter(int pc, Block block, int sp) {
            blocks[pc] = block;
            depths[pc] = sp;
            work.add(new Integer(pc));
        }

        void run() throws CompilationException {
            while (!work.isEmpty()) {
                int pc = ((Integer)work.removeLast()).intValue();
                // A fresh state per block, starting at the depth recorded when the block was made.
                ExecutionState state = prototype.clone(blocks[pc]);
                state.sp = depths[pc];
                for (;;) {
                    // convert appends the instruction's ops and returns the next pc, or -1 once
                    // the block has ended.
                    pc = convert(state, pc);
                    if (pc < 0) {
                        break;
                    }
                    // Falling past the last instruction is a verification error rather than an
                    // array overrun.
                    if (pc >= blocks.length) {
                        throw new VerificationException("control falls off the code");
                    }
                    // Falling into a leader ends this block with a goto, so the leader's code is
                    // converted only once, from its own work entry.
                    if (leaders[pc]) {
                        state.append(new Goto(blockAt(pc, state.sp)));
                        break;
                    }
                }
            }
        }

        /**
         * Returns the handler covering pc, making sure a handler of this converter's table has
         * its block filled and its code queued in this context.
         */
        Handler handler(int pc) throws CompilationException {
            // Schedules the handler before returning it, so any block that branches to it has been
            // filled by then.
            Handler handler = getHandlers().getHandler(pc);
            schedule(handler);
            return handler;
        }

        /**
         * Fills the handler's block: the exception goes to stack slot 0, then to the handler
         * code if it is an instance of the caught class, else to the next handler's block or the
         * throw node.
         */
        private void schedule(Handler h) throws CompilationException {
            // Returns at once for a handler outside this converter's table, or for one already
            // filled.
            if (!owned.containsKey(h) || scheduled.containsKey(h)) {
                return;
            }
            // Marked before the recursion on the next handler, so re-entering schedule with this
            // handler returns early.
            scheduled.put(h, h);
            // Owned handlers must be CatchingHandlers; any other kind fails this cast with
            // ClassCastException.
            CatchingHandler handler = (CatchingHandler)h;
            Block block = handler.getBlock();
            Node other = null;
            // A handler that catches everything needs no failure path, so other stays null and its
            // block jumps straight to the handler code.
            if (!handler.catchesAllExceptions()) {
                Handler next = handler.getNext();
                if (next == null) {
                    other = getThrowNode();
                }
                else {
                    // The next handler is filled too, since the failing branch of this handler's
                    // test reaches its block.
                    schedule(next);
                    other = next.getBlock();
                }
            }
            // A handler copied when a range beneath it ends shares its block with the copy, so
            // both must branch alike.
            Object done = filled.get(block);
            if (done != null) {
                // A second fill of a shared block must choose the same failure path: the same next
                // node or, for a catch-all, the block itself, which is stored as the marker
                // because other is null there.
                if (done != (other == null ? (Object)block : other)) {
                    throw new CompilerLimitExceeded("exception ranges of handler "
                                                    + handler.getHandlerPC()
                                                    + " overlap without nesting");
                }
                return;
            }
            filled.put(block, other == null ? (Object)block : other);
            // The handler block starts with an empty stack, then pushes the exception, which is
            // why the handler code is entered at depth 1.
            ExecutionState state = prototype.clone(block);
            state.sp = 0;
            // Also queues the handler code for conversion in this context the first time.
            Block entry = blockAt(handler.getHandlerPC(), 1);
            if (other == null) {
                // A catch-all puts the exception straight into slot 0 and jumps to the handler
                // code.
                state.copy(state.push(), getExceptionVariable());
                state.append(new Goto(entry));
            }
            else {
                // The handler's code sees the exception as the caught class, as after checkcast;
                // slot 0 is read only there, where the test below holds.
                state.append(new Cast(state.push(), handler.getException(definer),
                                      getExceptionVariable()));
                // Enters the handler code when the exception is an instance of the caught class;
                // otherwise control goes on to the next handler's block or the throw node.
                state.append(new IfInstanceOf(getExceptionVariable(),
                                              handler.getException(definer),
                                              makePoolReference(handler.getExceptionIndex()),
                                              entry, other));
            }
        }

        /**
         * The node that a call or allocation at pc branches to when it throws, taken from the
         * handler covering pc.
         */
        private Node pending(int pc) throws CompilationException {
            return handler(pc).getPendingExceptionNode();
        }

        /**
         * Loads the named java.lang class through the definer's world and asks the covering
         * handler for a block that raises it, so a failed check leads straight to that handler.
         */
        private Block knownException(int pc, String name) throws CompilationException {
            Metaclass type = definer.getWorld().loadClass("java.lang." + name);
            return handler(pc).knownExceptionBlock(name, type);
        }

        private void nullCheck(ExecutionState s, int pc, Value value)
            throws CompilationException
        {
            // The rest of the instruction goes into this fresh block, which is reached only when
            // value is not null.
            Block block = newBlock("nonnull", pc);
            s.append(new IfRefEqualNull(value, knownException(pc, "NullPointerException"),
                                        block));
            // Moves s on, so the ops appended after the check run only on the non-null path.
            s.block = block;
        }

        private void indexCheck(ExecutionState s, int pc, Value array, Value index)
            throws CompilationException
        {
            nullCheck(s, pc, array);
            // The array's length goes into a fresh SSA variable that only the bounds test reads.
            Variable length = newSSAVariable("length", pc);
            s.append(new ArrayLength(length, array));
            Block block = newBlock("inbounds", pc);
            // Unlike the null test, the in-range successor comes first here; an out-of-range index
            // leads to the ArrayIndexOutOfBoundsException block.
            s.append(new IfIntInBounds(index, length, block,
                                       knownException(pc, "ArrayIndexOutOfBoundsException")));
            s.block = block;
        }

        /**
         * Appends a branch op whose successors are the given block and an exception node, and
         * continues in that block.
         */
        private void appendChecked(ExecutionState s, BranchOp op, Block next) {
            // The op already names next as its normal successor; moving s into next means the
            // following ops run only when the op does not throw.
            s.append(op);
            s.block = next;
        }

        /**
         * Converts the instruction at pc and returns the pc control falls through to, or -1
         * when it does not.
         */
        private int convert(ExecutionState s, int pc) throws CompilationException {
            // Quick opcodes are mapped back first, so each is converted like the opcode it
            // replaced, reading the same operand layout.
            int op = standardOpcode(code.getBytecodeU1(pc), pc);
            int next = pc + instructionLength(pc);
            switch (op) {
            case NOP:
                break;
            case ACONST_NULL:
                s.append(new LoadNullConstant(s.push()));
                break;
            case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2:
            case ICONST_3: case ICONST_4: case ICONST_5:
                // iconst_m1 through iconst_5 are consecutive, so op - ICONST_0 gives -1 for
                // iconst_m1 and 5 for iconst_5.
                s.append(new LoadIntConstant(s.push(), op - ICONST_0));
                break;
            case LCONST_0: case LCONST_1:
                s.append(new LoadLongConstant(s.push(), op - LCONST_0));
                // A long or double constant takes two stack words; the second is marked right
                // after the first is pushed.
                pushSecondPart(s, JavaType.LONG);
                break;
            case FCONST_0: case FCONST_1: case FCONST_2:
                s.append(new LoadFloatConstant(s.push(), op - FCONST_0));
                break;
            case DCONST_0: case DCONST_1:
                s.append(new LoadDoubleConstant(s.push(), op - DCONST_0));
                pushSecondPart(s, JavaType.DOUBLE);
                break;
            case BIPUSH:
                s.append(new LoadIntConstant(s.push(), code.getBytecodeI1(pc + 1)));
                break;
            case SIPUSH:
                s.append(new LoadIntConstant(s.push(), code.getBytecodeI2(pc + 1)));
                break;
            case LDC:
                // ldc carries a one-byte pool index, ldc_w and ldc2_w a two-byte one.
                loadConstant(s, pc, code.getBytecodeU1(pc + 1));
                break;
            case LDC_W: case LDC2_W:
                loadConstant(s, pc, code.getBytecodeU2(pc + 1));
                break;
            case ILOAD: case LLOAD: case FLOAD: case DLOAD: case ALOAD:
                // The five load opcodes are consecutive in int, long, float, double, reference
                // order, and that order gives load's kind.
                load(s, op - ILOAD, code.getBytecodeU1(pc + 1));
                break;
            case ISTORE: case LSTORE: case FSTORE: case DSTORE: case ASTORE:
                store(s, op - ISTORE, code.getBytecodeU1(pc + 1));
                break;
            case ILOAD_0: case ILOAD_1: case ILOAD_2: case ILOAD_3:
            case LLOAD_0: case LLOAD_1: case LLOAD_2: case LLOAD_3:
            case FLOAD_0: case FLOAD_1: case FLOAD_2: case FLOAD_3:
            case DLOAD_0: case DLOAD_1: case DLOAD_2: case DLOAD_3:
            case ALOAD_0: case ALOAD_1: case ALOAD_2: case ALOAD_3:
                // The short forms come in groups of four per type, so for lload_2, op - ILOAD_0 is
                // 6: kind 6 / 4 = 1 (long) and local 6 % 4 = 2.
                load(s, (op - ILOAD_0) / 4, (op - ILOAD_0) % 4);
                break;
            case ISTORE_0: case ISTORE_1: case ISTORE_2: case ISTORE_3:
            case LSTORE_0: case LSTORE_1: case LSTORE_2: case LSTORE_3:
            case FSTORE_0: case FSTORE_1: case FSTORE_2: case FSTORE_3:
            case DSTORE_0: case DSTORE_1: case DSTORE_2: case DSTORE_3:
            case ASTORE_0: case ASTORE_1: case ASTORE_2: case ASTORE_3:
                store(s, (op - ISTORE_0) / 4, (op - ISTORE_0) % 4);
                break;
            case IINC:
                increment(s, pc, code.getBytecodeU1(pc + 1), code.getBytecodeI1(pc + 2));
                break;
            case WIDE: {
                // wide is followed by the opcode it modifies and a two-byte local index.
                int wide = code.getBytecodeU1(pc + 1);
                int index = code.getBytecodeU2(pc + 2);
                if (wide >= ILOAD && wide <= ALOAD) {
                    load(s, wide - ILOAD, index);
                }
                else if (wide >= ISTORE && wide <= ASTORE) {
                    store(s, wide - ISTORE, index);
                }
                else if (wide == IINC) {
                    // wide iinc also carries a two-byte increment after the index.
                    increment(s, pc, index, code.getBytecodeI2(pc + 4));
                }
                else if (wide == RET) {
                    ret(s, pc, index);
                    // A ret never falls through, so the block ends here.
                    return -1;
                }
                else {
                    throw new VerificationException("wide " + wide + " at " + pc);
                }
                break;
            }
            case IALOAD: case LALOAD: case FALOAD: case DALOAD:
            case AALOAD: case BALOAD: case CALOAD: case SALOAD:
                arrayLoad(s, pc, op);
                break;
            case IASTORE: case LASTORE: case FASTORE: case DASTORE:
            case AASTORE: case BASTORE: case CASTORE: case SASTORE:
                arrayStore(s, pc, op);
                break;
            case POP:
                // pop removes one word, which must not be part of a two-word value.
                s.append(new VerifySingleWord(s.pop()));
                break;
            case POP2:
                // pop2 removes two words, either one long or double or two single words, so no
                // check is added.
                s.pop();
                s.pop();
                break;
            case DUP: case DUP_X1: case DUP_X2:
                // dup, dup_x1 and dup_x2 are consecutive, so op - DUP is how many words (0, 1 or
                // 2) the copy goes beneath; only the copied word is checked to be a single word.
                s.append(new VerifySingleWord(s.top()));
                duplicate(s, 1, op - DUP);
                break;
            case DUP2: case DUP2_X1: case DUP2_X2:
                // The dup2 forms copy two words, either one two-word value or two single words, so
                // nothing is verified.
                duplicate(s, 2, op - DUP2);
                break;
            case SWAP: {
                Variable a = s.index(1);
                Variable b = s.index(0);
                s.append(new VerifySingleWord(a));
                s.append(new VerifySingleWord(b));
                // Swaps through a temporary, since copying b into a first would lose a's value.
                Variable t = newSSAVariable("swap", pc);
                s.copy(t, b);
                s.copy(b, a);
                s.copy(a, t);
                break;
            }
            case IDIV: case IREM: {
                // The divisor is on top, so it is popped first.
                Value b = s.popInt();
                Value a = s.popInt();
                Block block = newBlock("nonzero", pc);
                // A zero divisor branches to an ArithmeticException block; the division itself
                // goes in the nonzero block.
                s.append(new IfIntEqualZero(b, knownException(pc, "ArithmeticException"),
                                            block));
                s.block = block;
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case LDIV: case LREM: {
                Value b = s.popLong();
                Value a = s.popLong();
                Block block = newBlock("nonzero", pc);
                s.append(new IfLongEqualZero(b, knownException(pc, "ArithmeticException"),
                                             block));
                s.block = block;
                s.append(arithmetic(op, s.push(), a, b));
                pushSecondPart(s, JavaType.LONG);
                break;
            }
            case IADD: case ISUB: case IMUL: case ISHL: case ISHR: case IUSHR:
            case IAND: case IOR: case IXOR: {
                Value b = s.popInt();
                Value a = s.popInt();
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case LADD: case LSUB: case LMUL: case LAND: case LOR: case LXOR: {
                Value b = s.popLong();
                Value a = s.popLong();
                s.append(arithmetic(op, s.push(), a, b));
                pushSecondPart(s, JavaType.LONG);
                break;
            }
            case LSHL: case LSHR: case LUSHR: {
                // A long shift takes an int count on top and the long beneath it.
                Value b = s.popInt();
                Value a = s.popLong();
                s.append(arithmetic(op, s.push(), a, b));
                pushSecondPart(s, JavaType.LONG);
                break;
            }
            case FADD: case FSUB: case FMUL: case FDIV: case FREM: {
                Value b = s.popFloat();
                Value a = s.popFloat();
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case DADD: case DSUB: case DMUL: case DDIV: case DREM: {
                Value b = s.popDouble();
                Value a = s.popDouble();
                s.append(arithmetic(op, s.push(), a, b));
                pushSecondPart(s, JavaType.DOUBLE);
                break;
            }
            case LCMP: {
                Value b = s.popLong();
                Value a = s.popLong();
                // lcmp pushes a one-word int result, so no second word follows.
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case FCMPL: case FCMPG: {
                Value b = s.popFloat();
                Value a = s.popFloat();
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case DCMPL: case DCMPG: {
                Value b = s.popDouble();
                Value a = s.popDouble();
                s.append(arithmetic(op, s.push(), a, b));
                break;
            }
            case INEG: case I2L: case I2F: case I2D: case I2B: case I2C: case I2S: {
                Value a = s.popInt();
                s.append(unary(op, s.push(), a));
                // Only whether the result takes two words matters here: every single-word result
                // passes INT, and pushSecondPart adds a word only for a two-word type.
                pushSecondPart(s, op == I2L ? JavaType.LONG
                                  : op == I2D ? JavaType.DOUBLE : JavaType.INT);
                break;
            }
            case LNEG: case L2I: case L2F: case L2D: {
                Value a = s.popLong();
                s.append(unary(op, s.push(), a));
                pushSecondPart(s, op == LNEG ? JavaType.LONG
                                  : op == L2D ? JavaType.DOUBLE : JavaType.INT);
                break;
            }
            case FNEG: case F2I: case F2L: case F2D: {
                Value a = s.popFloat();
                s.append(unary(op, s.push(), a));
                pushSecondPart(s, op == F2L ? JavaType.LONG
                                  : op == F2D ? JavaType.DOUBLE : JavaType.INT);
                break;
            }
            case DNEG: case D2I: case D2L: case D2F: {
                Value a = s.popDouble();
                s.append(unary(op, s.push(), a));
                pushSecondPart(s, op == D2L ? JavaType.LONG
                                  : op == DNEG ? JavaType.DOUBLE : JavaType.INT);
                break;
            }
            case IFEQ: case IFNE: case IFLT: case IFGE: case IFGT: case IFLE:
            case IFNULL: case IFNONNULL: {
                // ifnull and ifnonnull test a reference; the other single-value branches test an
                // int.
                Value a = op == IFNULL || op == IFNONNULL ? s.popRef() : s.popInt();
                jump(s, op, a, null, pc + code.getBytecodeI2(pc + 1), next);
                return -1;
            }
            case IF_ICMPEQ: case IF_ICMPNE: case IF_ICMPLT: case IF_ICMPGE:
            case IF_ICMPGT: case IF_ICMPLE: {
                Value b = s.popInt();
                Value a = s.popInt();
                jump(s, op, a, b, pc + code.getBytecodeI2(pc + 1), next);
                return -1;
            }
            case IF_ACMPEQ: case IF_ACMPNE: {
                Value b = s.popRef();
                Value a = s.popRef();
                jump(s, op, a, b, pc + code.getBytecodeI2(pc + 1), next);
                return -1;
            }
            case GOTO:
                // A goto carries the current depth to its target, and that depth must match any
                // earlier entry into that block.
                s.append(new Goto(blockAt(pc + code.getBytecodeI2(pc + 1), s.sp)));
                return -1;
            case GOTO_W:
                s.append(new Goto(blockAt(pc + code.getBytecodeI4(pc + 1), s.sp)));
                return -1;
            case JSR:
                jsr(s, pc, pc + code.getBytecodeI2(pc + 1), next);
                return -1;
            case JSR_W:
                jsr(s, pc, pc + code.getBytecodeI4(pc + 1), next);
                return -1;
            case RET:
                ret(s, pc, code.getBytecodeU1(pc + 1));
                return -1;
            case TABLESWITCH: {
                int base = (pc + 4) & ~3;
                // The key is popped before the targets are looked up, so every target is entered
                // at the depth below it.
                Value key = s.popInt();
                int low = code.getBytecodeI4(base + 4);
                // Entries run from low to high; instructionLength has already bounded this count.
                Node[] targets = new Node[code.getBytecodeI4(base + 8) - low + 1];
                Block otherwise = blockAt(pc + code.getBytecodeI4(base), s.sp);
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = blockAt(pc + code.getBytecodeI4(base + 12 + 4 * i), s.sp);
                }
                s.append(new TableSwitch(key, low, targets, otherwise));
                return -1;
            }
            case LOOKUPSWITCH: {
                int base = (pc + 4) & ~3;
                Value key = s.popInt();
                // Each lookupswitch match value sits at base + 8 + 8i, with its offset four bytes
                // after it.
                int[] values = new int[code.getBytecodeI4(base + 4)];
                Node[] targets = new Node[values.length];
                Block otherwise = blockAt(pc + code.getBytecodeI4(base), s.sp);
                for (int i = 0; i < values.length; i++) {
                    values[i] = code.getBytecodeI4(base + 8 + 8 * i);
                    targets[i] = blockAt(pc + code.getBytecodeI4(base + 12 + 8 * i), s.sp);
                }
                s.append(new LookupSwitch(key, values, targets, otherwise));
                return -1;
            }
            case IRETURN:
                doReturn(s, pc, s.popInt());
                return -1;
            case LRETURN:
                doReturn(s, pc, s.popLong());
                return -1;
            case FRETURN:
                doReturn(s, pc, s.popFloat());
                return -1;
            case DRETURN:
                doReturn(s, pc, s.popDouble());
                return -1;
            case ARETURN:
                doReturn(s, pc, s.popRef());
                return -1;
            case RETURN:
                // A void return passes null, which doReturn requires to agree with returnVariable.
                doReturn(s, pc, null);
                return -1;
            case GETSTATIC: case PUTSTATIC: case GETFIELD: case PUTFIELD:
                field(s, pc, op, code.getBytecodeU2(pc + 1));
                break;
            case INVOKEVIRTUAL: case INVOKESPECIAL: case INVOKESTATIC: case INVOKEINTERFACE:
                invoke(s, pc, op, code.getBytecodeU2(pc + 1));
                break;
            case NEW: {
                ConstantPoolReference ref = makePoolReference(code.getBytecodeU2(pc + 1));
                ReferenceType type = ref.getConstantClass();
                // new must name a class; an array type is refused.
                if (!(type instanceof Metaclass)) {
                    throw new VerificationException("new " + type + " at " + pc);
                }
                flowgraph.useSignature((Metaclass)type);
                Variable object = newSSAVariable("new", pc);
                Block block = newBlock("new", pc);
                // New continues in block and branches to the pending-exception node if allocation
                // throws; the object is pushed only after s has moved to block.
                appendChecked(s, new New(object, (Metaclass)type, ref, block, pending(pc)),
                              block);
                s.push(object);
                break;
            }
            case NEWARRAY:
                // newarray's operand byte names a primitive element type; there is no pool entry,
                // so ref is null.
                newArray(s, pc, ArrayType.forPrimitive(code.getBytecodeU1(pc + 1)), null);
                break;
            case ANEWARRAY: {
                ConstantPoolReference ref = makePoolReference(code.getBytecodeU2(pc + 1));
                // anewarray makes an array of the named class's array type.
                newArray(s, pc, ref.getConstantClass().getArrayType(), ref);
                break;
            }
            case MULTIANEWARRAY: {
                ConstantPoolReference ref = makePoolReference(code.getBytecodeU2(pc + 1));
                ReferenceType type = ref.getConstantClass();
                // The dimension count is the byte after the two-byte pool index.
                Value[] counts = new Value[code.getBytecodeU1(pc + 3)];
                // Zero dimensions, or more than the named type has, are refused; isDeepEnough
                // walks element types, so int[][] allows one or two.
                if (counts.length == 0 || !isDeepEnough(type, counts.length)) {
                    throw new VerificationException("multianewarray " + type + " at " + pc);
                }
                // Counts are popped in reverse, so counts[0] is the outermost dimension, the one
                // pushed first.
                for (int i = counts.length - 1; i >= 0; i--) {
                    counts[i] = s.popInt();
                }
                Variable array = newSSAVariable("newarray", pc);
                Block block = newBlock("newarray", pc);
                appendChecked(s, new MultiNewArray(array, (ArrayType)type, ref, counts,
                                                   block, pending(pc)), block);
                s.push(array);
                break;
            }
            case ARRAYLENGTH: {
                Value array = s.popRef();
                // arraylength on null leads to the NullPointerException block.
                nullCheck(s, pc, array);
                s.append(new ArrayLength(s.push(), array));
                break;
            }
            case ATHROW: {
                Value exception = s.popRef();
                // Throwing null raises NullPointerException instead.
                nullCheck(s, pc, exception);
                // The thrown value goes into the exception variable, and the covering handler
                // takes control from the current block.
                s.copy(getExceptionVariable(), exception);
                handler(pc).handleException(s.block);
                return -1;
            }
            case CHECKCAST: {
                ConstantPoolReference ref = makePoolReference(code.getBytecodeU2(pc + 1));
                ReferenceType type = ref.getConstantClass();
                Value object = s.popRef();
                Block cast = newBlock("cast", pc);
                Block test = newBlock("castcheck", pc);
                // null passes checkcast without a test: it goes straight to the cast block, while
                // anything else goes to castcheck.
                s.append(new IfRefEqualNull(object, cast, test));
                // The test block fails to ClassCastException; it joins the null path in cast when
                // the test holds.
                test.append(new IfInstanceOf(object, type, ref, cast,
                                             knownException(pc, "ClassCastException")));
                s.block = cast;
                // Cast gives the popped value the checked static type as it is pushed.
                s.append(new Cast(s.push(), type, object));
                break;
            }
            case INSTANCEOF: {
                ConstantPoolReference ref = makePoolReference(code.getBytecodeU2(pc + 1));
                Value object = s.popRef();
                // A single op covers the null case as well, so no branch is made.
                s.append(new InstanceOfAndNullCheck(s.push(), ref.getConstantClass(), ref,
                                                    object));
                break;
            }
            case MONITORENTER: case MONITOREXIT: {
                Value object = s.popRef();
                nullCheck(s, pc, object);
                // The monitor op follows the null check, so it runs only on a non-null object.
                s.append(op == MONITORENTER ? (Op)new MonitorEnter(object)
                                            : new MonitorExit(object));
                break;
            }
            default:
                // Opcodes with no case above are refused as compiler limits.
                throw new CompilerLimitExceeded("can't compile opcode " + op + " at " + pc);
            }
            return next;
        }

        private void loadConstant(ExecutionState s, int pc, int index)
            throws CompilationException
        {
            // Only int, float, string, long and double constants can be loaded; any other tag is
            // refused.
            ConstantPoolReference ref = makePoolReference(index);
            switch (ref.getConstantTag()) {
            case Constant.CONSTANT_INTEGER:
                s.append(new LoadIntConstant(s.push(), ref.getConstantInt()));
                break;
            case Constant.CONSTANT_FLOAT:
                s.append(new LoadFloatConstant(s.push(), ref.getConstantFloat()));
                break;
            case Constant.CONSTANT_STRING:
                s.append(new LoadStringConstant(s.push(), ref.getConstantString(), ref));
                break;
            case Constant.CONSTANT_LONG:
                s.append(new LoadLongConstant(s.push(), ref.getConstantLong()));
                pushSecondPart(s, JavaType.LONG);
                break;
            case Constant.CONSTANT_DOUBLE:
                s.append(new LoadDoubleConstant(s.push(), ref.getConstantDouble()));
                pushSecondPart(s, JavaType.DOUBLE);
                break;
            default:
                throw new CompilerLimitExceeded("can't load constant of tag "
                                                + ref.getConstantTag() + " at " + pc);
            }
        }

        // kind: 0 int, 1 long, 2 float, 3 double, 4 reference, as in the opcode order.
        private void load(ExecutionState s, int kind, int index) throws VerificationException {
            // For a long or double, the local above index must hold the second half that store or
            // apply marked.
            Variable local = s.getLocal(index);
            switch (kind) {
            case 0: s.pushInt(local); break;
            case 1:
                s.append(new VerifySecondPart(s.getLocal(index + 1), JavaType.LONG));
                s.pushLong(local);
                break;
            case 2: s.pushFloat(local); break;
            case 3:
                s.append(new VerifySecondPart(s.getLocal(index + 1), JavaType.DOUBLE));
                s.pushDouble(local);
                break;
            default: s.pushRef(local); break;
            }
        }

        private void store(ExecutionState s, int kind, int index) throws VerificationException {
            // A long or double store also marks the local above it, which a later long or double
            // load verifies.
            Variable local = s.getLocal(index);
            switch (kind) {
            case 0: s.copy(local, s.popInt()); break;
            case 1:
                s.copy(local, s.popLong());
                s.append(new SetSecondPart(s.getLocal(index + 1), JavaType.LONG));
                break;
            case 2: s.copy(local, s.popFloat()); break;
            case 3:
                s.copy(local, s.popDouble());
                s.append(new SetSecondPart(s.getLocal(index + 1), JavaType.DOUBLE));
                break;
            default: s.copy(local, s.popRef()); break;
            }
        }

        private void increment(ExecutionState s, int pc, int index, int amount)
            throws VerificationException
        {
            // The local must hold an int; the amount is loaded into a fresh SSA variable and added
            // to the local in place.
            Variable local = s.getLocal(index);
            Variable constant = newSSAVariable("increment", pc);
            s.append(new VerifyInt(local));
            s.append(new LoadIntConstant(constant, amount));
            s.append(new AddInt(local, local, constant));
        }

        /**
         * Copies the top n words above the m words below them, as dup and its variants do.
         */
        private void duplicate(ExecutionState s, int n, int m) throws VerificationException {
            // Shifts the n + m words up by n, from the top down so that no word is overwritten
            // before it is read, then copies the moved top n words into the gap. For dup_x1 over
            // a, b (b on top): the shift gives a, a, b and the fill gives b, a, b. With m = 0 only
            // the shift runs, which for dup copies the top word.
            int base = s.getStackDepth() - n - m;
            for (int i = 0; i < n; i++) {
                s.push();
            }
            for (int i = base + n + m - 1; i >= base; i--) {
                s.copy(s.getStackVariable(i + n), s.getStackVariable(i));
            }
            for (int i = 0; i < n && m > 0; i++) {
                s.copy(s.getStackVariable(base + i), s.getStackVariable(base + n + m + i));
            }
        }

        private void jump(ExecutionState s, int op, Value a, Value b, int target, int next)
            throws VerificationException
        {
            // Both successors are entered at the depth left after the operands were popped.
            Block taken = blockAt(target, s.sp);
            Block fallen = blockAt(next, s.sp);
            // When target and fall-through are the same block, as with a branch to the next
            // instruction, a goto replaces the test.
            s.append(taken == fallen ? (Op)new Goto(taken) : branch(op, a, b, taken, fallen));
        }

        private void doReturn(ExecutionState s, int pc, Value value)
            throws CompilationException
        {
            if (returnBlock == null) {
                returnBlock = makeReturnBlock();
            }
            // A value must come with a non-void method and none with a void one.
            if ((value == null) != (returnVariable == null)) {
                throw new VerificationException("return at " + pc
                                                + " does not match the method's type");
            }
            if (value != null) {
                s.copy(returnVariable, value);
            }
            // Every return path meets at the shared return block.
            s.append(new Goto(returnBlock));
        }

        private void arrayLoad(ExecutionState s, int pc, int op) throws CompilationException {
            Value index = s.popInt();
            Value array = s.popRef();
            indexCheck(s, pc, array, index);
            JavaType type;
            switch (op) {
            case LALOAD: type = JavaType.LONG; break;
            case FALOAD: type = JavaType.FLOAT; break;
            case DALOAD: type = JavaType.DOUBLE; break;
            // A reference element is typed as Object; byte, char, short and boolean loads fall to
            // the default and read as int.
            case AALOAD: type = definer.getWorld().getObjectClass(); break;
            default: type = JavaType.INT; break;
            }
            s.append(new ArrayLoad(s.push(), array, index, type));
            pushSecondPart(s, type);
        }

        /**
         * A reference store also checks that a non-null value is an instance of the array's
         * element class; ArrayInitializationSimplification relies on these block shapes.
         */
        private void arrayStore(ExecutionState s, int pc, int op) throws CompilationException {
            // The value is on top, above the index and the array, so it is popped first.
            Value value;
            switch (op) {
            case LASTORE: value = s.popLong(); break;
            case FASTORE: value = s.popFloat(); break;
            case DASTORE: value = s.popDouble(); break;
            case AASTORE: value = s.popRef(); break;
            default: value = s.popInt(); break;
            }
            Value index = s.popInt();
            Value array = s.popRef();
            indexCheck(s, pc, array, index);
            if (op == AASTORE) {
                Block store = newBlock("store", pc);
                Block test = newBlock("storecheck", pc);
                // A null value skips the class test and goes straight to the store.
                s.append(new IfRefEqualNull(value, store, test));
                Variable type = newSSAVariable("elementClass", pc);
                // The test compares the value with the array's element class, read at run time.
                test.append(new GetArrayElementClass(type, array));
                test.append(new IfInstanceOfDynamic(value, type, store,
                                                    knownException(pc, "ArrayStoreException")));
                s.block = store;
            }
            // Goes into the store block for a reference store, otherwise into the block that
            // follows the bounds check.
            s.append(new ArrayStore(array, index, value));
        }

        private void newArray(ExecutionState s, int pc, ArrayType type,
                              ConstantPoolReference ref)
            throws CompilationException
        {
            Value count = s.popInt();
            Variable array = newSSAVariable("newarray", pc);
            Block block = newBlock("newarray", pc);
            // An allocation that throws branches to the pending-exception node of the covering
            // handler.
            appendChecked(s, new NewArray(array, type, ref, count, block, pending(pc)), block);
            // A plain copy first: ArrayInitializationSimplification looks for it.
            s.push(array);
        }

        private void field(ExecutionState s, int pc, int op, int index)
            throws CompilationException
        {
            ConstantPoolReference ref = makePoolReference(index);
            Field field = ref.getConstantField();
            // The opcode's static or instance form must match the field.
            if (field.isStatic() != (op == GETSTATIC || op == PUTSTATIC)) {
                throw new VerificationException(field.getQualifiedName() + " at " + pc
                                                + " is " + (field.isStatic() ? "" : "not ")
                                                + "static");
            }
            flowgraph.useSignature(field.getDefiningClass());
            JavaType type = field.getType();
            switch (op) {
            case GETSTATIC:
                s.append(new GetStatic(s.push(), field, ref, method));
                pushSecondPart(s, type);
                break;
            case PUTSTATIC:
                // The value popped follows the field's type, so a long field pops a long.
                s.append(new PutStatic(field, ref, pop(s, type)));
                break;
            case GETFIELD: {
                Value object = s.popRef();
                nullCheck(s, pc, object);
                s.append(new GetField(s.push(), object, field, ref, method));
                pushSecondPart(s, type);
                break;
            }
            default: {
                // For putfield the value is on top, so it is popped before the object.
                Value value = pop(s, type);
                Value object = s.popRef();
                nullCheck(s, pc, object);
                s.append(new PutField(object, field, ref, value));
                break;
            }
            }
        }

        private void invoke(ExecutionState s, int pc, int op, int index)
            throws CompilationException
        {
            ConstantPoolReference ref = makePoolReference(index);
            Method callee = ref.getConstantMethod();
            // invokestatic must name a static method, and every other invoke a non-static one.
            if (callee.isStatic() != (op == INVOKESTATIC)) {
                throw new VerificationException(callee + " at " + pc + " is "
                                                + (callee.isStatic() ? "" : "not ") + "static");
            }
            // The arguments are popped before the receiver, which lies beneath them.
            Value[] args = s.popArgs(callee);
            Value object = null;
            if (op != INVOKESTATIC) {
                object = s.popRef();
                nullCheck(s, pc, object);
            }
            Metaclass c = callee.getDefiningClass();
            flowgraph.useSignature(c);
            // A call counts as bound when its target is fixed: static, invokespecial, private, or
            // invokevirtual of a final method or of a method in a final class. Only bound calls
            // are tried for inlining.
            boolean bound = op == INVOKESTATIC || op == INVOKESPECIAL || callee.isPrivate()
                || op == INVOKEVIRTUAL && (callee.isFinal() || c.isFinal());
            if (bound && inline(s, pc, callee, ref, object, args)) {
                return;
            }
            Variable result = newSSAVariable("result", pc);
            Block block = newBlock("call", pc);
            Node exception = pending(pc);
            InvokeOp call;
            // Constructors are tested before the direct case, so an invokespecial of a constructor
            // becomes InvokeConstructor; a private method called through invokevirtual becomes
            // InvokeDirect.
            if (op == INVOKESTATIC) {
                call = new InvokeStatic(result, callee, ref, args, block, exception);
            }
            else if (op == INVOKEINTERFACE) {
                call = new InvokeInterface(result, callee, ref, object, args, block, exception);
            }
            else if (callee.isConstructor()) {
                call = new InvokeConstructor(result, callee, ref, object, args, block,
                                             exception);
            }
            else if (op == INVOKESPECIAL || callee.isPrivate()) {
                call = new InvokeDirect(result, callee, ref, object, args, block, exception);
            }
            else {
                call = new InvokeVirtual(result, callee, ref, object, args, block, exception);
            }
            appendChecked(s, call, block);
            // The result is pushed according to the callee's return type, in the block the call
            // returns to.
            s.push(callee.getReturnType(), result);
        }

        /**
         * Inlines a statically bound call that is small enough, not recursive, and whose class
         * the code here can name. A static callee's class is initialized first unless it is
         * this class or a superclass. Returns false, leaving s as it was, when the callee is not
         * inlined, including when its own conversion fails.
         */
        private boolean inline(ExecutionState s, int pc, Method callee,
                               ConstantPoolReference ref, Value object, Value[] args)
            throws CompilationException
        {
            Code body = callee.getCode();
            // Methods without code, native, abstract or synchronized ones, and the method being
            // converted are never inlined.
            if (body == null || callee.isNative() || callee.isAbstract()
                || callee.isSynchronized() || isConverting(callee)) {
                return false;
            }
            int length = body.getCodeLength();
            Metaclass c = callee.getDefiningClass();
            boolean isStatic = callee.isStatic();
            // Refused when the callee alone exceeds the threshold, when the total would pass
            // INLINING_CUTOFF, when static inlining is turned off, or when the callee's class is
            // neither this class, a supertype of it, nor named in its pool.
            if (length > inliningThreshold
                || getBytecodeLength() + length > INLINING_CUTOFF
                || isStatic && !flowgraph.getOptions().useStaticInlining()
                || c != definer && !c.isSupertype(definer) && definer.getPoolIndex(c) < 0) {
                return false;
            }
            // A static callee of another class that is an interface or not a supertype of this
            // class gets an InitializeClass first, whose failure goes to the pending-exception
            // node.
            if (isStatic && c != definer && (c.isInterface() || !c.isSupertype(definer))) {
                Block block = newBlock("initialized", pc);
                appendChecked(s, new InitializeClass(c, ref, block, pending(pc)), block);
            }
            // The callee's exceptions go to the handler here, so it must be filled.
            handler(pc);
            // An instance callee receives the receiver as its first value, ahead of the arguments.
            Value[] values = args;
            if (object != null) {
                values = new Value[args.length + 1];
                values[0] = object;
                System.arraycopy(args, 0, values, 1, args.length);
            }
            // Recorded so that a failure can be told apart: s is untouched only while its block is
            // still this one.
            Block before = s.block;
            try {
                // Nested callees get what is left of the threshold: with a threshold of 100 and a
                // callee of 30 bytes, calls inside it may inline up to 70.
                MethodInliner.inline(s, BytecodeConverter.this, pc, callee, values,
                                     inliningThreshold - length);
            }
            catch (CompilationException e) {
                // Once the inliner has moved s to another block, ops have been appended that s
                // cannot take back, so the error propagates; otherwise the call is converted as a
                // plain invoke.
                if (s.block != before) {
                    throw e;
                }
                return false;
            }
            // The compiled method's class now holds code from c's package.
            Metaclass compiled = flowgraph.getMethod().getDefiningClass();
            // A callee from another package also gets package access recorded for the compiled
            // method's class.
            flowgraph.useImplementation(c);
            if (!c.inSamePackageAs(compiled)) {
                flowgraph.usePackageAccess(c, compiled);
            }
            return true;
        }

        /**
         * Calls the subroutine at target, converting it in a context of its own on the first
         * call. A subroutine that never returns is entered like a goto.
         */
        private void jsr(ExecutionState s, int pc, int target, int next)
            throws CompilationException
        {
            Integer key = new Integer(target);
            // A jsr to a subroutine whose conversion is still running is refused as recursion.
            if (active.contains(key)) {
                throw new VerificationException("recursive call to subroutine " + target
                                                + " at " + pc);
            }
            Object subroutine = subroutines.get(key);
            if (subroutine == null) {
                if (target < 0 || target >= starts.length || !starts[target]) {
                    throw new VerificationException("no instruction at " + target);
                }
                Block start = newBlock("subr" + target, target);
                // The subroutine state is built from the first caller's state; later calls reuse
                // the result.
                SubroutineState state = new SubroutineState(BytecodeConverter.this, s,
                                                            target, start);
                Context context = new Context(state, state.getName());
                // The subroutine's entry block is queued at the depth its state starts with.
                context.enter(target, start, state.getStackDepth());
                // The start pc stays in active only while its context runs, so a nested jsr to it
                // is caught.
                active.add(key);
                context.run();
                active.removeElement(key);
                Variable[] args = state.getStackArgs();
                // Every stack slot the subroutine takes from its callers must have been filled.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        throw new VerificationException("subroutine " + target
                                                        + " skips a stack slot");
                    }
                }
                // A null result marks a subroutine that never returns; its state is kept instead,
                // for jumping to its start.
                subroutine = state.makeSubroutine();
                if (subroutine == null) {
                    subroutine = state;
                }
                subroutines.put(key, subroutine);
                subroutineStarts.put(key, start);
            }
            if (subroutine instanceof Subroutine) {
                Block back = newBlock("jsrret", next);
                ((Subroutine)subroutine).appendCall(s, next, back);
                s.append(new Goto(blockAt(next, s.sp)));
            }
            else {
                // A subroutine that never returns is entered like a goto: the return address is
                // pushed, stack words are moved into the subroutine's argument variables, and
                // control jumps to its entry block.
                s.append(new SetReturnAddress(s.push(), next));
                Variable[] args = ((SubroutineState)subroutine).getStackArgs();
                for (int i = 0; i < args.length; i++) {
                    s.copy(args[i], s.pop());
                }
                s.append(new Goto((Block)subroutineStarts.get(key)));
            }
        }

        private void ret(ExecutionState s, int pc, int index) throws VerificationException {
            // ret is valid only while converting a subroutine; the local named by index holds the
            // return address.
            if (!(s instanceof SubroutineState)) {
                throw new VerificationException("ret outside a subroutine at " + pc);
            }
            ((SubroutineState)s).returnFromSubroutine(s.getLocal(index));
        }
    }

    /**
     * Tells whether an array type has at least the given number of dimensions.
     */
    private static boolean isDeepEnough(JavaType type, int dimensions) {
        // Peels one array level per dimension: int[][] passes for one or two dimensions and fails
        // for three.
        for (int i = 0; i < dimensions; i++) {
            if (!(type instanceof ArrayType)) {
                return false;
            }
            type = ((ArrayType)type).getElementType();
        }
        return true;
    }
}
