/*
 * Checks that Precompile's code files can be listed by CodeStreamDumper, and that an Intel code
 * stream built by hand decodes to exactly the expected instructions. The first test compiles Hello
 * for two targets into one temporary folder each. It then runs the dumper on each main method's
 * file in a child VM through SampleProgramsTest.run and looks for chosen listing lines. The second
 * test emits instructions through Arch86CodeStream, saves the stream to a file and dumps it in
 * this VM. It then compares the whole listing once the offset column is removed.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Label;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.RegisterOffset;
import cysaren.machinecode.intel86.Arch86CodeStream;
import cysaren.machinecode.intel86.Intel86Machine;
import cysaren.machinecode.intel86.x86Constants;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.tests.SampleProgramsTest;

/**
 * Job 2, listing code files.
 */
public class CodeStreamDumperTest implements x86Constants {

    /**
     * Each test gets a fresh directory, which is removed after it; the code files of both tests
     * are written under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsASampleCompiledForEachTarget() throws Exception {
        // The code file's path below a machine directory: a folder named for the class, then the
        // method name and signature with dots in the argument type.
        String main = "/cysaren.tests.Hello/main([Ljava.lang.String;)V";
        String[] machines = { "intel86", "alpha" };
        // Precompile runs in this VM, and each target gets its own -D subfolder, so the intel86
        // and alpha files of the same method don't overwrite each other.
        for (int i = 0; i < machines.length; i++)
            Precompile.main(new String[] { "-s", "-m", machines[i], "-D", folder.getRoot() + "/" + machines[i],
                                           "cysaren.tests.Hello" });
        String intel = SampleProgramsTest.run("cysaren.tools.CodeStreamDumper",
                                              new String[] { "-5", "-6", folder.getRoot() + "/intel86" + main });
        // Right after the architecture line, the instruction at offset 0 must be pushl ebp.
        assertTrue(intel, intel.contains("\narchitecture is 86\n  0   [uv]   ?         pushl ebp\n"));
        assertTrue(intel, intel.contains("   [uv]   ?         movl edx, $\"hello, world\"\n"));
        assertTrue(intel, intel.contains("   [-v]   ?         call setThrowObject\n"));
        String alpha = SampleProgramsTest.run("cysaren.tools.CodeStreamDumper",
                                              new String[] { folder.getRoot() + "/alpha" + main });
        // The alpha listing reports architecture 64 and opens with an lda on sp.
        assertTrue(alpha, alpha.contains("\narchitecture is 64\n  0    lda sp,*(sp-"));
        assertTrue(alpha, alpha.contains("    ret zero\n"));
        // Joining both listings lets one check cover both for "???"; only the alpha run's exit
        // status is tested.
        assertTrue(intel + alpha, (intel + alpha).indexOf("???") < 0 && alpha.endsWith("exit 0"));
    }

    @Test
    public void decodesWhatTheIntelGeneratorEmits() throws Exception {
        MethodProperties properties = new MethodProperties();
        properties.isStatic = true;
        properties.isLeafNode = true;
        ProcessorInfo target = ProcessorInfo.forName("intel86");
        // None of the calls below emits pushl ebp, movl ebp, esp, leave or ret, yet the expected
        // listing has them around the emitted instructions.
        Arch86CodeStream cs = new Arch86CodeStream(
            new Intel86Machine(new CompilerOptions(), target).newFrame(properties), target, false, false, false);
        // The immediate 7 lists as movw (ebx+8), $7, and the next call with ECX as movw (ebx+8),
        // cx.
        cs.gen_movShort(new RegisterOffset(8, EBX, 1), 7);
        cs.gen_movShort(new RegisterOffset(8, EBX, 1), ECX);
        cs.gen_mul(ECX, EDX, 300);
        // A class-name operand lists as a memory reference to the class, (cysaren.tests.Hello).
        cs.gen_mov(EAX, "cysaren.tests.Hello", 0, 0);
        cs.gen_sll(EDX, 1);
        // With no count given, the shift count is taken from cl, as sarl ebx, cl.
        cs.gen_sra(EBX);
        cs.gen_test(ECX, 31);
        cs.gen_fld(new RegisterOffset(-8, EBP, 2));
        // In the expected listing these become st(3) and st(2).
        cs.gen_fxch(FP2, 1);
        cs.gen_faddp(FP1, FP0, 1);
        cs.gen_fistp(new RegisterOffset(0, ESP, 2));
        // The dumper prints these numeric operands by name: $&preempt_flag here, and preempt for
        // the call.
        cs.gen_movFixup(EAX, 801);
        cs.gen_call(802);
        // The label is affixed just before the switch, so its one table entry and its default both
        // lead back to the switch's own position.
        CodeLabel label = cs.allocateLabel("l", true);
        cs.affixHere(label);
        // The table has one entry, so the code loads 1 into esi and compares. The unsigned jae
        // sends any index of 1 or more, and any negative one, to the default at 69. Otherwise it
        // jumps through the table.
        cs.gen_tblswitch(EAX, ESI, 0, new Label[] { label }, label);
        // After close, the listing ends with stc, leave and ret.
        cs.close();
        // The file sits in a folder named for Hello, as in the layout of the first test.
        File file = new File(folder.newFolder("cysaren.tests.Hello"), "m");
        cs.saveCodeStream(file.getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new CodeStreamDumper(new PrintStream(bytes), new StandaloneWorld(JDKLayoutPolicy.JDK32),
                             file.getPath()).dump();
        // Removes each newline, spaces, digits and three spaces, so every line starts with its
        // instruction. The first line has no newline before it and is kept as it stands.
        String listing = bytes.toString().replaceAll("\n *\\d+   ", "\n");
        assertEquals("Opcode length (with consts) 88\narchitecture is 86\npushl ebp\nmovl ebp, esp\n"
                     + "movw (ebx+8), $7\nmovw (ebx+8), cx\nimul $300, ecx, edx\n"
                     + "movl eax, (cysaren.tests.Hello)\nshll edx, 1\nsarl ebx, cl\ntest ecx, $31\n"
                     + "fldl (ebp-8)\nfxch st(3)\nfaddp st(2)\nfistpll (esp)\n"
                     + "movl eax, $&preempt_flag\ncall preempt\n"
                     + "movl esi, $1\ncmpl eax, esi\njae 69\nmovl esi, eax\njmp (esi*4+ClassResolveBlock)\n"
                     + "stc \nleave \nret \n", listing);
    }
}
