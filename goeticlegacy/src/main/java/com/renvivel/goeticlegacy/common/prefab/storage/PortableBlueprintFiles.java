/*
 * Encodes blueprints as gzip-compressed NBT with the display name stored in a GoeticMeta tag, and
 * decodes them back into a Design that pairs the structure with JSON metadata. write runs encode,
 * writes a temp file, re-reads it through read, and only then moves it into place. decode
 * recognises legacy zip packages by their leading PK bytes and hands them to readLegacy.
 * readLegacy checks the format version, content policy and content hash, and rejects a package
 * whose structural copy differs from what it holds. Size limits of 64 MiB are checked on
 * compressed input, on decompressed bytes and during NBT parsing.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionMaterials;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Gzip NBT blueprint file codec, with read support for legacy .zip packages. */
public final class PortableBlueprintFiles {
    /**
     * 64 MiB is 67,108,864 bytes; it bounds packages, decompressed NBT and the NbtAccounter during
     * parsing.
     */
    public static final int MAX_STRUCTURE_BYTES = 64 * 1024 * 1024;

    private PortableBlueprintFiles() { }

    public record Design(CompoundTag structure, JsonObject metadata) { }

    public static Path file(Path root, String name) throws IOException {
        // Allows 1 to 64 characters, the first a lowercase letter or digit: "tower_2" passes,
        // "Tower" and "_tower" fail; with no dots or separators allowed, the file stays directly
        // under root.
        if (!name.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            throw new IOException("Use a lowercase filename (letters, digits, _ or -)");
        }
        Files.createDirectories(root);
        return root.resolve(name + ".nbt");
    }

