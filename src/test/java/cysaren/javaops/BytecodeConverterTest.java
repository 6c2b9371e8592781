/*
 * Builds a class Made with ASM in a temporary folder and opens a StandaloneWorld over that folder
 * plus the test class path. It then compiles single methods of Made and of the sample classes to
 * flowgraphs for DebugJavaMachine. Each test checks the printed flowgraph for lines that show how
 * a branch, switch, handler, subroutine or inlined call was converted, or checks the
 * CompilerLimitExceeded message for an over-deep method and for a refused opcode. makeClass builds
 * the world once and every test shares it.
 */
package cysaren.javaops;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import cysaren.compiler.CompilerLimitExceeded;
import cysaren.compiler.CompilerOptions;
import cysaren.metajava.Metaclass;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
 * The converter's rules, read off the flowgraphs it gives the samples and a class made here with
 * jsr/ret, overlapping handlers and an opcode it refuses.
 */
public class BytecodeConverterTest implements Opcodes {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static World world;

    @BeforeClass
    public static void makeClass() throws Exception {
        // Flag 0 leaves frames and maxima uncomputed, so each method ends with its own visitMaxs;
        // version 1.2 still allows jsr and ret and needs no stack map frames.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V1_2, ACC_PUBLIC | ACC_SUPER, "Made", null, "java/lang/Object", null);
        // f(x): try { x = 10 / x; } finally { x++; }, the finally a subroutine called twice.
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "f", "(I)I", null, null);
        Label start = new Label(), end = new Label(), handler = new Label(), fin = new Label(), done = new Label();
        mv.visitTryCatchBlock(start, end, handler, null);
        mv.visitLabel(start);
        // ASM writes the short forms iload_0 and istore_0, so bipush takes offsets 0 and 1, iload
        // 2, idiv 3 and istore 4, and end falls at 5.
        mv.visitIntInsn(BIPUSH, 10); mv.visitVarInsn(ILOAD, 0); mv.visitInsn(IDIV); mv.visitVarInsn(ISTORE, 0);
        mv.visitLabel(end);
        // The jsr at 5 returns to 8 and the handler's jsr at 12 returns to 15, which give the
        // retpc_8 and retpc_15 the subroutines test expects.
        mv.visitJumpInsn(JSR, fin); mv.visitJumpInsn(GOTO, done);
        mv.visitLabel(handler);
        mv.visitVarInsn(ASTORE, 1); mv.visitJumpInsn(JSR, fin); mv.visitVarInsn(ALOAD, 1); mv.visitInsn(ATHROW);
        mv.visitLabel(fin);
        // fin lands at 17, after astore_1 at 11, jsr at 12, aload_1 at 15 and athrow at 16, hence
        // subr17; the subroutine keeps its return address in local 2.
        mv.visitVarInsn(ASTORE, 2); mv.visitIincInsn(0, 1); mv.visitVarInsn(RET, 2);
        mv.visitLabel(done);
        mv.visitVarInsn(ILOAD, 0); mv.visitInsn(IRETURN);
        // Two stack slots hold 10 and x; the three locals hold x, the caught exception and the
        // return address.
        mv.visitMaxs(2, 3);
        // o(x): ranges [0,4) and [2,8) to one handler; the first ends inside the second.
        mv = cw.visitMethod(ACC_STATIC, "o", "(I)I", null, null);
        Label l0 = new Label(), l2 = new Label(), l4 = new Label(), l8 = new Label();
        mv.visitTryCatchBlock(l0, l4, l8, null);
        mv.visitTryCatchBlock(l2, l8, l8, null);
        // iconst_1 at 0 and iload_0 at 1 put idiv at 2 and istore_0 at 3, the second division from
        // 4 to 7 and the handler at 8, where pop drops the exception.
        mv.visitLabel(l0); mv.visitInsn(ICONST_1); mv.visitVarInsn(ILOAD, 0);
        mv.visitLabel(l2); mv.visitInsn(IDIV); mv.visitVarInsn(ISTORE, 0);
        mv.visitLabel(l4); mv.visitInsn(ICONST_1); mv.visitVarInsn(ILOAD, 0); mv.visitInsn(IDIV); mv.visitInsn(IRETURN);
        mv.visitLabel(l8); mv.visitInsn(POP); mv.visitInsn(ICONST_M1); mv.visitInsn(IRETURN);
        mv.visitMaxs(2, 1);
        // bad(): the breakpoint opcode.
        mv = cw.visitMethod(ACC_STATIC, "bad", "()V", null, null);
        // visitInsn writes the byte as given, so bad's code starts with 202 at offset 0.
        mv.visitInsn(202); mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        File dir = folder.getRoot();
        FileOutputStream out = new FileOutputStream(new File(dir, "Made.class"));
        out.write(cw.toByteArray());
        out.close();
        // The folder supplies Made and the class path supplies the sample classes in
        // cysaren.tests.
        world = new StandaloneWorld(dir + File.pathSeparator + System.getProperty("java.class.path"),
                                    JDKLayoutPolicy.JDK32);
    }

    private static String flowgraph(String name, String method, int level, int inlining)
        throws Exception
    {
        // The default depth limit of 1000 is below the 1023 that the Pentos initializer reaches.
        return flowgraph(name, method, level, inlining, 1000);
    }

    private static String flowgraph(String name, String method, int level, int inlining,
                                    int maxDepth)
        throws Exception
    {
        CompilerOptions options = new CompilerOptions();
        options.setOptimizationLevel(level);
        options.setInliningThreshold(inlining);
        options.setMaximumDepth(maxDepth);
        Metaclass c = world.loadClass(name);
        JavaFlowgraph f =
            JavaFlowgraph.compileMethod(c.getMethod(method), DebugJavaMachine.MACHINE, options);
        f.printDominators = false;
        StringWriter s = new StringWriter();
        f.printTo(new PrintWriter(s));
        // SSA numbers follow hash order, so they are dropped.
        return s.toString().replaceAll("\\b((subr\\d+_)?(stack|local)\\d+|exception|result)_\\d+\\b", "$1");
    }

    @Test
    public void branchesAndSwitches() throws Exception {
        String g = flowgraph("cysaren.tests.Y", "zzz", 0, 40);
        // if_icmpge 140 at 14: the test is <, falling through to 17 when it holds.
        assertTrue(g, g.contains("if (local2 < stack1) then goto pc_17 else goto pc_140\n"));
        // Switch targets print as pc labels of bytecode offsets, with the cases in order and the
        // default last.
        assertTrue(g, g.contains("tableswitch (local2) { case 0: goto pc_68; case 1: goto pc_77;"));
        assertTrue(g, g.contains("case 7: goto pc_127; default: goto pc_112; }\n"));
        assertTrue(g, g.contains("lookupswitch (local2) { case 1: goto pc_186; case 99: goto pc_180;"
                                 + " default: goto pc_192; }\n"));
        // irem by a constant still checks the divisor.
        assertTrue(g, g.contains("if (stack1 == 0) then goto pc_77_uncaught_ArithmeticException_edge"));
    }

    @Test
    public void handlers() throws Exception {
        String g = flowgraph("cysaren.tests.X", "subrgraph", 0, 40);
        assertTrue(g, g.contains("if (exception instanceof java.lang.RuntimeException)"
                                 + " then goto pc_31 else goto thrower\n"));
        assertTrue(g, g.contains("result10 := invokevirtual param0.size() -> goto call_10,"
                                 + " on exception goto handler_20_pending\n"));
        // The handler's block first fetches the exception that the call left pending.
        assertTrue(g, g.contains("handler_20_pending:\n  exception := getPendingException()\n"));
        // A handler copied when an outer range ends inside it keeps one block.
        g = flowgraph("Made", "o", 0, 40);
        assertTrue(g, g.contains("handler_8:\n  goto pc_8\n"));
    }

    @Test
    public void longsDoublesAndInlining() throws Exception {
        String g = flowgraph("cysaren.tests.SillyFibi", "recursiveBit", 1, 40);
        // lcmp with ifeq 12, then with ifne 14.
        assertTrue(g, g.contains("if (param0 == stack2) then goto pc_12 else goto pc_6\n"));
        // Each lcmp-and-branch pair becomes one comparison of the two longs.
        assertTrue(g, g.contains("if (param0 == stack2) then goto pc_12 else goto pc_14\n"));
        // Adder's constructor is inlined at 32, the recursive call is not.
        assertTrue(g, g.contains("in32_new5 := new java.lang.Long"));
        assertTrue(g, g.contains("result29 := invokestatic cysaren.tests.SillyFibi.recursiveBit(stack4)"));
        // With an inlining threshold of 0 the constructor is not inlined, so the call stays.
        g = flowgraph("cysaren.tests.SillyFibi", "recursiveBit", 1, 0);
        assertTrue(g, g.contains("invokeconstructor new14.<init>(result21, result29)"));
        // dcmpg with ifge 10.
        g = flowgraph("cysaren.tests.X", "islessthan", 1, 40);
        assertTrue(g, g.contains("if (param0 < param1) then goto pc_6 else goto pc_10\n"));
    }

    @Test
    public void longArrayInitializersAreFolded() throws Exception {
        // 504 element stores: their checks count against the depth limit before they are folded.
        try {
            flowgraph("cysaren.tests.Pentos", "<clinit>", 0, 40);
            fail();
        }
        catch (CompilerLimitExceeded e) {
            // The message reports the depth reached against the limit set through setMaximumDepth.
            assertTrue(e.getMessage(), e.getMessage().endsWith("depth = 1023, maxDepth = 1000"));
        }
        String g = flowgraph("cysaren.tests.Pentos", "<clinit>", 0, 40, 1023);
        assertTrue(g, g.contains("newarray2_pointer/newarray2[stack2] := stack3\n"));
        // No if is left, because every element store's check was folded away.
        assertTrue(g, !g.contains("if ("));
    }

    @Test
    public void optimizingWhatIsLeftUnused() throws Exception {
        // Flags negated twice in a loop leave a phi feeding only an identity phi.
        assertTrue(flowgraph("cysaren.tests.X", "logicatom", 2, 40).contains("return "));
        // parseInt(null) inlined: the null test cuts parseInt's loop off from the entry.
        assertTrue(flowgraph("cysaren.tests.X", "getEndpoints", 2, 400).contains("return "));
    }

    @Test
    public void subroutines() throws Exception {
        String g = flowgraph("Made", "f", 0, 40);
        assertTrue(g, g.contains("ret subr17_stack0 { retpc_8 -> jsrret_8, retpc_15 -> jsrret_15 }\n"));
        // Each jsr becomes a constant return address and a call that names the block to resume at.
        assertTrue(g, g.contains("  stack0 := returnAddress(8)\n  call nonzero_3_subr17_17_edge,"
                                 + " return to jsrret_8\n"));
        // After the subroutine returns, local0, which its iinc changed, is copied back.
        assertTrue(g, g.contains("jsrret_8*:\n  local0 := local0 // from subroutine\n"));
    }

    @Test
    public void refusedOpcode() throws Exception {
        try {
            flowgraph("Made", "bad", 2, 40);
            fail();
        }
        catch (CompilerLimitExceeded e) {
            // The message names the opcode and its bytecode offset, which is 0 in bad.
            assertTrue(e.getMessage(), e.getMessage().equals("can't compile opcode 202 at 0"));
        }
    }
}
