package com.renvivel.goeticlegacy.common.prefab.tool;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The developer tool that splits a structure file into a blob store with a manifest.ref report. */
class StructureSplitCliTest {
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
        assertTrue(report.contains("pieces=2"), report);
        assertTrue(report.contains("blocks=80"), report);
        assertTrue(Files.isDirectory(output.resolve("blobs")));

        StructureSplitCli.main(new String[] {input.toString(), dir.resolve("fine").toString(), "8", "8", "8"});
        assertTrue(Files.readString(dir.resolve("fine").resolve("manifest.ref")).contains("pieces=5"));
        assertThrows(IllegalArgumentException.class, () -> StructureSplitCli.main(new String[] {input.toString()}));
    }
}
