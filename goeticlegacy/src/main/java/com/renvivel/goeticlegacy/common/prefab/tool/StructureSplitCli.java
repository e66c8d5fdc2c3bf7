/*
 * Command-line tool that reads one NBT structure file and passes it, with a cell size, to
 * StructureBundleImporter. The importer is backed by a StructureBlobStore under the output
 * directory's blobs folder. Block, block entity and entity counts from the returned manifest's
 * pieces are then summed into a key=value report. Arguments are checked before any file is read,
 * and the output directory is created before the store is built.
 */
package com.renvivel.goeticlegacy.common.prefab.tool;

import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class StructureSplitCli {
    /**
     * A private constructor stops the class being instantiated, since it only holds the static
     * entry point.
     */
    private StructureSplitCli() {
    }

    /**
     * Command-line entry point. It splits one structure NBT file into cell-sized pieces in a blob
     * store and writes a summary report.
     */
    public static void main(String[] args) throws Exception {
        // --help only counts when it is the sole argument; alongside other arguments it falls
        // through to the count check and throws.
        if (args.length == 1 && "--help".equals(args[0])) {
            System.out.println("Use mvn -B -q -f goeticlegacy exec:java@split -Dexec.args=\"<input.nbt> <output-dir> [cell-x cell-y cell-z]\"");
            return;
        }
        // Takes two or five arguments.
        if (args.length != 2 && args.length != 5) {
            throw new IllegalArgumentException("usage: <input.nbt> <output-dir> [cell-x cell-y cell-z]");
        }
        // Both paths are made absolute and normalized, so relative arguments resolve against the
        // working directory.
        Path input = Path.of(args[0]).toAbsolutePath().normalize();
        Path output = Path.of(args[1]).toAbsolutePath().normalize();
        // With no cell size given, 32 is used on each axis; a non-numeric value makes parseInt
        // throw NumberFormatException.
        Vec3i cell = args.length == 5
            ? new Vec3i(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]))
            : new Vec3i(32, 32, 32);
        // The input is read as compressed NBT.
        CompoundTag source = NbtIo.m_128937_(input.toFile());
        // A null read stops the run before the output directory is created.
        if (source == null) {
            throw new IllegalArgumentException("input NBT is empty: " + input);
        }
        Files.createDirectories(output);
        StructureBlobStore store = new StructureBlobStore(output.resolve("blobs"));
        StructureBundleImporter.ImportedBundle imported = new StructureBundleImporter(store).importStructure(source, cell);
        // Totals are summed over every piece in the manifest.
        int blocks = imported.manifest().pieces().stream().mapToInt(piece -> piece.blockCount()).sum();
        int blockEntities = imported.manifest().pieces().stream().mapToInt(piece -> piece.blockEntityCount()).sum();
        int entities = imported.manifest().pieces().stream().mapToInt(piece -> piece.entityCount()).sum();
        // Each report line ends with the platform line separator; the size line joins the three
        // manifest size components with x, as in 32x16x32.
        String report = "manifest=" + imported.reference().blobId() + System.lineSeparator()
            + "content_hash=" + imported.verification().sourceHash() + System.lineSeparator()
            + "size=" + imported.manifest().size().m_123341_() + "x" + imported.manifest().size().m_123342_() + "x" + imported.manifest().size().m_123343_() + System.lineSeparator()
            + "pieces=" + imported.manifest().pieces().size() + System.lineSeparator()
            + "blocks=" + blocks + System.lineSeparator()
            + "block_entities=" + blockEntities + System.lineSeparator()
            + "entities=" + entities + System.lineSeparator();
        // The report is written to manifest.ref in the output directory and also printed to
        // standard output.
        Files.writeString(output.resolve("manifest.ref"), report, StandardCharsets.UTF_8);
        // print rather than println, because the report already ends with a line separator.
        System.out.print(report);
    }
}
