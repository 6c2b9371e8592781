/*
 * Prints a compiled code file as a listing, one instruction per line. main turns the options into
 * static flags and a shared World, then builds one dumper per file argument. The constructor reads
 * the whole file (header, code bytes, fixup pairs, string table), and dump prints it. When the
 * architecture byte is 86, the bytes are decoded as 32-bit x86: each first byte is looked up in
 * the opcodes table, and each Opcode object prints its name and operands and returns the number of
 * bytes it consumed. Operands that carry a fixup print a name, taken from the link vector, from
 * the tagged helper table or from a class constant pool. When the byte is 64, each little-endian
 * 4-byte word goes to Disassembler.AlphaDisassemble, and branches are linked to their target
 * labels before printing.
 */
package cysaren.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;

import cysaren.compiler.CompilationException;
import cysaren.metajava.Constant;
import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
 * Each instance holds one loaded file. The option flags, the World and PC are static, so every
 * dumper created in the same run shares them.
 */
public class CodeStreamDumper implements Constant {
    /**
     * Top byte of the third header word. dump decodes the values 64 and 86; for any other value it
     * prints only the "architecture is" line.
     */
    int architecture;

    /**
     * Defines three options. The two boolean flags turn on the bracketed pairing column and the
     * micro-op column, which disassemble prints before each x86 instruction. classpath has no
     * default, and whether it is set decides which StandaloneWorld constructor main uses.
     */
    private static OptionParser optionParser =
        new OptionParser("cysaren.tools.CodeStreamDumper",
                         "[OPTIONS...] FILE...",
                         new Option[] {
                             new BooleanOption     ("micro-ops",   '6', "annotate with P6 micro-operation counts"),
                             new BooleanOption     ("pipelines",   '5', "annotate with P5 pipeline pairing information"),
                             new    StringOption   ("classpath",   'c', null,
                                                    "set class path"),
                         });

    private PrintStream out;
    /**
     * This field is static, yet the constructor also assigns it, so every dumper in a run shares
     * the World of the last one built. parseMetaobjectFixup loads referenced classes through it.
     */
    private static World world;

    /**
     * The class named by the file's parent directory. parseMetaobjectFixup reuses it, instead of
     * loading it again, when a fixup names the same class.
     */
    private Metaclass metaclass;
    /**
     * Byte offset in code where the constant table begins. dump treats it as the end of the
     * instructions and then trims padding back from there.
     */
    private int constantTableOffset;
    /**
     * The instructions followed by the constants. Every code reader indexes it by byte offset, so
     * a read past its end throws.
     */
    private byte[] code;
    private int dataSize;
    /**
     * Flat pairs read from the file: even entries are tags, and odd entries are the code offsets
     * the tags apply to.
     */
    private int[] fixupTable;
    /**
     * Strings read with readUTF. Metaobject fixups index this table by class number to get a
     * slash-separated class name.
     */
    private String[] stringTable;
    /**
     * Same length as code and filled by parseFixupTable. Each slot holds the decoded fixup for the
     * operand starting at that offset, or null where the bytes are a plain number.
     */
    private Fixup[] fixupForOffset;
    /**
     * Set from the pipelines and micro-ops options. Because the flags are static, every dumper in
     * the run prints the same columns.
     */
    private static boolean pipes;
    private static boolean uops;
    /**
     * Byte offset of the word being read in the 64-bit path. It is static and exposed through
     * getPC, and only that path changes it.
     */
    private static int PC;

    /**
     * Names for link-vector fixups, 79 entries at indices 0 to 78. parseFixup picks one when tag
     * bit 0x80 is set and the sign bit is clear; for example, tag 0x8E gives index 14, malloc.
     * Every use of a tag returns the same shared object.
     */
    private static FixupCall[] linkVectorFixups = new FixupCall[] {
        // Indexed by the low 7 bits of a link vector fixup tag
        new FixupCall("&JavaVersion"),                      // 0
        new FixupCall("&InitializeForCompiler"),            // 1
        new FixupCall("&invokeCompiledMethod"),             // 2
        new FixupCall("&CompiledCodeSignalHandler"),        // 3
        new FixupCall("&CompilerFreeClass"),                // 4
        new FixupCall("&CompilerCompileClass"),             // 5
        new FixupCall("&CompilerCompileClasses"),           // 6
        new FixupCall("&CompilerEnable"),                   // 7
        new FixupCall("&CompilerDisable"),                  // 8
        new FixupCall("&ReadInCompiledCode"),               // 9
        new FixupCall("&PCinCompiledCode"),                 // 10
        new FixupCall("&CompiledCodePC"),                   // 11
        new FixupCall("&CompiledCodeAttribute"),            // 12
        new FixupCall("&UseLosslessQuickOpcodes"),          // 13
        new FixupCall("malloc"),                            // 14
        new FixupCall("calloc"),                            // 15
        new FixupCall("realloc"),                           // 16
        new FixupCall("free"),                              // 17
        new FixupCall("&binclasses"),                       // 18
        new FixupCall("nbinclasses"),                       // 19
        new FixupCall("lock_classes"),                      // 20
        new FixupCall("unlock_classes"),                    // 21
        new FixupCall("&classJavaLangClass"),               // 22
        new FixupCall("&classJavaLangObject"),              // 23
        new FixupCall("&classJavaLangString"),              // 24
        new FixupCall("&classJavaLangThrowable"),           // 25
        new FixupCall("&classJavaLangException"),           // 26
        new FixupCall("&classJavaLangRuntimeException"),    // 27
        new FixupCall("&interfaceJavaLangCloneable"),       // 28
        new FixupCall("EE"),                                // 29
        new FixupCall("SignalError"),                       // 30
        new FixupCall("exceptionInternalObject"),           // 31
        new FixupCall("GetClassConstantClassName"),         // 32
        new FixupCall("ResolveClassConstant"),              // 33
        new FixupCall("ResolveClassConstantFromClass"),     // 34
        new FixupCall("VerifyClassAccess"),                 // 35
        new FixupCall("FindClass"),                         // 36
        new FixupCall("FindClassFromClass"),                // 37

        new FixupCall("dynoLink"),                          // 38
        new FixupCall("do_execute_java_method_vararg"),     // 39
        new FixupCall("is_subclass_of"),                    // 40
        new FixupCall("invokeJavaMethod"),                  // 41
        new FixupCall("invokeSynchronizedJavaMethod"),      // 42
        new FixupCall("invokeAbstractMethod"),              // 43
        new FixupCall("invokeLazyJDKMethod"),               // 44
        new FixupCall("invokeSynchronizedJDKMethod"),       // 45
        new FixupCall("invokeCompiledMethod"),              // 46

        new FixupCall("monitorEnter"),                      // 47
        new FixupCall("monitorExit"),                       // 48
        new FixupCall("monitorRegister"),                   // 49
        new FixupCall("sysMonitorSizeof"),                  // 50
        new FixupCall("sysMonitorEnter"),                   // 51
        new FixupCall("sysMonitorExit"),                    // 52
        new FixupCall("ObjAlloc"),                          // 53
        new FixupCall("ArrayAlloc"),                        // 54
        new FixupCall("MultiArrayAlloc"),                   // 55
        new FixupCall("sizearray"),                         // 56
        new FixupCall("newobject"),                         // 57
        new FixupCall("is_instance_of"),                    // 58
        new FixupCall("classname2string"),                  // 59
        new FixupCall("ID2Str"),                            // 60
        new FixupCall("&nameTypeHash"),                     // 61
        new FixupCall("DumpThreads"),                       // 62
        new FixupCall("CreateNewJavaStack"),                // 63
        new FixupCall("execute_java_static_method"),        // 64
        new FixupCall("ExecuteJava"),                       // 65
        new FixupCall("now"),                               // 66
        new FixupCall("&monitor"),                          // 67
        new FixupCall("java_mon"),                          // 68
        new FixupCall("&JavaStackSize"),                    // 69
        new FixupCall("&CompiledFramePrev"),                // 70
        new FixupCall("jio_snprintf"),                      // 71
        new FixupCall("javaString2CString"),                // 72
        new FixupCall("dynoLinkJNI"),                       // 73
        new FixupCall("invokeJDKMethod"),                   // 74
        new FixupCall("jni_AddRefCell"),                    // 75
        new FixupCall("invokeJNIJDKMethod"),                // 76
        new FixupCall("invokeJNISynchronizedJDKMethod"),    // 77
        new FixupCall("VerifyFieldAccess"),                 // 78
    };

