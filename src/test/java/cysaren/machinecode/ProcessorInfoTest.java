/*
 * Checks ProcessorInfo against the host. On an x86 os.arch, main prints intel86; on any other, the
 * same call throws InternalCompilerError and forSelf reports architecture 0. On x86 the second
 * test also compares the version and feature bits with the first block of /proc/cpuinfo.
 */
package cysaren.machinecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.Test;

import cysaren.compiler.InternalCompilerError;

/**
 * Job 8: the processor the VM runs on, from library machinecode.
 */
public class ProcessorInfoTest {

    /**
     * The pattern covers the 64-bit and 32-bit names, such as amd64, x86_64 and i686.
     */
    private static final boolean x86 = System.getProperty("os.arch").matches("amd64|x86_64|x86|i[3-6]86");

    @Test
    public void saysWhichProcessor() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ProcessorInfo.main(new String[0]);
            // This is reached only when main did not throw, so a non-x86 host that main accepts
            // fails here.
            assertEquals(true, x86);
            assertEquals("intel86", out.toString().trim());
        } catch (InternalCompilerError e) {
            // A processor the compiler has no code generator for is named by no code.
            assertEquals(false, x86);
            assertEquals(0, ProcessorInfo.forSelf().getArchitecture());
        } finally {
            System.setOut(saved);
        }
    }

    @Test
    public void versionAndFeaturesComeFromTheCPU() throws Exception {
        assumeTrue(x86);
        BufferedReader cpuinfo = new BufferedReader(new FileReader("/proc/cpuinfo"));
        int family = -1;
        boolean cmov = false;
        // Reading stops at the first blank line, which ends the first processor's block.
        for (String line; (line = cpuinfo.readLine()) != null && line.length() > 0; ) {
            if (line.startsWith("cpu family"))
                family = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            if (line.startsWith("flags"))
                cmov = (line + " ").contains(" cmov ");
        }
        cpuinfo.close();
        ProcessorInfo self = ProcessorInfo.forSelf();
        assertEquals(family, self.getVersion());
        // Arch86CodeStream emits CMOVcc only where bit 4 is set.
        assertEquals(cmov ? 4 : 0, self.getFeatures());
    }
}
