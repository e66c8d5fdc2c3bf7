/*
 * Runs the publishing entry point on a structure file generated in a temporary folder, then checks
 * the data pack it writes: two piece templates, a pack.mcmeta and a structure JSON named after the
 * id's path. It also checks that a short argument list is rejected with IllegalArgumentException.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The developer tool that publishes a structure file straight into a data pack. */
class StructureWorkshopPublishCliTest {
    @TempDir
    Path dir;

    @Test
    void aStructureFileBecomesADataPackWithOneTemplatePerPiece() throws Exception {
        // The input is written to gate.nbt from a fixture slab.
        Path input = dir.resolve("gate.nbt");
        NbtIo.m_128944_(PrefabFixture.slab(20, 2, 3, PrefabFixture.BLOCK), input.toFile());
        Path datapacks = dir.resolve("datapacks");

        StructureWorkshopPublishCli.main(new String[] {input.toString(), datapacks.toString(), "testpack:gate",
                "10", "0", "1", "16", "16", "16"});

        List<String> files;
        try (Stream<Path> walk = Files.walk(datapacks)) {
            // Backslashes become slashes so the path checks below match on any file system.
            files = walk.filter(Files::isRegularFile).map(path -> datapacks.relativize(path).toString().replace('\\', '/')).toList();
        }
        // The file list is given as the message, so a failure shows what was written.
        assertEquals(2, files.stream().filter(file -> file.contains("structures/gate/piece_")).count(), files.toString());
        assertTrue(files.stream().anyMatch(file -> file.endsWith("pack.mcmeta")), files.toString());
        assertTrue(files.stream().anyMatch(file -> file.endsWith("worldgen/structure/gate.json")), files.toString());
        // A call with only five arguments, the last two zero, is rejected.
        assertThrows(IllegalArgumentException.class, () -> StructureWorkshopPublishCli.main(new String[] {
                input.toString(), datapacks.toString(), "testpack:gate", "0", "0"}));
    }
}