    /**
     * Fallback names for tags that are not metaobject, link-vector or zero tags, matched by exact
     * value through a linear search. Every tag listed here has bit 0x80 clear in its low byte, so
     * none of them is taken for a link-vector index first. For example, tag 0x300 yields
     * __redshift_multiply_long; a tag that is not in the list makes parseFixup throw.
     */
    private static RedshiftFixup[] redshiftFixups = new RedshiftFixup[] {
        new RedshiftFixup("classJavaLangObject",           0x00000003), // 0
        new RedshiftFixup("bzero",                         0x00000200), // 1
        new RedshiftFixup("my_printf",                     0x00000201), // 2
        new RedshiftFixup("__redshift_multiply_long",      0x00000300), // 3
        new RedshiftFixup("__redshift_left_shift_long",    0x00000301), // 4
        new RedshiftFixup("__redshift_right_shift_long",   0x00000302), // 5
        new RedshiftFixup("__redshift_right_shift_ulong",  0x00000303), // 6
        new RedshiftFixup("__redshift_field_fixup",        0x00000304), // 7
        new RedshiftFixup("__redshift_remainder_double",   0x00000305), // 8
        new RedshiftFixup("__redshift_remainder_float",    0x00000306), // 9

        new RedshiftFixup("__redshift_rem_int",            0x00000307), // 10
        new RedshiftFixup("__redshift_divide_int",         0x00000308), // 11
        new RedshiftFixup("__redshift_divide_long",        0x00000309), // 12
        new RedshiftFixup("setThrowObject",                0x0000030a), // 13
        new RedshiftFixup("getKnownExcept",                0x0000030b), // 14
        new RedshiftFixup("shield_instance_of",            0x0000030c), // 15
        new RedshiftFixup("findinterface",                 0x0000030d), // 16
        new RedshiftFixup("__redshift_rem_long",           0x0000030e), // 17
        new RedshiftFixup("__redshift_convDtoL",           0x0000030f), // 18
        new RedshiftFixup("__redshift_convFtoI",           0x00000310), // 19

        new RedshiftFixup("print_traceback",               0x00000311), // 20
        new RedshiftFixup("MultiArrayAlloc",               0x00000312), // 21
        new RedshiftFixup("__redshift_convDtoI",           0x00000313), // 22
        new RedshiftFixup("ArrayAlloc",                    0x00000314), // 23
        new RedshiftFixup("__redshift_convFtoL",           0x00000315), // 24

        new RedshiftFixup("report_counter",                0x00000320), // 25
        new RedshiftFixup("&preempt_flag",                 0x00000321), // 26
        new RedshiftFixup("preempt",                       0x00000322), // 27
    };

    /**
     * Pairing markers, shown in brackets when pipelines is on. The first character stands for pipe
     * U and the second for pipe V, and a dash means that pipe cannot take the instruction.
     */
    private static final String NP = "--"; // non-pairable
    private static final String PU = "u-"; // only in pipe U
    private static final String PV = "-v"; // only in pipe V
    private static final String UV = "uv"; // non-FP instruction capable of pairing

    /**
     * Names for 0x81 and 0x83, indexed by the ModRM reg field (bits 3 to 5). For example, ModRM
     * 0xE8 has reg 5 and gives sub.
     */
    private static String[] subopcodeGroup1 =
        { "add", "or", "adc", "sbb", "and", "sub", "xor", "cmp" };
    /**
     * Parallel to the group 1 names: adc and sbb pair only in pipe U, and the rest pair in either
     * pipe.
     */
    private static String[] pairingsGroup1 =
        { UV,    UV,   PU,    PU,    UV,    UV,    UV,    UV  };

    /**
     * Shift and rotate names for 0xC0, 0xC1, 0xD1 and 0xD3, indexed by the reg field.
     */
    private static String[] subopcodeGroup2 =
        { "rol", "ror", "rcl", "rcr", "shl", "shr", null, "sar" };

    /**
     * Reg-field names for 0xFE. Only reg 0 and reg 1 are named, and the matching pairings table
     * below has nulls in the same slots.
     */
    private static String[] subopcodeGroup4 =
        { "incb", "decb", null,       null,        null,       null,       null,       null };
    private static String[] pairingsGroup4 =
        { UV,     UV,     null,       null,        null,       null,       null,       null };

    /**
     * Reg-field names for 0xFF: increment, decrement, the calls, the jumps and push, each through
     * a ModRM operand.
     */
    private static String[] subopcodeGroup5 =
        { "incl", "decl", "call",      "call -- ?", "jmp",      "jmp -- ?", "push",     null };
    private static String[] pairingsGroup5 =
        { UV,     UV,     "--",        "--",        "--",       "--",       "--",       null };

    /**
     * Reg-field names for 0xF7. Group6Opcode reads a 32-bit immediate only for reg 0, test.
     */
    private static String[] subopcodeGroup6 =
        { "test", null,   "not",       "neg",       "mul",      "imul",     "div",      "idiv" };
    private static String[] pairingsGroup6 =
        { NP,     null,   NP,          NP,          NP,         NP,         NP,         NP     };

    /**
     * The x87 escapes D8..DF, indexed by the ModRM reg field: memory forms (the suffix gives the
     * size: s 32-bit real, l 64-bit real or 32-bit integer, ll 64-bit integer) and st(i) forms.
     * Forms with no operand are named by their whole second byte.
     */
    private static String[] fpMemoryD8 =
        { "fadds", "fmuls", "fcoms", "fcomps", "fsubs", "fsubrs", "fdivs", "fdivrs" };
    private static String[] fpRegisterD8 =
        { "fadd",  "fmul",  "fcom",  "fcomp",  "fsub",  "fsubr",  "fdiv",  "fdivr"  };
    private static String[] fpMemoryD9 =
        { "flds",  null,    "fsts",  "fstps",  null,    "fldcw",  null,    "fnstcw" };
    private static String[] fpRegisterD9 =
        { "fld",   "fxch",  null,    null,     null,    null,     null,    null     };
    /**
     * Whole second bytes of the D9 register forms that take no operand. fixedIndex searches this
     * array, and the same index picks the name from fpNamesD9, so the two arrays must keep equal
     * length and order.
     */
    private static int[] fpCodesD9 =
        { 0xe0,    0xe1,    0xe8,    0xee,     0xf5,    0xf6,     0xf7,    0xf8,    0xfa,    0xfe,   0xff };
    private static String[] fpNamesD9 =
        { "fchs",  "fabs",  "fld1",  "fldz",   "fprem1", "fdecstp", "fincstp", "fprem", "fsqrt", "fsin", "fcos" };
    private static String[] fpMemoryDB =
        { "fildl", null,    "fistl", "fistpl", null,    null,     null,    null     };
    private static String[] fpMemoryDC =
        { "faddl", "fmull", "fcoml", "fcompl", "fsubl", "fsubrl", "fdivl", "fdivrl" };
    private static String[] fpMemoryDD =
        { "fldl",  null,    "fstl",  "fstpl",  null,    null,     null,    null     };
    private static String[] fpRegisterDD =
        { "ffree", null,    "fst",   "fstp",   null,    null,     null,    null     };
    private static String[] fpRegisterDE =
        { "faddp", "fmulp", null,    null,     "fsubrp", "fsubp", "fdivrp", "fdivp" };
    private static String[] fpMemoryDF =
        { null,    null,    null,    null,     null,    "fildll", null,    "fistpll" };

    /**
     * Shared instances for the eight-opcode runs where the register sits in the low three bits of
     * the opcode byte, such as 0x40 to 0x47. One object can serve all eight slots because it reads
     * the byte at decode time.
     */
    private static Opcode incRegister           = new SingleByteRegisterOpcode("incl", UV);
    private static Opcode decRegister           = new SingleByteRegisterOpcode("decl", UV);
    private static Opcode pushRegister          = new SingleByteRegisterOpcode("pushl", UV);
    private static Opcode popRegister           = new SingleByteRegisterOpcode("popl", UV);
    /**
     * Used for 0x91 to 0x97, which exchange a register with eax; 0x90 itself is listed as nop.
     */
    private static Opcode xchgRegister          = new SingleByteRegisterOpcode("xchgl eax, ", NP);
    private static Opcode bswapRegister         = new SingleByteRegisterOpcode("bswap", NP);
    /**
     * These four serve 0xC7, 0xC6, 0xB8 to 0xBF and 0xB0 to 0xB7, in that order.
     */
    private static Opcode moveImmediate         = new MoveImmediateOpcode();
    private static Opcode moveImmediateByte     = new MoveImmediateByteOpcode();
    private static Opcode moveImmediateRegister = new MoveImmediateRegisterOpcode();
    private static Opcode moveImmediateByteRegister =
        new MoveImmediateByteRegisterOpcode();

