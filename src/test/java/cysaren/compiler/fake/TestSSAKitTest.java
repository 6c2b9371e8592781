package cysaren.compiler.fake;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.junit.Test;

public class TestSSAKitTest {

    /** Job 4: the example flowgraph goes through SSA, allocation and the fake emitter. */
    @Test
    public void compilesTheExampleFlowgraph() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream savedOut = System.out;
        PrintWriter savedWriter = TestSSAKit.out;
        System.setOut(new PrintStream(bytes, true));
        TestSSAKit.out = new PrintWriter(System.out, true);
        try {
            TestSSAKit.main(new String[0]);
        } finally {
            System.setOut(savedOut);
            TestSSAKit.out = savedWriter;
        }
        String text = bytes.toString();
        // The SSA dump: I, J, K and L meet in phis at the loop head node2.
        assertTrue(text, text.contains("// flowgraph figure 5"));
        assertTrue(text, text.contains("I_1<local@8> := phi(I_0<#1>, I_2<local@8>)"));
        // The emitted code: parameters, the loop, and L returned from its location.
        assertTrue(text, text.contains("figure 5(arg@0, arg@4, arg@8, arg@12, arg@16)"));
        assertTrue(text, text.contains("  return local@0"));
    }
}
