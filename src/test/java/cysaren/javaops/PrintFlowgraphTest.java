/*
 * Runs the PrintFlowgraph tool through SampleProgramsTest.run on SillyFibi.recursiveBit for the
 * Alpha machine. It checks the printout's header line, the recursive invokestatic, the return of
 * result_0 and the closing exit 0.
 */
package cysaren.javaops;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cysaren.tests.SampleProgramsTest;

/**
 * Job 3: PrintFlowgraph on a sample method in the standalone world, for a target machine.
 */
public class PrintFlowgraphTest {

    @Test
    public void printsSampleFlowgraph() throws Exception {
        String out = SampleProgramsTest.run("cysaren.javaops.PrintFlowgraph", new String[] {
            "-s", "-m", "cysaren.machinecode.alpha.AlphaMachine", "cysaren.tests.SillyFibi", "recursiveBit"});
        assertTrue(out, out.startsWith("// flowgraph cysaren.tests.SillyFibi.recursiveBit\n"));
        assertTrue(out, out.contains(" := invokestatic cysaren.tests.SillyFibi.recursiveBit("));
        assertTrue(out, out.contains("\n  return result_0\n"));
        assertTrue(out, out.endsWith("exit 0"));
    }
}