    /**
     * Second-byte table for 0x0F, reached through TwoByteOpcode. Each row comment gives the high
     * hex digit; the first line of a pair covers x0 to x7 and the second covers x8 to xF. Only
     * rdtsc, rdmsr, cmov, the 32-bit conditional jumps, imul, the zero- and sign-extending moves
     * and bswap are decoded. Any null slot prints ??? and consumes both bytes.
     */
    private static Opcode[] opcodes0F =
    {
        //  x0           x1            x2           x3            x4              x5              x6              x7
        //  x8           x9            xA           xB            xC              xD              xE              xF
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //0x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //1x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //2x
        null,          new NullaryOpcode("rdtsc", NP),   new NullaryOpcode("rdmsr", NP),   null,    null,   null,   null,   null,
        null,          null,         null,        null,         null,           null,           null,           null,       //3x

        new RegisterAddressOpcode("cmovo"),  new RegisterAddressOpcode("cmovno"), new RegisterAddressOpcode("cmovb"),  new RegisterAddressOpcode("cmovae"),
        new RegisterAddressOpcode("cmove"),  new RegisterAddressOpcode("cmovne"), new RegisterAddressOpcode("cmovbe"), new RegisterAddressOpcode("cmova"),
        new RegisterAddressOpcode("cmovs"),  new RegisterAddressOpcode("cmovns"), new RegisterAddressOpcode("cmovp"),  new RegisterAddressOpcode("cmovnp"),
        new RegisterAddressOpcode("cmovl"),  new RegisterAddressOpcode("cmovge"), new RegisterAddressOpcode("cmovle"), new RegisterAddressOpcode("cmovg"), //4x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //5x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //6x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //7x

        new LongJumpOpcode("jo",  PV), new LongJumpOpcode("jno", PV), new LongJumpOpcode("jb",  PV), new LongJumpOpcode("jae", PV),
        new LongJumpOpcode("je",  PV), new LongJumpOpcode("jne", PV), new LongJumpOpcode("jbe", PV), new LongJumpOpcode("ja",  PV),
        new LongJumpOpcode("js",  PV), new LongJumpOpcode("jns", PV), new LongJumpOpcode("jp",  PV), new LongJumpOpcode("jnp", PV),
        new LongJumpOpcode("jl",  PV), new LongJumpOpcode("jge", PV), new LongJumpOpcode("jle", PV), new LongJumpOpcode("jg",  PV), //8x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //9x
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           new RegisterAddressOpcode("imul"), //Ax
        null,          null,         null,        null,         null,           null,           new RegisterAddressOpcode("movzbl"), new RegisterAddressOpcode("movzwl"),
        null,          null,         null,        null,         null,           null,           new RegisterAddressOpcode("movsbl"), new RegisterAddressOpcode("movswl"), //Bx

        null,          null,         null,        null,         null,           null,           null,           null,
        bswapRegister, bswapRegister, bswapRegister,  bswapRegister, bswapRegister, bswapRegister, bswapRegister, bswapRegister, //Cx
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //Dx
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //Ex
        null,          null,         null,        null,         null,           null,           null,           null,
        null,          null,         null,        null,         null,           null,           null,           null,       //Fx
    };

    /**
     * Primary table of 256 entries, indexed by the first instruction byte, eight per line starting
     * at 0x00. A null slot makes disassemble print ??? and advance one byte. Runs that differ only
     * in a register number share one object. The 0x0F, 0x66, 0xF0, 0xF2 and 0xF3 entries are
     * objects that go on to decode the bytes that follow.
     */
    private static Opcode[] opcodes = {
    //  x0                          x1               x2                     x3               x4                            x5                               x6                       x7
    //  x8             x9        xA         xB        xC             xD           xE            xF
        new AddressRegisterOpcode("addb", UV),         new AddressRegisterOpcode("addl", UV),         new RegisterAddressOpcode("addb", UV),            new RegisterAddressOpcode("addl", UV),         new ByteAccumulatorImmediateOpcode("addb", UV), new AccumulatorImmediateOpcode("addl", UV), new NullaryOpcode("push es", NP),        new NullaryOpcode("pop es", NP),

        new AddressRegisterOpcode("orb", UV),          new AddressRegisterOpcode("orl", UV),          new RegisterAddressOpcode("orb", UV),             new RegisterAddressOpcode("orl", UV),          new ByteAccumulatorImmediateOpcode("orb", UV),  new AccumulatorImmediateOpcode("orl", UV),  new NullaryOpcode("push cs", NP),        new TwoByteOpcode(opcodes0F),

        new AddressRegisterOpcode("adcb", PU),         new AddressRegisterOpcode("adcl", PU),         new RegisterAddressOpcode("adcb", PU),            new RegisterAddressOpcode("adcl", PU),         new ByteAccumulatorImmediateOpcode("adcb", PU), new AccumulatorImmediateOpcode("adcl", PU), new NullaryOpcode("push ss", NP),        new NullaryOpcode("pop ss", NP),

        new AddressRegisterOpcode("sbbb", PU),         new AddressRegisterOpcode("sbbl", PU),         new RegisterAddressOpcode("sbbb", PU),            new RegisterAddressOpcode("sbbl", PU),         new ByteAccumulatorImmediateOpcode("sbbb", PU), new AccumulatorImmediateOpcode("sbbl", PU), new NullaryOpcode("push ds", NP),        new NullaryOpcode("pop ds", NP),

        new AddressRegisterOpcode("andb", UV),         new AddressRegisterOpcode("andl", UV),         new RegisterAddressOpcode("andb", UV),            new RegisterAddressOpcode("andl", UV),         new ByteAccumulatorImmediateOpcode("andb", UV), new AccumulatorImmediateOpcode("andl", UV), null,                              new NullaryOpcode("daa", NP),

        new AddressRegisterOpcode("subb", UV),         new AddressRegisterOpcode("subl", UV),         new RegisterAddressOpcode("subb", UV),            new RegisterAddressOpcode("subl", UV),         new ByteAccumulatorImmediateOpcode("subb", UV), new AccumulatorImmediateOpcode("subl", UV), null,                              null,

        new AddressRegisterOpcode("xorb", UV),         new AddressRegisterOpcode("xorl", UV),         new RegisterAddressOpcode("xorb", UV),            new RegisterAddressOpcode("xorl", UV),         new ByteAccumulatorImmediateOpcode("xorb", UV), new AccumulatorImmediateOpcode("xorl", UV), null,                              new NullaryOpcode("aaa", NP),

        new AddressRegisterOpcode("cmpb", UV),         new AddressRegisterOpcode("cmpl", UV),         new RegisterAddressOpcode("cmpb", UV),            new RegisterAddressOpcode("cmpl", UV),         new ByteAccumulatorImmediateOpcode("cmpb", UV), new AccumulatorImmediateOpcode("cmpl", UV), null,                              new NullaryOpcode("aas", NP),

        incRegister,           incRegister,           incRegister,           incRegister,
        incRegister,           incRegister,           incRegister,           incRegister,

        decRegister,           decRegister,           decRegister,           decRegister,
        decRegister,           decRegister,           decRegister,           decRegister,

        pushRegister,          pushRegister,          pushRegister,          pushRegister,
        pushRegister,          pushRegister,          pushRegister,          pushRegister,

        popRegister,           popRegister,           popRegister,           popRegister,
        popRegister,           popRegister,           popRegister,           popRegister,

        new NullaryOpcode("pusha", NP), new NullaryOpcode("popa", NP), null,  null,
        null,                   null,  new OperandSizeOpcode(),        null,

        new ImmediateOpcode("push", UV), new RegisterRegisterWordOpcode("imul", NP), new ImmediateByteOpcode("push", UV), new RegisterRegisterByteOpcode("imul", NP),      null, null, null, null,

        new ShortJumpOpcode("jo",  PV), new ShortJumpOpcode("jno", PV), new ShortJumpOpcode("jb",  PV), new ShortJumpOpcode("jae", PV),
        new ShortJumpOpcode("je",  PV), new ShortJumpOpcode("jne", PV), new ShortJumpOpcode("jbe", PV), new ShortJumpOpcode("ja",  PV),
        new ShortJumpOpcode("js",  PV), new ShortJumpOpcode("jns", PV), new ShortJumpOpcode("jp",  PV), new ShortJumpOpcode("jnp", PV),
        new ShortJumpOpcode("jl",  PV), new ShortJumpOpcode("jge", PV), new ShortJumpOpcode("jle", PV), new ShortJumpOpcode("jg",  PV),

        null, new Imm32Opcode(subopcodeGroup1, pairingsGroup1), null, new Imm8Opcode(subopcodeGroup1, pairingsGroup1), new AddressRegisterOpcode("testb", UV), new AddressRegisterOpcode("testl", UV), new AddressRegisterOpcode("xchgb", NP), new AddressRegisterOpcode("xchgl", NP),

        new AddressRegisterOpcode("movb", UV),           new AddressRegisterOpcode("movl", UV),           new RegisterAddressOpcode("movb", UV),  new RegisterAddressOpcode("movl", UV), null,                   new RegisterAddressOpcode("leal", UV), null,                      null,

        new NullaryOpcode("nop", UV),          xchgRegister,          xchgRegister,          xchgRegister,          xchgRegister,          xchgRegister,          xchgRegister,          xchgRegister,

        new NullaryOpcode("cwde", NP),new NullaryOpcode("cdq", NP),null,new NullaryOpcode("wait", NP),new NullaryOpcode("pushf", NP),new NullaryOpcode("popf", NP),new NullaryOpcode("sahf", NP),new NullaryOpcode("lahf", NP),

        null,                          new AccumulatorAddressOpcode("movl", true),  null,  new AccumulatorAddressOpcode("movl", false), null,          null,          null,          null,
        new ByteAccumulatorImmediateOpcode("testb", UV), new AccumulatorImmediateOpcode("testl", UV), null, null,          null,          null,          null,          null,

        moveImmediateByteRegister,     moveImmediateByteRegister,     moveImmediateByteRegister,     moveImmediateByteRegister,
        moveImmediateByteRegister,     moveImmediateByteRegister,     moveImmediateByteRegister,     moveImmediateByteRegister,

        moveImmediateRegister,         moveImmediateRegister,         moveImmediateRegister,         moveImmediateRegister,
        moveImmediateRegister,         moveImmediateRegister,         moveImmediateRegister,         moveImmediateRegister,

        new AddressByteImmediateOpcode(subopcodeGroup2, "b"), new AddressByteImmediateOpcode(subopcodeGroup2, "l"), new Imm16Opcode("ret"),          new NullaryOpcode("ret", NP),           null,                          null,                  moveImmediateByte,             moveImmediate,

        null,                         new NullaryOpcode("leave", NP),         new Imm16Opcode("ret-far"),    new NullaryOpcode("ret-far", NP),     new NullaryOpcode("int3", NP),             new ImmediateByteOpcode("int", NP), new NullaryOpcode("into", NP),         new NullaryOpcode("iret", NP),

        null,                          new ShiftOpcode(subopcodeGroup2, "1", PU), null,    new ShiftOpcode(subopcodeGroup2, "cl", NP), new NullaryOpcode("aam", NP),new NullaryOpcode("aad", NP),           null,                          null,

        new FPLoadStore(fpMemoryD8, fpRegisterD8, null, null),  new FPLoadStore(fpMemoryD9, fpRegisterD9, fpCodesD9, fpNamesD9),
        new FPLoadStore(null, null, new int[] { 0xe9 }, new String[] { "fucompp" }),  new FPLoadStore(fpMemoryDB, null, null, null),
        new FPLoadStore(fpMemoryDC, null, null, null),  new FPLoadStore(fpMemoryDD, fpRegisterDD, null, null),
        new FPLoadStore(null, fpRegisterDE, null, null),  new FPLoadStore(fpMemoryDF, null, new int[] { 0xe0 }, new String[] { "fnstsw ax" }),

        new ShortJumpOpcode("loopn", NP),new ShortJumpOpcode("loope", NP),new ShortJumpOpcode("loop", NP),new ShortJumpOpcode("jeczx", NP),  null,                          null,            null,                          null,

        new LongJumpOpcode("call", PV),        new LongJumpOpcode("jmp", PV), null,                             new ShortJumpOpcode("jmp", PV),          null,                          null,          null,          null,

        new PrefixOpcode("lock"),                  null,          new PrefixOpcode("repne"),                 new PrefixOpcode("rep"),     new NullaryOpcode("hlt", NP),  new NullaryOpcode("cmc", NP),   null, new Group6Opcode(subopcodeGroup6, pairingsGroup6),

        new NullaryOpcode("clc", NP),            new NullaryOpcode("stc", NP),        new NullaryOpcode("cli", NP),  new NullaryOpcode("sti", NP),  new NullaryOpcode("cld", NP),  new NullaryOpcode("std", NP),   new UnaryOpcode(subopcodeGroup4, pairingsGroup4), new UnaryOpcode(subopcodeGroup5, pairingsGroup5),

    };