    public static void write(Path target, CompoundTag structure, JsonObject metadata) throws IOException {
        // Checked before encoding; Files.move without options also throws if the target appears
        // meanwhile.
        if (Files.exists(target)) throw new FileAlreadyExistsException(target.toString());
        byte[] artifact = encode(structure, metadata);
        Files.createDirectories(target.toAbsolutePath().getParent());
        // The temp file sits beside the target, so the move stays within one directory.
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), "blueprint-", ".tmp");
        try {
            Files.write(temp, artifact);
            // Proves the written bytes decode and validate before they become visible; on failure
            // the target is never created.
            read(temp);
            Files.move(temp, target);
        } finally {
            // After a successful move the temp path is gone, so this cleans up only after a
            // failure.
            Files.deleteIfExists(temp);
        }
    }

    public static byte[] encode(CompoundTag structure, JsonObject metadata) throws IOException {
        validate(structure);
        CompoundTag full = structure.m_6426_();
        // Only displayName is carried from metadata into the file; other properties are dropped.
        if (metadata.has("displayName")) {
            CompoundTag header = full.m_128469_("GoeticMeta").m_6426_();
            header.m_128359_("DisplayName", metadata.get("displayName").getAsString());
            full.m_128365_("GoeticMeta", header);
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        NbtIo.m_128941_(full, new DataOutputStream(encoded));
        // Checked on the raw NBT first, then again on the gzip output.
        if (encoded.size() > MAX_STRUCTURE_BYTES) {
            throw new IOException("Blueprint exceeds 64 MiB uncompressed limit");
        }
        ByteArrayOutputStream artifact = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(artifact)) {
            // Closing the gzip stream writes its trailer; calling toByteArray inside the try would
            // return a truncated file.
            encoded.writeTo(gzip);
        }
        byte[] result = artifact.toByteArray();
        if (result.length > MAX_STRUCTURE_BYTES) {
            throw new IOException("Blueprint package exceeds 64 MiB limit");
        }
        return result;
    }

    public static Design decode(byte[] artifact) throws IOException {
        if (artifact.length > MAX_STRUCTURE_BYTES) {
            throw new IOException("Blueprint package is too large");
        }
        // Zip files begin with the bytes P and K, which separates legacy packages from gzip files.
        if (artifact.length >= 2 && artifact[0] == 'P' && artifact[1] == 'K') {
            return readLegacy(new ByteArrayInputStream(artifact));
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(artifact))) {
            // Reading one byte past the limit detects an oversized stream without inflating the
            // rest.
            byte[] raw = gzip.readNBytes(MAX_STRUCTURE_BYTES + 1);
            if (raw.length > MAX_STRUCTURE_BYTES) {
                throw new IOException("NBT exceeds decompressed size limit");
            }
            CompoundTag structure = NbtIo.m_128934_(new DataInputStream(
                    new ByteArrayInputStream(raw)), new NbtAccounter(MAX_STRUCTURE_BYTES));
            validate(structure);
            JsonObject metadata = new JsonObject();
            String name = structure.m_128469_("GoeticMeta").m_128461_("DisplayName");
            // A blank name leaves displayName unset, and read then falls back to the file name.
            if (!name.isBlank()) metadata.addProperty("displayName", name);
            return new Design(structure, metadata);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid structure NBT", invalid);
        }
    }

    public static Design read(Path source) throws IOException {
        // Size is checked before the whole file is loaded into memory.
        if (Files.size(source) > MAX_STRUCTURE_BYTES) {
            throw new IOException("Blueprint package is too large");
        }
        Design design = decode(Files.readAllBytes(source));
        if (!design.metadata().has("displayName")) {
            String filename = source.getFileName().toString();
            // Strips only the last extension: "old_tower.nbt" gives "old_tower", "a.b.nbt" gives
            // "a.b".
            design.metadata().addProperty("displayName", filename.replaceFirst("\\.[^.]+$", ""));
        }
        return design;
    }

    private static void validate(CompoundTag structure) throws IOException {
        if (structure == null) throw new IOException("Empty structure");
        Vec3i size = StructurePlanCompiler.readSize(structure);
        // Each axis must be 1 to 1024 and the volume at most 16,777,216; the long cast keeps 1024³
        // from overflowing int. 1024x16x1024 passes, 1024x17x1024 fails.
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0
                || size.m_123341_() > 1024 || size.m_123342_() > 1024 || size.m_123343_() > 1024
                || (long) size.m_123341_() * size.m_123342_() * size.m_123343_() > 16_777_216L
                || structure.m_128437_("blocks", Tag.TAG_COMPOUND).size() > 1_000_000) {
            throw new IOException("Structure exceeds dimension/block limits");
        }
        // The snapshot is discarded; the call counts only for whether it throws.
        CanonicalStructureSnapshot.capture(structure);
        for (Tag raw : structure.m_128437_("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            ListTag position = entry.m_128437_("pos", Tag.TAG_DOUBLE);
            for (int axis = 0; axis < position.size(); axis++) {
                // A NaN or infinite entity coordinate rejects the whole structure.
                if (!Double.isFinite(position.m_128772_(axis))) {
                    throw new IOException("Non-finite entity position");
                }
            }
        }
    }

    private static Design readLegacy(InputStream input) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Only the two known names are allowed, each once; any other entry, such as a
                // directory or nested path, aborts the read.
                if (!Set.of("structure.nbt", "metadata.json").contains(name) || entries.containsKey(name)) {
                    throw new IOException("Unexpected or duplicate package entry: " + name);
                }
                // structure.nbt may reach 64 MiB, metadata.json 256 KiB, or 262,144 bytes.
                int limit = name.equals("structure.nbt") ? MAX_STRUCTURE_BYTES : 256 * 1024;
                byte[] bytes = zip.readNBytes(limit + 1);
                if (bytes.length > limit) throw new IOException("Package entry exceeds size limit: " + name);
                entries.put(name, bytes);
            }
        }
        // With only two allowed names and no duplicates, a size of 2 means both are present.
        if (entries.size() != 2) throw new IOException("Missing structure.nbt or metadata.json");
        try {
            JsonObject metadata = JsonParser.parseString(new String(entries.get("metadata.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing property makes Gson's get return null; the resulting NullPointerException
            // becomes the wrapped IOException below.
            if (metadata.get("formatVersion").getAsInt() != 1 ||
                    !metadata.get("contentPolicy").getAsString().equals("blocks_only")) {
                throw new IOException("Unsupported blueprint version/content policy");
            }
            // Legacy structure.nbt is parsed as plain NBT, with no gzip layer.
            CompoundTag structure = NbtIo.m_128934_(new DataInputStream(new ByteArrayInputStream(
                    entries.get("structure.nbt"))), new NbtAccounter(MAX_STRUCTURE_BYTES));
            if (structure == null) throw new IOException("Empty structure");
            Vec3i size = StructurePlanCompiler.readSize(structure);
            if (size.m_123341_() > 1024 || size.m_123342_() > 1024 || size.m_123343_() > 1024
                    || (long) size.m_123341_() * size.m_123342_() * size.m_123343_() > 16_777_216L) {
                throw new IOException("Design dimensions exceed 1024 per axis or 16,777,216 volume");
            }
            CanonicalStructureSnapshot canonical = CanonicalStructureSnapshot.capture(structure);
            // The stored contentHash must equal the hash recomputed from the parsed structure.
            if (canonical.blocks().size() > 1_000_000 ||
                    !canonical.contentHash().equals(metadata.get("contentHash").getAsString())) {
                throw new IOException("Blueprint content hash mismatch or too many blocks");
            }
            CompoundTag sanitized = ConstructionMaterials.structuralCopy(structure);
            // If the structural copy hashes differently, the original carried more than plain
            // structure, and the package is rejected rather than silently stripped.
            if (!CanonicalStructureSnapshot.capture(sanitized).contentHash().equals(canonical.contentHash())) {
                throw new IOException("Construction designs must not contain block entity data or entities");
            }
            return new Design(sanitized, metadata);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid blueprint package: " + invalid.getMessage(), invalid);
        }
    }
}
