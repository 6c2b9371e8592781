/*
 * Assembles a few instructions straight into an Intel and an Alpha code stream for a static leaf
 * frame, closes the stream, and checks both the bytes and the saved file's header. header finds
 * the code size and the constant table offset, and hex prints a byte range. Code begins 32 bytes
 * into the file, so code index i is read at file[32 + i].
 */
package cysaren.machinecode;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.alpha.AlphaCodeStream;
import cysaren.machinecode.alpha.AlphaConstants;
import cysaren.machinecode.alpha.AlphaMachine;
import cysaren.machinecode.intel86.Arch86CodeStream;
import cysaren.machinecode.intel86.Intel86Machine;
import cysaren.machinecode.intel86.x86Constants;
import cysaren.tools.Disassembler;

/**
 * The rules the code streams rest on: forward references patched when their label is placed,
 * constants reached through a fixed-up word, and instruction encodings.
 */
public class CodeStreamTest {

    private static MethodProperties leaf() {
        MethodProperties properties = new MethodProperties();
        properties.isStatic = true;
        properties.isLeafNode = true;
        return properties;
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < to; i++)
            text.append(Integer.toHexString(0x100 | bytes[i] & 0xff).substring(1));
        return text.toString();
    }

    /** The saved file: {code size, constant table offset, fixup count, fixup pairs...}, code. */
    private static int[] header(byte[] file) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        // Twenty bytes, then the code size, a skipped word and the table offset make 32 bytes
        // before the code.
        in.skipBytes(20);
        int size = in.readInt();
        in.readInt();
        int table = in.readInt();
        in.skipBytes(size);
        int[] fields = new int[3 + in.readInt()];
        fields[0] = size;
        fields[1] = table;
        fields[2] = fields.length - 3;
        for (int i = 3; i < fields.length; i++)
            fields[i] = in.readInt();
        return fields;
    }

    @Test
    public void intelBranchesConstantsAndEncodings() throws Exception {
        ProcessorInfo target = ProcessorInfo.forName("intel86");
        Arch86CodeStream cs = new Arch86CodeStream(
            new Intel86Machine(new CompilerOptions(), target).newFrame(leaf()), target, false, false, false);
        // at is where the test's own code starts, so the hex comparison skips anything the stream
        // put before it.
        int at = cs.getIndex();
        CodeLabel label = cs.allocateLabel("l", true);
        // The first two branches jump forward to a label that is not yet placed, and affixHere
        // patches them; the third comes after the label and jumps back to itself.
        cs.gen_branch(x86Constants.ALWAYS, label);
        cs.gen_branch(x86Constants.EQ, label);
        cs.affixHere(label);
        cs.gen_branch(x86Constants.NE, label);
        cs.gen_mul(x86Constants.ECX, x86Constants.EDX, 300);
        cs.gen_mul(x86Constants.EBX, -3);
        cs.gen_movShort(new RegisterOffset(8, x86Constants.EBX, 1), 7);
        cs.gen_fldd(2.5);
        // The last four bytes of the first fldd are the word that is fixed up to reach the double,
        // and the hex check stops just before them.
        int field = cs.getIndex() - 4;
        cs.gen_fldd(2.5);
        cs.close();
        byte[] file = cs.getBytes();
        int[] header = header(file);
        // Both forward jumps land on the label, the backward one on itself.
        assertEquals("e906000000" + "0f8400000000" + "75fe" + "69ca2c010000" + "6bdbfd"
                     + "66c743080700" + "dd05", hex(file, 32 + at, 32 + field));
        // Each fixed-up word holds the distance to the one shared double at the table's start.
        assertEquals(header[1] - field, cs.retrieveWord(field));
        // The second fldd's word lies six bytes further on and its distance is six smaller, so
        // both point at the same table entry.
        assertEquals(header[1] - field - 6, cs.retrieveWord(field + 6));
        assertEquals("0000000000000440", hex(file, 32 + header[1], 32 + header[1] + 8));
        // Four words follow the code, and the first two are 0 and the first fldd's word.
        assertEquals(4, header[2]);
        assertEquals(0, header[3]);
        assertEquals(field, header[4]);
    }

    @Test
    public void alphaBranchesAndConstants() throws Exception {
        ProcessorInfo target = ProcessorInfo.forName("alpha");
        AlphaCodeStream cs = new AlphaCodeStream(
            new AlphaMachine(new CompilerOptions(), target).newFrame(leaf()), target, false, 1, 1, false, false);
        int at = cs.getIndex();
        CodeLabel label = cs.allocateLabel("l", true);
        cs.gen_branch(AlphaConstants.BEQ, AlphaConstants.t0, label);
        // The 64-bit constant goes to the constant table and is loaded by one instruction, so the
        // beq at at skips to at + 8, where the label and the ret sit.
        cs.gen_mov(AlphaConstants.t1, 0x123456789L);
        cs.affixHere(label);
        cs.gen_SimpleRet();
        cs.close();
        byte[] file = cs.getBytes();
        int[] header = header(file);
        // beq t0 skips one instruction; ldq t1 reads the quadword at the table start off pv.
        assertEquals(0xe4200001, cs.retrieveWord(at));
        // The table offset is ORed into the load's low bits as its displacement.
        assertEquals(0xa45b0000 | header[1], cs.retrieveWord(at + 4));
        assertEquals("8967452301000000", hex(file, 32 + header[1], 32 + header[1] + 8));
        assertEquals("ret zero", Disassembler.AlphaDisassemble(cs.retrieveWord(at + 8)).getText());
    }
}