    /**
     * Options are applied before any file is opened, because dumping reads the static flags and
     * the World. Each remaining argument is one file, loaded and dumped in turn to standard
     * output. Nothing is caught, so the first exception ends the run and leaves the later files
     * unprinted.
     */
    public static void main(String[] argsWithFlags) throws CompilationException, IOException
    {
        Options       options   = optionParser.parseOrExit(argsWithFlags);
        String[]      args      = options.getArguments();
        pipes = options.getBooleanValue("pipelines");
        uops = options.getBooleanValue("micro-ops");
        String classpath = options.getStringValue("classpath");
        // Without a class path, the World is built from the layout policy alone; otherwise the
        // given path is passed as well.
        if (classpath == null) {
                world = new StandaloneWorld(JDKLayoutPolicy.JDK32);
        }
        else { world = new StandaloneWorld(classpath, JDKLayoutPolicy.JDK32); }
        for (int i = 0; i < args.length; i++) {
            CodeStreamDumper dumper = new CodeStreamDumper(System.out, world, args[i]);
            dumper.dump();
        }
    }


    /**
     * Returns the name of the directory that directly holds the file: for classes/Foo/code.bin the
     * result is Foo. Only '/' counts as a separator, and a path with fewer than two slashes throws
     * an Error.
     */
    private String getClassName(String filename) {
        int slash = filename.lastIndexOf('/');
        if (slash < 0) {
            throw new Error(filename + ": no class name");
        }
        // Dropping the file name leaves the directory as the last segment.
        String name = filename.substring(0, slash);
        slash = name.lastIndexOf('/');
        if (slash < 0) {
            throw new Error(filename + ": no class name");
        }
        return name.substring(slash + 1, name.length());
    }



    /**
     * The class is loaded first, so a missing class fails before the file is opened. The whole
     * file is then read into memory, and dump needs no further I/O.
     */
    public CodeStreamDumper(PrintStream out,  World world, String filename)
        throws MetaclassLoaderException, IOException {
        this.out = out;
        this.world = world;

        this.metaclass = world.loadClass(getClassName(filename));
        DataInputStream stream =
            new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
        // The header words are read through DataInputStream and so are big-endian, unlike the
        // little-endian operands inside code. This word, and the others skipped here, are read and
        // discarded.
        stream.readInt();
        stream.readInt();
        // Only the top byte of this word is kept; for example, 0x56000000 gives 86.
        this.architecture  = (stream.readInt() >> 24) & 0xff; // top byte holds the architecture
        stream.readInt();
        stream.readInt();

        // The code size sets the array length. The array holds both the instructions and the
        // constant table that starts at constantTableOffset.
        this.code = new byte[stream.readInt()]; //codesize
        out.println("Opcode length (with consts) "+code.length);
        this.dataSize =         stream.readInt();          //datasize
        this.constantTableOffset = stream.readInt();
        // readFully either fills the whole array or throws EOFException, so a short file fails
        // here rather than leaving zeros in the code.
        stream.readFully(code);

        // The relocation count counts ints, not pairs; parseFixupTable walks the array two entries
        // at a time, as tag and offset.
        this.fixupTable = new int[stream.readInt()]; //numrelocs
        for (int i = 0; i < fixupTable.length; i++) {
            fixupTable[i] = stream.readInt();
        }

        // Each literal is read with readUTF: a two-byte length followed by modified UTF-8.
        this.stringTable = new String[stream.readInt()]; //numlits
        for (int i = 0; i < stringTable.length; i++) {
            stringTable[i] = stream.readUTF();
        }

        stream.close();
    }

    /**
     * Reads the shared static PC, which only the 64-bit path of dump updates, four bytes per word.
     */
    public static int getPC() {
        return PC;
    }

    /**
     * Prints the bytes from offset 0 up to constantTableOffset, minus trailing zero padding, and
     * chooses the decoder by architecture. Offsets are right-aligned to the width of the last
     * offset: with 1234 as the last, offset 7 gets three leading spaces.
     */
    public void dump() {
        int end = constantTableOffset;
        out.println("architecture is "+architecture);
        // The 64-bit path works in whole 4-byte words: end is trimmed in steps of four, and the
        // word count end/4 sizes the instruction array.
        if (architecture==64) {
            // Trim the zero word that pads the code to the 8-byte constant table.
            while (end >= 4 && codeI4(end - 4) == 0) {
                end -= 4;
            }
            // Decimal width of the largest offset that will be printed; every offset column is
            // padded to it.
            int width = intWidth(end - 1);
            Instruction[] program = new Instruction[end/4];
            int val, alphaOpcode, opcode, instructionCount=0;

            PC = 0;
            /*
             * Read the instructions into an array of class Instruction
             * This is done so that changes in the instructions
             * can be made and text changed before it is printed
             * so that label information can be given
             */
            while (PC < end) {
                // The word is assembled little-endian, with the byte at PC+3 ending up highest:
                // bytes 78 56 34 12 give 0x12345678.
                val = code[PC+3]&0xff;
                alphaOpcode = val;
                alphaOpcode >>= 2;
                opcode = val;
                val = code[PC+2]&0xff;
                opcode = (opcode << 8) + val;
                val = code[PC+1]&0xff;
                opcode = (opcode << 8) + val;
                val = code[PC]&0xff;
                opcode = (opcode << 8) + val;

                // instructionCount equals PC/4 here, so each word's array index is its offset
                // divided by four. The branch linking below relies on this.
                program[instructionCount++] = Disassembler.AlphaDisassemble(opcode);
                PC+=4;
            }

            /*
             * Now that all the instructions are in place, point each
             * branch at the label of its target instruction.
             */
            for (int i=0; i<program.length; i++) {
                Instruction instr = program[i];
                if ( instr.isBranchInstr() ) {
                    BranchInstruction branchInstr = (BranchInstruction) instr;
                    // getBranchTarget is used as a byte offset: divided by four, it indexes the
                    // instruction at that offset, and that instruction's label becomes the
                    // branch's target.
                    branchInstr.setTarget(program[branchInstr.getBranchTarget()/4].getLabel());
                }
            }

            /* Now, if we set labels, the instruction needs to get shipped out now */
            for (instructionCount=0; instructionCount<program.length; instructionCount++) {
                Instruction instr = program[instructionCount];
                // Offsets are recomputed from the index because every instruction is exactly four
                // bytes long.
                int pc = instructionCount*4;

                for (int i = intWidth(pc); i < width; i++) {
                    print(" ");
                }
                out.print(pc);
                out.print("   ");
                // An asterisk marks an instruction that some branch points at.
                out.print(instr.isBranchTarget() ? "*" : " ");
                out.print(instr.getText());

                out.println();
            }



        } else if (architecture==86) {  // this is X86


        /* Parse the fixup table. */
        parseFixupTable();

        // Trim the u1 padding.
        while (codeU1(end - 1) == 0) {
            end -= 1;
        }

        int width = intWidth(end - 1);
        int pc = 0;
        // Each pass prints one instruction: the padded offset, three spaces, then whatever
        // disassemble prints. Every path through disassemble returns at least one byte, so pc
        // always advances.
        while (pc < end) {
            for (int i = intWidth(pc); i < width; i++) {
                print(" ");
            }
            out.print(pc);
            print("   ");

            // The returned length moves pc to the next instruction's first byte, prefixes and
            // ModRM operands included.
            pc += disassemble(pc);

            out.println();
        }

        }
    }

