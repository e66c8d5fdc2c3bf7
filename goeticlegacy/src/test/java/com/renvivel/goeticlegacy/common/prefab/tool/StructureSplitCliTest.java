/*
 * Runs StructureSplitCli.main on structure files in a JUnit temp directory and reads the
 * manifest.ref report it writes. The first test writes a 40x1x2 slab with the game's NBT writer
 * and splits it with the default piece size and with 8x8x8. It also checks that too few arguments
 * or an incomplete size are refused. The second test writes a structure block file byte by byte
 * and checks the size and block count read from it.
 */
package com.renvivel.goeticlegacy.common.prefab.tool;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The developer tool that splits a structure file into a blob store with a manifest.ref report. */
class StructureSplitCliTest {
    /**
     * JUnit makes a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void aStructureIsSplitIntoCellSizedPiecesWithAReport() throws Exception {
        Path input = dir.resolve("wall.nbt");
        NbtIo.m_128944_(PrefabFixture.slab(40, 1, 2, PrefabFixture.BLOCK), input.toFile());
        Path output = dir.resolve("out");

        StructureSplitCli.main(new String[] {input.toString(), output.toString()});

        String report = Files.readString(output.resolve("manifest.ref"));
        assertTrue(report.contains("size=40x1x2"), report);
        // With no sizes given, the 40 blocks along x come out as 2 pieces, and 40 × 1 × 2 = 80
        // blocks.
        assertTrue(report.contains("pieces=2"), report);
        assertTrue(report.contains("blocks=80"), report);
        assertTrue(Files.isDirectory(output.resolve("blobs")));

        // With 8, 8, 8 given, the 40 blocks along x need 40 / 8 = 5 pieces, while y 1 and z 2 each
        // fit in one.
        StructureSplitCli.main(new String[] {input.toString(), dir.resolve("fine").toString(), "8", "8", "8"});
        assertTrue(Files.readString(dir.resolve("fine").resolve("manifest.ref")).contains("pieces=5"));
        // An input path without an output path is refused.
        assertThrows(IllegalArgumentException.class, () -> StructureSplitCli.main(new String[] {input.toString()}));
        Path partial = dir.resolve("partial");
        // A single size instead of three is refused with a usage message, and the check runs
        // before the output directory is made.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
            () -> StructureSplitCli.main(new String[] {input.toString(), partial.toString(), "8"}));
        assertTrue(refused.getMessage().startsWith("usage:"), refused.getMessage());
        assertTrue(Files.notExists(partial));
    }

    /** A structure block's file, in the game's layout (named root, short-length strings): two blocks in a row. */
    @Test
    void aStructureBlockFileIsRead() throws Exception {
        Path input = dir.resolve("saved.nbt");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(input)))) {
            // Standard NBT tag ids: 10 is a compound, here the unnamed root. writeUTF adds the
            // short length prefix that the game's layout uses for names and strings.
            out.writeByte(10);
            out.writeUTF("");
            // A list (9) named size, holding 3 ints (tag 3) with the values 2, 1 and 1.
            out.writeByte(9);
            out.writeUTF("size");
            out.writeByte(3);
            out.writeInt(3);
            out.writeInt(2);
            out.writeInt(1);
            out.writeInt(1);
            out.writeByte(9);
            out.writeUTF("palette");
            // The palette list holds 1 compound with a string (8) named Name; the 0 byte ends that
            // compound.
            out.writeByte(10);
            out.writeInt(1);
            out.writeByte(8);
            out.writeUTF("Name");
            out.writeUTF(PrefabFixture.BLOCK);
            out.writeByte(0);
            out.writeByte(9);
            out.writeUTF("blocks");
            // The blocks list holds 2 compounds, one for each x.
            out.writeByte(10);
            out.writeInt(2);
            for (int x = 0; x < 2; x++) {
                // Each block has an int list pos of x, 0, 0 and an int state of 0, which points at
                // the single palette entry. The 0 byte ends the block.
                out.writeByte(9);
                out.writeUTF("pos");
                out.writeByte(3);
                out.writeInt(3);
                out.writeInt(x);
                out.writeInt(0);
                out.writeInt(0);
                out.writeByte(3);
                out.writeUTF("state");
                out.writeInt(0);
                out.writeByte(0);
            }
            // Ends the root compound.
            out.writeByte(0);
        }

        StructureSplitCli.main(new String[] {input.toString(), dir.resolve("saved").toString()});

        String report = Files.readString(dir.resolve("saved").resolve("manifest.ref"));
        // 2x1x1 comes from the size list, and 2 blocks from the blocks list.
        assertTrue(report.contains("size=2x1x1") && report.contains("blocks=2"), report);
    }
}