    /**
     * Builds the offset-indexed lookup from the tag/offset pairs. dump calls it before the x86
     * loop, and the operand readers index fixupForOffset directly. An offset listed twice keeps
     * its last pair; an offset outside code throws ArrayIndexOutOfBoundsException.
     */
    private void parseFixupTable() {
        fixupForOffset = new Fixup[code.length];
        for (int i = 0; i < fixupTable.length; i += 2) {
            fixupForOffset[fixupTable[i + 1]] = parseFixup(fixupTable[i], fixupTable[i + 1]);
        }
    }

    /**
     * Decodes a tag in a fixed order. A set sign bit means a metaobject fixup: a 15-bit
     * string-table index in bits 16 to 30 and a 16-bit constant-pool index below, so 0x80030005
     * gives class 3, entry 5. Otherwise bit 0x80 selects a link-vector entry, and zero means
     * PC-relative. Any other tag must equal a helper tag exactly, or an Error is thrown.
     */
    private Fixup parseFixup(int tag, int offset) {
        if ((tag & 0x80000000) != 0) {
            return parseMetaobjectFixup((tag >>> 16) & 0x7fff, tag & 0xffff);
        } else if ((tag & 0x80) != 0) {
            return linkVectorFixups[tag & 0x7f];
        } else if (tag == 0) {
            // A PC-relative fixup keeps, as its number, the 32-bit value already in the code at
            // that offset.
            int value = codeI4(offset);
            return new PCRelativeFixup(value);
        }
        for (int i = 0; i < redshiftFixups.length; i++) {
            RedshiftFixup fixup = redshiftFixups[i];
            if (fixup.getTag() == tag) {
                return fixup;
            }
        }
        throw new Error("invalid fixup tag: " + tag);
    }


    /**
     * Returns the text for a 4-byte operand at pc that is used as an address or immediate. With no
     * fixup, small values print in signed decimal and others as unsigned hex: 0xFFFFF000 is -4096
     * as an int, which is outside the range, so it prints as fffff000.
     */
    private String getAbsoluteAddressAt(int pc) {
        Fixup fixup = fixupForOffset[pc];
        if (fixup == null) {
            int n = codeI4(pc);
            if (n > -1000 && n < 1000) {
                return Integer.toString(n);
            }
            // codeU4 widens to long, so the hex text carries no sign extension.
            return Long.toHexString(codeU4(pc));
        } else if (fixup instanceof MetaobjectFixup ||
                   fixup instanceof RedshiftFixup) {
            // Metaobject and helper fixups print their names. A plain link-vector FixupCall is not
            // accepted in this slot and reaches the Error below.
            return fixup.getName();
        } else if (fixup instanceof PCRelativeFixup) {
            // A PC-relative fixup in an address slot prints this fixed text rather than its
            // number.
            return "ClassResolveBlock";
        } else {
            throw new Error("relative jump target is incorrect fixup: " + fixup);
        }
    }

    private void printAbsoluteAddressAt(int pc) {
        print(getAbsoluteAddressAt(pc));
    }

    /**
     * Returns the text for a 4-byte displacement at pc, as used by call and jmp. With no fixup,
     * the target is pc + 4 + displacement, measured from the offset just after the field: a
     * displacement of 32 at offset 11 prints 47. RedshiftFixup is a FixupCall, so both link-vector
     * and helper names print here; a metaobject fixup throws.
     */
    private void printRelativeJumpTarget(int pc) {
        Fixup fixup = fixupForOffset[pc];
        if (fixup == null) {
            out.print(pc + 4 + codeI4(pc));
        } else if (fixup instanceof FixupCall) {
            print(((FixupCall)fixup).getName());
        } else if (fixup instanceof PCRelativeFixup) {
            print(((PCRelativeFixup)fixup).getName());
        } else {
            throw new Error("relative jump target is incorrect fixup: " + fixup);
        }
    }

    /**
     * Turns a metaobject fixup into readable text using the constant pool of the named class.
     * Loader failures become an Error carrying the class and index, so the dump stops at the first
     * reference that cannot be resolved.
     */
    private MetaobjectFixup parseMetaobjectFixup(int classIndex, int poolIndex) {
        // The string table names classes with '/', while Metaclass names use '.', so the
        // comparison below needs this replacement.
        String classname = stringTable[classIndex].replace('/', '.');
        Metaclass c;
        if (classname.equals(metaclass.getName())) {
            c = metaclass;
        } else {
            try {
                c = world.loadClass(classname);
            } catch (MetaclassLoaderException e) {
                throw new Error(classname + ": " + e);
            }
        }

        String name;
        // Pool index 0 names the class itself: the generators load a deferred class that way.
        if (poolIndex == 0) {
            return new MetaobjectFixup(c.getName());
        }
        try {
            // Only the constant kinds an instruction can refer to are accepted here; a numeric,
            // name-and-type or any other entry kind throws.
            int tag = c.getConstantTag(poolIndex);
            switch (tag) {
                case 7: { // class
                    name = c.getConstantClass(poolIndex).getName();
                    break;
                }
                case 8: { // string
                    // Strings print quoted so they stand apart from class and member names.
                    name = "\"" + c.getConstantString(poolIndex) + "\"";
                    break;
                }
                case 9: { // field
                    Field field = c.getConstantField(poolIndex);
                    // Fields and methods print as the defining class, a dot, then the member name,
                    // with no type or signature.
                    name = field.getDefiningClass() + "." + field.getName();
                    break;
                }
                case 10: // method
                case 11: { // interface method
                    Method method = c.getConstantMethod(poolIndex);
                    name = method.getDefiningClass() + "." + method.getName();
                    break;
                }
                default: {
                    throw new Error(c + "#" + poolIndex + ": unexpected tag (" + tag + ")");
                }
            }
        } catch (MetaclassLoaderException e) {
            throw new Error(c + "#" + poolIndex + ": " + e);
        }
        return new MetaobjectFixup(name);
    }


        /**
         * All text goes through out, so the stream chosen at construction receives everything.
         */
        void print(String string) {
        out.print(string);
    }

        /**
         * Pads to width with trailing spaces. A longer string prints whole, so the columns shift
         * rather than the text being cut.
         */
        void print(String string, int width) {
          print(string);
          for (int i = string.length(); i < width; i++) {
              print(" ");
          }
        }

    void println() {
        out.println();
    }

    void println(String string) {
        out.println(string);
    }

    /**
     * Number of characters in the decimal form, minus sign included: 1234 gives 4.
     */
    private int intWidth(int n) {
        return Integer.toString(n).length();
    }

    /**
     * Decodes one x86 instruction at pc and returns its length in bytes. The optional columns come
     * before the instruction text: the pairing text is padded to 7 and the micro-op text to 10.
     * Prefix and operand-size objects call back in here for the instruction that follows, so those
     * columns can appear twice on one line.
     */
    private int disassemble(int pc) {
        Opcode opcode = opcodes[codeU1(pc)];
        if (opcode == null) {
            // Unknown first bytes are skipped one at a time, so decoding picks up again at the
            // next byte.
            print("???\t// opcode: " + Integer.toHexString(codeU1(pc)));
            return 1;
        }

        if (pipes) {
            print("[" + opcode.getPairing(this, pc) + "]", 7);
        }
        if (uops) {
            print(opcode.getMicroOps(this, pc), 10);
        }

        return opcode.disassemble(this, pc);
    }

    // Little-endian readers: I = signed, U = unsigned, digit = byte count

    int codeI1(int pc) {
        // Java bytes are signed, so this sign-extends: 0xFE gives -2.
        return code[pc];
    }

    int codeU1(int pc) {
        return code[pc] & 0xff;
    }

    int codeI2(int pc) {
        // Little-endian, with the high byte read signed and shifted: bytes FE FF give -2.
        return (codeI1(pc + 1) << 8) | codeU1(pc);
    }

    int codeU2(int pc) {
        return (codeU1(pc + 1) << 8) | codeU1(pc);
    }

    int codeI4(int pc) {
        // Joins two 16-bit halves with the upper one signed: bytes 78 56 34 12 give 0x12345678.
        return (codeI2(pc + 2) << 16) | codeU2(pc);
    }

    long codeU4(int pc) {
        // The upper half is widened before the shift, so values at or above 2^31 stay positive.
        return ((long) codeU2(pc + 2) << 16) | codeU2(pc);
    }


    /**
     * Register names in x86 encoding order. Callers here pass three-bit fields, so they never
     * reach the default.
     */
    String registerName(int r) {
        switch(r) {
            case 0: return "eax";
            case 1: return "ecx";
            case 2: return "edx";
            case 3: return "ebx";
            case 4: return "esp";
            case 5: return "ebp";
            case 6: return "esi";
            case 7: return "edi";
            default: throw new Error("bad register number: " + r);
        }
    }
    /**
     * Same encoding order for byte registers; 4 to 7 are the high bytes of eax, ecx, edx and ebx.
     */
    String byteRegisterName(int r) {
        switch(r) {
            case 0: return "al";
            case 1: return "cl";
            case 2: return "dl";
            case 3: return "bl";
            case 4: return "ah";
            case 5: return "ch";
            case 6: return "dh";
            case 7: return "bh";
            default: throw new Error("bad register number: " + r);
        }
    }

    void printRegister(int r) {
        print(registerName(r));
    }

    /**
     * Names the register in the ModRM reg field, bits 3 to 5: ModRM 0x45 gives eax.
     */
    void printModRMRegister(int pc) {
        print(registerName((codeU1(pc) >> 3) & 7));
    }

    /**
     *  Prints the modRM addressing expression, i.e.
     *  (reg + reg*scale + 10)
     *
     *  Assumes 32 bit addresses
     *
     *  <table border cellpadding=4>
     *  <tr>
     *      <th colspan=8>MOD/RM byte</th>
     *      <th align="center" rowspan=2>MOD R/M Examples</th>
     *  </tr>
     *  <tr>
     *      <td>MOD</td>
     *      <td>Spare</td>
     *      <td>R/M</td>
     *  </tr>
     *  <tr>
     *      <td>0</td><td>Spare</td><td>5</td>
     *      <td>[addr] -> absolute address</td>
     *  </tr>
     *  <tr>
     *      <td>0</td><td>Spare</td><td>4</td>
     *      <td>[(sib)] (without base)</td>
     *  </tr>
     *  <tr>
     *      <td>0</td><td>Spare</td><td>other</td>
     *      <td>[reg] -> register address</td>
     *  </tr>
     *  <tr>
     *      <td>1</td><td>Spare</td><td>4</td>
     *      <td>[(sib) + char]</td>
     *  </tr>
     *  <tr>
     *      <td>1</td><td>Spare</td><td>other</td>
     *      <td>[reg + char]</td>
     *  </tr>
     *  <tr>
     *      <td>2</td><td>Spare</td><td>4</td>
     *      <td>[(sib) + int]</td>
     *  </tr>
     *  <tr>
     *      <td>2</td><td>Spare</td><td>other</td>
     *      <td>[reg + int]</td>
     *  </tr>
     *  <tr>
     *      <td>3</td><td>Spare</td><td>any</td>
     *      <td>direct register</td>
     *  </tr>
     *  </table>
     *  Returns number of bytes decoded
     */
    int printModRMAddress(int pcBase) {
        // The returned count covers the ModRM byte, any SIB byte and any displacement, so callers
        // add it to find an immediate that follows. For ModRM 0x45 followed by the displacement
        // byte 0xF8, this prints (ebp-8) and returns 2.
        int pc = pcBase;
        int modrm = codeU1(pc++);
        int mod = (modrm >> 6) & 3;
        int rm = modrm & 7;
        if (mod == 3) {
            printRegister(rm);
            return 1; /* exit early: direct register */
        }
        if (mod == 0 && rm == 5) {  /* absolute pointer */
            print("(" + getAbsoluteAddressAt(pc) + ")");
            return 5; /* exit early: absolute address */
        }

        /*
         * If we make it here, there is a scale/index/base decoding
         * to perform.
         */
        int scale = 0;
        int index = 0;
        if (rm == 4) {  // sib
            int sib = codeU1(pc++);
            // The scale is 1, 2, 4 or 8, from the top two SIB bits. SIB 0x88 gives scale 4, index
            // ecx and base eax, printed as (eax+ecx*4).
            scale = 1 << ((sib>>6)&3);
            index = (sib>>3)&7;
            rm = sib&7;
            if (mod == 0 && rm == 5) {
                // -1 marks "no base register" for the printing below; a disp32 follows instead.
                rm = -1;
            }
            // Index 4 means no index register, so clearing scale suppresses the scaled term.
            if (index == 4) {
                scale = 0;
            }
        }

        boolean first = true;
        print("(");
        if (rm >= 0) {      // -1 indicates no base
            first = false;
            printRegister(rm);
        }
        if (scale != 0) {
            // Scaled offset
            if (first) {
                first = false;
            } else {
                print("+");
            }
            print(registerName(index) + "*" + scale);
        }
        // An 8-bit displacement prints signed. A plus sign is added only for a non-negative value
        // after a register, since a negative number brings its own minus.
        if (mod == 1) {
            int n = codeI1(pc++);
            if (first) {
                first = false;
            } else if (n >= 0) {
                print("+");
            }
            out.print(n);
        } else if (mod == 2 || rm < 0) {
            if (first) {
                first = false;
            } else if (codeI4(pc) >= 0) {
                print("+");
            }
            // A displacement with no fixup prints signed, as in (ebp-1896).
            if (fixupForOffset[pc] == null) {
                out.print(codeI4(pc));
            } else {
                printAbsoluteAddressAt(pc);
            }
            pc += 4;
        }
        print(")");

        // Counts the ModRM, SIB and displacement bytes: (eax+ecx*4) counts 2, and mod 2 without a
        // SIB counts 5.
        return pc - pcBase;
    }

    /**
     * Base for the decoded relocation kinds. The subclass decides where an operand is accepted,
     * and the name is the text that is printed.
     */
    static abstract class Fixup {
        String name;

        Fixup(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Prints as '#' followed by the value found in the code at the fixup offset, for example #-12.
     */
    static class PCRelativeFixup extends Fixup {
        PCRelativeFixup(int offset) {
            super("#" + offset);
        }
    }

    /**
     * A call target given by name. The link-vector entries are shared instances held in
     * linkVectorFixups.
     */
    static class FixupCall extends Fixup {
        FixupCall(String name) {
            super(name);
        }
    }

    /**
     * A FixupCall with a numeric tag that parseFixup matches exactly. Being a FixupCall lets it
     * print as a jump target as well as an address.
     */
    static class RedshiftFixup extends FixupCall {
        int tag;

        RedshiftFixup(String name, int tag) {
            super(name);
            this.tag = tag;
        }

        int getTag() {
            return tag;
        }
    }

    /**
     * Built per fixup from constant-pool text, so each one carries its own name.
     */
    static class MetaobjectFixup extends Fixup {
        MetaobjectFixup(String name) {
            super(name);
        }
    }



    /**
     * One decoding rule per opcode slot. disassemble prints the name and a space, then
     * printOperands prints what follows and returns the number of bytes after the opcode byte;
     * disassemble adds one for the opcode itself. Subclasses override getName when the name
     * depends on the ModRM reg field.
     */
    static abstract class Opcode {
        private String name;

        Opcode(String name) {
            this.name = name;
        }

        Opcode(String name, String pairing) {
            this.name=name;
            this.pairing=pairing;
        }

        /**
         * This initializer runs before the constructor body, so the two-argument constructor
         * replaces the value, even with null; the one-argument constructor keeps "?".
         */
        private String pairing = "?";

        String getName(CodeStreamDumper dumper, int pc) {
            return name;
        }

        int disassemble(CodeStreamDumper dumper, int pc) {
            dumper.print(getName(dumper, pc) + " ");
            return printOperands(dumper, pc) + 1;
        }

        abstract int printOperands(CodeStreamDumper dumper, int pc);

        String getPairing(CodeStreamDumper dumper, int pc) {
            return pairing;
        }

        String getMicroOps(CodeStreamDumper dumper, int pc) {
            return "?";
        }
    }

    /**
     * Decodes 0x0F plus a second byte. The second-byte opcode is run at pc+1, so it treats that
     * byte as its own opcode byte, and one more byte is added for the 0x0F. For 0F 85 followed by
     * a 4-byte displacement, the inner result is 5 and the total is 6.
     */
    static class TwoByteOpcode extends Opcode {
        Opcode[] opcodes;

        TwoByteOpcode(Opcode[] opcodes) {
            super(null);
            this.opcodes = opcodes;
        }

        String getName(CodeStreamDumper dumper, int pc) {
            return opcodes[dumper.codeU1(pc + 1)].getName(dumper, pc + 1);
        }

        int disassemble(CodeStreamDumper dumper, int pc) {
            Opcode opcode = opcodes[dumper.codeU1(pc + 1)];
            if (opcode == null) {
                dumper.print("???\t// opcode: " +
                             Integer.toHexString(dumper.codeU1(pc)) + " " +
                             Integer.toHexString(dumper.codeU1(pc + 1)));
                return 2;
            }
            return opcode.disassemble(dumper, pc + 1) + 1;
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            throw new Error("printOperands called directly for TwoByteOpcode");
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            Opcode opcode = opcodes[dumper.codeU1(pc + 1)];
            return opcode == null ? "?" : opcode.getPairing(dumper, pc + 1);
        }

        String getMicroOps(CodeStreamDumper dumper, int pc) {
            Opcode opcode = opcodes[dumper.codeU1(pc + 1)];
            return opcode == null ? "?" : opcode.getMicroOps(dumper, pc + 1);
        }
    }

    /**
     * Takes no operands, so the instruction is just the opcode byte.
     */
    static class NullaryOpcode extends Opcode {
        NullaryOpcode(String name,String pairing) {
            super(name,pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            return 0;
        }
    }

    /**
     * Prints the prefix name, then the following instruction through the dumper, so the length is
     * one plus that instruction's length: F3 followed by a one-byte instruction returns 2.
     */
    static class PrefixOpcode extends Opcode {
        PrefixOpcode(String name) {
            super(name);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            return dumper.disassemble(pc + 1);
        }
    }

    /**
     * Reads the register from the low three bits of its own opcode byte: 0x53 prints pushl ebx.
     */
    static class SingleByteRegisterOpcode extends Opcode {
        SingleByteRegisterOpcode(String name, String pairing) {
            super(name, pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.printRegister(dumper.codeU1(pc) & 7);
            return 0;
        }
    }

    /**
     * 0x68: a 32-bit immediate printed as $ plus the address text, so a fixup shows its name.
     */
    static class ImmediateOpcode extends Opcode {
        ImmediateOpcode(String name, String pairing) {
            super(name, pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print("$");
            dumper.printAbsoluteAddressAt(pc + 1);
            return 4;
        }
    }

    /**
     * 0x6A and 0xCD: the byte after the opcode, printed signed.
     */
    static class ImmediateByteOpcode extends Opcode {
        ImmediateByteOpcode(String name, String pairing) {
            super(name, pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print("$" + dumper.codeI1(pc + 1));
            return 1;
        }
    }

    /**
     * 0xC7: the immediate starts after the whole addressing operand, at pc + 1 + len, so len from
     * printModRMAddress is needed before it can be read. The result is len plus 4.
     */
    static class MoveImmediateOpcode extends Opcode {
        MoveImmediateOpcode() {
            super("movl", UV);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", $");
            dumper.printAbsoluteAddressAt(pc + len + 1);
            return len + 4;
        }
    }

    /**
     * 0xC6: the same layout as 0xC7, but with one signed immediate byte.
     */
    static class MoveImmediateByteOpcode extends Opcode {
        MoveImmediateByteOpcode() {
            super("movb", UV);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", $" + dumper.codeI1(pc + len + 1));
            return len + 1;
        }
    }

    /**
     * 0xB8 to 0xBF: the register comes from the opcode's low bits, followed by a 4-byte immediate
     * directly after the opcode, printed with fixup names.
     */
    static class MoveImmediateRegisterOpcode extends Opcode {
        MoveImmediateRegisterOpcode() {
            super("movl", UV);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.printRegister(dumper.codeU1(pc) & 7);
            dumper.print(", $");
            dumper.printAbsoluteAddressAt(pc + 1);
            return 4;
        }
    }

    /**
     * 0xB0 to 0xB7: a byte register from the opcode's low bits and an unsigned immediate byte,
     * printed without $.
     */
    static class MoveImmediateByteRegisterOpcode extends Opcode {
        MoveImmediateByteRegisterOpcode() {
            super("movb", UV);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print(dumper.byteRegisterName(dumper.codeU1(pc) & 7) +
                    ", " + dumper.codeU1(pc + 1));
            return 1;
        }
    }

    /**
     * Register first, then the ModRM address. The length is printModRMAddress's count, since the
     * register comes from the same ModRM byte.
     */
    static class RegisterAddressOpcode extends Opcode {
        RegisterAddressOpcode(String name) {
            super(name,null);
        }
        RegisterAddressOpcode(String name,String pairing) {
            super(name,pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            String name = getName(dumper, pc);
            // A trailing b marks a byte form such as subb, so the reg field names a byte register.
            // The cmov test keeps cmovb, whose b belongs to the condition, on 32-bit registers.
            if (name.endsWith("b") && !name.startsWith("cmov")) {
                dumper.print(dumper.byteRegisterName((dumper.codeU1(pc + 1) >> 3) & 7));
            } else {
                dumper.printModRMRegister(pc + 1);
            }
            dumper.print(", ");
            return dumper.printModRMAddress(pc + 1);
        }

        /**
         * A null pairing from the one-argument constructor prints as ?.
         */
        String getPairing(CodeStreamDumper dumper, int pc) {
            if (super.pairing!=null) return super.pairing;
            return "?";
        }
    }

    /**
     * 0x6B: the immediate first, then the reg-field register, then the ModRM operand.
     */
    static class RegisterRegisterByteOpcode extends Opcode {
        RegisterRegisterByteOpcode(String name) {
            super(name,null);
        }
        RegisterRegisterByteOpcode(String name,String pairing) {
                super(name,pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            // The immediate is read at pc+2, right after ModRM, and the length of 2 counts ModRM
            // and that one byte.
            dumper.print("$"+dumper.codeI1(pc + 2)+", ");
            dumper.printModRMRegister(pc + 1);
            dumper.print(", ");
            dumper.printModRMAddress(pc + 1);
            return 2;
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            if (super.pairing!=null) return super.pairing;
            return "?";
        }
    }

    static class AddressRegisterOpcode extends Opcode {
        AddressRegisterOpcode(String name) {
            super(name,null);
        }

        AddressRegisterOpcode(String name, String pairing) {
            super(name,pairing);
        }

        /**
         * Address first, then register: the reverse of RegisterAddressOpcode. The byte forms
         * (names ending in "b") name a byte register.
         */
        int printOperands(CodeStreamDumper dumper, int pc) {
            // The count from printModRMAddress is the whole operand length, since the register
            // lives in the same ModRM byte.
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", ");
            if (getName(dumper, pc).endsWith("b")) {
                dumper.print(dumper.byteRegisterName((dumper.codeU1(pc + 1) >> 3) & 7));
            } else {
                dumper.printModRMRegister(pc + 1);
            }
            return len;
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            if (super.pairing!=null) return super.pairing;
            return "?";
        }
    }

    /**
     * 0xC0 and 0xC1: a shift or rotate named by the reg field plus the suffix, with an unsigned
     * count byte after the addressing bytes. ModRM 0xE0 after 0xC1 gives shll.
     */
    static class AddressByteImmediateOpcode extends Opcode {
        String[] names;
        String suffix;

        AddressByteImmediateOpcode(String[] names, String suffix) {
            super(null);
            this.names = names;
            this.suffix = suffix;
        }

        String getName(CodeStreamDumper dumper, int pc) {
            return names[(dumper.codeU1(pc + 1) >> 3) & 7] + suffix;
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            // The count byte is read after the addressing bytes, at pc + len + 1.
            dumper.print(", " + dumper.codeU1(pc + len + 1));
            return len + 1;
        }

        /**
         * Returns the same marker for every reg value.
         */
        String getPairing(CodeStreamDumper dumper, int pc) {
            return PU;
        }
    }

    /**
     * 0xFE and 0xFF: the name and the pairing both come from the reg field, and the only operand
     * is the ModRM one.
     */
    static class UnaryOpcode extends Opcode {
        String[] names;
        String[] pairings;


        UnaryOpcode(String[] names, String[] pairings) {
            super(null,null);
            this.names = names;
            this.pairings = pairings;
        }

        String getName(CodeStreamDumper dumper, int pc) {
            return names[(dumper.codeU1(pc + 1) >> 3) & 7];
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            return dumper.printModRMAddress(pc + 1);
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            return pairings[(dumper.codeU1(pc + 1) >> 3) & 7];
        }
    }

    /**
     * 0x83: the group 1 names with an l suffix and a signed byte immediate after the addressing
     * bytes. For example, 83 EC 08 prints subl esp, 8.
     */
    static class Imm8Opcode extends Opcode {
        String[] names;
        String[] pairings;

        Imm8Opcode(String[] names, String[] pairings) {
            super(null);
            this.names = names;
            this.pairings = pairings;
        }

        String getName(CodeStreamDumper dumper, int pc) {
            return names[(dumper.codeU1(pc + 1) >> 3) & 7] + "l";
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", " + dumper.codeI1(pc + len + 1));
            return len + 1;
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            return pairings[(dumper.codeU1(pc + 1) >> 3) & 7];
        }
    }

    /**
     * 0x81: the same names and pairings with a 32-bit immediate, printed as a plain number without
     * a fixup lookup.
     */
    static class Imm32Opcode extends Imm8Opcode {
        Imm32Opcode(String[] names, String[] pairings) {
            super(names, pairings);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", " + dumper.codeI4(pc + len + 1));
            return len + 4;
        }
    }

    /**
     * The eax forms of the ALU group, such as 0x05 and 0x0D, and 0xA9: a 4-byte immediate directly
     * after the opcode.
     */
    static class AccumulatorImmediateOpcode extends Opcode {
        AccumulatorImmediateOpcode(String name, String pairing) {
            super(name,pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print("eax, " + dumper.codeI4(pc + 1));
            return 4;
        }
    }

    /**
     * 0xC2 and 0xCA: a signed 16-bit count after the opcode.
     */
    static class Imm16Opcode extends Opcode {
        Imm16Opcode(String name) {
            super(name);
        }
        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print(String.valueOf(dumper.codeI2(pc + 1)));
            return 2;
        }
    }

    /**
     * The al forms, such as 0x04 and 0x0C, and 0xA8: one signed immediate byte.
     */
    static class ByteAccumulatorImmediateOpcode extends Opcode {
        ByteAccumulatorImmediateOpcode(String name, String pairing) {
            super(name, pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.print("al, " + dumper.codeI1(pc + 1));
            return 1;
        }
    }

    /**
     * 0x70 to 0x7F, 0xE0 to 0xE3 and 0xEB: the target is the offset after the 2-byte instruction
     * plus the signed displacement.
     */
    static class ShortJumpOpcode extends Opcode {
        ShortJumpOpcode(String name, String pairing) {
            super(name,pairing);
        }
        int printOperands(CodeStreamDumper dumper, int pc) {
            // For example, at offset 100 the byte 0xFE gives 100 + 2 - 2 = 100, a jump to itself.
            dumper.print(String.valueOf(pc + 2 + dumper.codeI1(pc + 1)));
            return 1;
        }
    }

    /**
     * 0xE8, 0xE9 and, through TwoByteOpcode, 0x0F 0x80 to 0x8F: the 4-byte field may carry a call
     * name instead of a number.
     */
    static class LongJumpOpcode extends Opcode {
        LongJumpOpcode(String name, String pairing) {
            super(name,pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            dumper.printRelativeJumpTarget(pc + 1);
            return 4;
        }
    }

    /**
     * An x87 escape, D8..DF. A memory ModRM is named by its reg field from memoryNames; a register
     * ModRM (mod 3) by its whole byte from fixedCodes, or else by its reg field from registerNames
     * with st(i) as operand. A form with no name prints ??? and consumes both bytes.
     */
    static class FPLoadStore extends Opcode {
        String[] memoryNames;
        String[] registerNames;
        int[] fixedCodes;
        String[] fixedNames;

        FPLoadStore(String[] memoryNames, String[] registerNames, int[] fixedCodes,
                    String[] fixedNames) {
            super(null, NP);
            this.memoryNames = memoryNames;
            this.registerNames = registerNames;
            this.fixedCodes = fixedCodes;
            this.fixedNames = fixedNames;
        }

        /**
         * Index of modrm in fixedCodes, or -1 when it is absent or there is no such table.
         */
        private int fixedIndex(int modrm) {
            for (int i = 0; fixedCodes != null && i < fixedCodes.length; i++) {
                if (fixedCodes[i] == modrm) {
                    return i;
                }
            }
            return -1;
        }

        String getName(CodeStreamDumper dumper, int pc) {
            int modrm = dumper.codeU1(pc + 1);
            String[] names = modrm < 0xc0 ? memoryNames : registerNames;
            // Whole-byte names take precedence over the reg-field table, so D9 E8 is fld1 rather
            // than a register form of slot 5.
            if (modrm >= 0xc0 && fixedIndex(modrm) >= 0) {
                return fixedNames[fixedIndex(modrm)];
            }
            // D9 C1 has reg 0 and gives fld. A missing table or slot gives null, which disassemble
            // prints as ???.
            return names == null ? null : names[(modrm >> 3) & 7];
        }

        int disassemble(CodeStreamDumper dumper, int pc) {
            if (getName(dumper, pc) == null) {
                dumper.print("???\t// opcode: " + Integer.toHexString(dumper.codeU1(pc)) + " " +
                             Integer.toHexString(dumper.codeU1(pc + 1)));
                return 2;
            }
            return super.disassemble(dumper, pc);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int modrm = dumper.codeU1(pc + 1);
            if (modrm < 0xc0) {
                return dumper.printModRMAddress(pc + 1);
            }
            // Fixed forms such as fld1 take no operand. The others name st(i) from the low three
            // bits, so D9 C1 prints st(1).
            if (fixedIndex(modrm) < 0) {
                dumper.print("st(" + (modrm & 7) + ")");
            }
            // Counts only the ModRM byte. disassemble adds the escape byte, so register forms are
            // 2 bytes long.
            return 1;
        }
    }

    /**
     * The 0x66 prefix before a 32-bit move, which makes it a 16-bit one: 66 89 stores a word
     * register, 66 C7 a 2-byte immediate. Any other instruction is printed after "o16".
     */
    static class OperandSizeOpcode extends Opcode {
        OperandSizeOpcode() {
            super("movw", NP);
        }

        /**
         * Any other following opcode is printed after o16 and decoded as its 32-bit form, with one
         * byte added for the prefix.
         */
        int disassemble(CodeStreamDumper dumper, int pc) {
            int opcode = dumper.codeU1(pc + 1);
            if (opcode != 0x89 && opcode != 0xc7) {
                dumper.print("o16 ");
                return dumper.disassemble(pc + 1) + 1;
            }
            return super.disassemble(dumper, pc);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            // ModRM sits after both the prefix and the opcode, at pc+2.
            int len = dumper.printModRMAddress(pc + 2);
            if (dumper.codeU1(pc + 1) == 0x89) {
                // Drops the leading e of the 32-bit name, so eax becomes ax. The length is the
                // ModRM operand plus the 0x89 byte; disassemble adds the prefix, so 66 89 45 FC is
                // 4 bytes long.
                dumper.print(", " + dumper.registerName((dumper.codeU1(pc + 2) >> 3) & 7).substring(1));
                return len + 1;
            }
            // 66 C7: the 16-bit immediate follows the addressing bytes, and len + 3 counts the
            // 0xC7 byte, those addressing bytes and the 2-byte immediate.
            dumper.print(", $" + dumper.codeI2(pc + len + 2));
            return len + 3;
        }
    }

    /**
     * 0x69, the three-operand multiply with a 32-bit immediate; like 0x6B, a one-byte ModRM.
     */
    static class RegisterRegisterWordOpcode extends RegisterRegisterByteOpcode {
        RegisterRegisterWordOpcode(String name, String pairing) {
            super(name, pairing);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            // The immediate sits at pc+2, after the one-byte ModRM; the length of 5 counts ModRM
            // and the four immediate bytes.
            dumper.print("$" + dumper.codeI4(pc + 2) + ", ");
            dumper.printModRMRegister(pc + 1);
            dumper.print(", ");
            dumper.printModRMAddress(pc + 1);
            return 5;
        }
    }

    /**
     * 0xA1 loads eax from an absolute address and 0xA3 stores it there; the address follows the
     * opcode and may carry a fixup.
     */
    static class AccumulatorAddressOpcode extends Opcode {
        /**
         * True for the 0xA1 load, which prints eax first, and false for the 0xA3 store, which
         * prints the address first.
         */
        boolean load;

        AccumulatorAddressOpcode(String name, boolean load) {
            super(name, UV);
            this.load = load;
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            String address = "(" + dumper.getAbsoluteAddressAt(pc + 1) + ")";
            dumper.print(load ? "eax, " + address : address + ", eax");
            return 4;
        }
    }

    /**
     * 0xD1 shifts by 1 and 0xD3 by cl; the name comes from the reg field as for 0xC1.
     */
    static class ShiftOpcode extends AddressByteImmediateOpcode {
        String count;
        String pairing;

        ShiftOpcode(String[] names, String count, String pairing) {
            super(names, "l");
            this.count = count;
            this.pairing = pairing;
        }

        /**
         * No count byte is read, so only the addressing bytes count: D1 E0 is 2 bytes long and
         * prints shll eax, 1.
         */
        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", " + count);
            return len;
        }

        String getPairing(CodeStreamDumper dumper, int pc) {
            return pairing;
        }
    }

    /**
     * 0xF7: test (reg field 0) takes a 32-bit immediate after the addressing bytes; the others
     * have none.
     */
    static class Group6Opcode extends UnaryOpcode {
        Group6Opcode(String[] names, String[] pairings) {
            super(names, pairings);
        }

        int printOperands(CodeStreamDumper dumper, int pc) {
            int len = dumper.printModRMAddress(pc + 1);
            // Reg field 0 is test, whose immediate follows the addressing bytes. F7 D8 has reg 3
            // and prints neg eax, 2 bytes in all.
            if (((dumper.codeU1(pc + 1) >> 3) & 7) == 0) {
                dumper.print(", $" + dumper.codeI4(pc + len + 1));
                return len + 4;
            }
            return len;
        }
    }
}
