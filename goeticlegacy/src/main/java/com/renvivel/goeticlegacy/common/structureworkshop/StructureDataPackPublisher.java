/*
 * Writes a compiled structure definition and its template NBT files out as one data pack folder
 * under the data packs directory. The index-keyed entry points convert templates to resource-keyed
 * maps, then preflightTemplates checks the placement numbers, the biome tag and every template
 * hash, and works out a contained target folder. publishTemplates builds the whole pack in a
 * hidden temporary sibling folder and moves it into place. If an old pack exists, it is moved to a
 * ".previous" backup first and restored if the final move fails. The temporary folder is deleted
 * in every case.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitter;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.MarkerResolutionPass;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class StructureDataPackPublisher {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private StructureDataPackPublisher() { }

    /**
     * Only usable when the definition has no random room slots, because indexedTemplates rejects
     * them.
     */
    public static PublishResult publish(
            Path dataPacksDirectory,
            CompiledStructureDefinition definition,
            Map<Integer, CompoundTag> templates,
            String biomeTag,
            int spacing,
            int separation,
            int salt,
            boolean replace) throws IOException {
        return publishTemplates(
                dataPacksDirectory,
                definition,
                indexedTemplates(definition, templates),
                biomeTag,
                spacing,
                separation,
                salt,
                replace);
    }

    public static PublishResult publishTemplates(
            Path dataPacksDirectory,
            CompiledStructureDefinition definition,
            Map<ResourceLocation, CompoundTag> templates,
            String biomeTag,
            int spacing,
            int separation,
            int salt,
            boolean replace) throws IOException {
        // All validation runs here before any file is written.
        Preflight preflight = preflightTemplates(
                dataPacksDirectory,
                definition,
                templates,
                biomeTag,
                spacing,
                separation);
        Path target = preflight.target();
        // The temporary folder sits in the same root as the target, so the final ATOMIC_MOVE is a
        // rename inside one directory. The random UUID keeps concurrent publishes from sharing a
        // folder.
        Path temp = preflight.dataPacksRoot().resolve(
                "." + preflight.folderName() + "." + UUID.randomUUID() + ".tmp");
        Files.createDirectories(preflight.dataPacksRoot());
        // The replace flag must agree with the preflight snapshot. Publishing new requires no
        // existing pack, and replacing requires one.
        if (preflight.targetExists() && !replace) {
            throw new IOException("target data pack already exists: " + target);
        }
        if (!preflight.targetExists() && replace) {
            throw new IOException("replacement requested but target data pack does not exist: " + target);
        }
        try {
            // writeJson creates the temporary folder itself as a parent of pack.mcmeta.
            writeJson(temp.resolve("pack.mcmeta"), packMeta());
            String namespace = definition.id().m_135827_();
            for (Map.Entry<ResourceLocation, CompoundTag> entry : templates.entrySet()) {
                ResourceLocation template = entry.getKey();
                // Each template uses its own namespace and path. For example,
                // goeticlegacy:tower/piece_0003 goes to
                // data/goeticlegacy/structures/tower/piece_0003.nbt.
                Path output = temp.resolve("data").resolve(template.m_135827_())
                        .resolve("structures").resolve(template.m_135815_() + ".nbt");
                Files.createDirectories(output.getParent());
                NbtIo.m_128944_(entry.getValue(), output.toFile());
            }
            // The structure's biomes field points at this pack-owned tag. The tag file written
            // below lists the caller's tag as its member. For id goeticlegacy:tower this is
            // #goeticlegacy:has_structure/tower.
            String publishedBiomeTag = namespace + ":has_structure/" + definition.id().m_135815_();
            writeJson(temp.resolve("data").resolve(namespace).resolve("worldgen/structure")
                    .resolve(definition.id().m_135815_() + ".json"),
                    structureJson(definition, publishedBiomeTag));
            writeJson(temp.resolve("data").resolve(namespace).resolve("worldgen/structure_set")
                    .resolve(definition.id().m_135815_() + ".json"),
                    structureSetJson(definition, spacing, separation, salt));
            writeJson(temp.resolve("data").resolve(namespace).resolve("tags/worldgen/biome/has_structure")
                    .resolve(definition.id().m_135815_() + ".json"), biomeTagJson(biomeTag));
            writeJson(temp.resolve("data").resolve(namespace).resolve("structure_workshop")
                    .resolve(definition.id().m_135815_() + ".json"), compiledJson(definition));
            // Both branches leave temp gone after success, so the finally block then finds nothing
            // to delete.
            if (preflight.targetExists()) moveAsideThenReplace(target, temp);
            else Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            return new PublishResult(target, preflight.pieceCount(), preflight.targetExists());
        } finally {
            // On any failure this removes the partly written pack so no half-built folder stays in
            // the root.
            deleteTree(temp);
        }
    }

    public static Preflight preflight(
            Path dataPacksDirectory,
            CompiledStructureDefinition definition,
            Map<Integer, CompoundTag> templates,
            String biomeTag,
            int spacing,
            int separation) throws IOException {
        return preflightTemplates(
                dataPacksDirectory,
                definition,
                indexedTemplates(definition, templates),
                biomeTag,
                spacing,
                separation);
    }

    public static Preflight preflightTemplates(
            Path dataPacksDirectory,
            CompiledStructureDefinition definition,
            Map<ResourceLocation, CompoundTag> templates,
            String biomeTag,
            int spacing,
            int separation) throws IOException {
        // Separation must be below spacing. spacing 32 with separation 8 passes, while spacing 8
        // with separation 8 throws.
        if (spacing < 1 || spacing > 4096 || separation < 0 || spacing <= separation) {
            throw new IllegalArgumentException("spacing must be 1..4096 and exceed non-negative separation");
        }
        // A leading # is stripped only for parsing, and a null parse result is rejected.
        String biomeTagId = biomeTag.startsWith("#") ? biomeTag.substring(1) : biomeTag;
        if (ResourceLocation.m_135820_(biomeTagId) == null) {
            throw new IllegalArgumentException("invalid biome tag: " + biomeTag);
        }
        validateTemplates(definition, templates);
        Path root = dataPacksDirectory.toAbsolutePath().normalize();
        // safePath can map different ids to the same text, for example a/b and a_b both become
        // a_b. The first 12 hex digits of the SHA-256 of the full id keep such folder names apart.
        String folderName = "goeticlegacy_workshop_"
                + safePath(definition.id().m_135827_()) + "_"
                + safePath(definition.id().m_135815_()) + "_"
                + shortHash(definition.id().toString());
        Path target = root.resolve(folderName).normalize();
        // The target must resolve inside the root and must not be the root itself.
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IOException("unsafe data pack target: " + target);
        }
        // Same name that moveAsideThenReplace derives, checked here so the backup also stays
        // inside the root.
        Path backup = target.resolveSibling(target.getFileName() + ".previous").normalize();
        if (!backup.startsWith(root)) throw new IOException("unsafe data pack backup: " + backup);
        // The existence flags are a snapshot, and publishTemplates chooses its move path from
        // targetExists rather than checking again.
        return new Preflight(root, folderName, target, backup, Files.exists(target),
                Files.exists(backup), templates.size());
    }

    public static void validateBundle(
            CompiledStructureDefinition definition,
            Map<Integer, CompoundTag> templates) throws IOException {
        validateTemplates(definition, indexedTemplates(definition, templates));
    }

    public static void validateTemplates(
            CompiledStructureDefinition definition,
            Map<ResourceLocation, CompoundTag> templates) throws IOException {
        // A definition with resolved markers must also carry a positive schema version and a loot
        // profile.
        if (definition.resolvedMarkerCount() > 0 && (definition.markerSchemaVersion() <= 0
                || definition.lootProfile().isEmpty())) {
            throw new IllegalArgumentException("resolved markers require schema and loot profile metadata");
        }
        // Covers fixed pieces plus every random room alternative and fallback, deduplicated by
        // template id.
        Map<ResourceLocation, CompiledStructureDefinition.Piece> referenced =
                referencedPieces(definition);
        ArrayList<StructureSplitter.SplitPiece> reconstructedPieces = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CompiledStructureDefinition.Piece> entry : referenced.entrySet()) {
            CompiledStructureDefinition.Piece piece = entry.getValue();
            CompoundTag tag = templates.get(entry.getKey());
            if (tag == null) throw new IOException("missing template " + entry.getKey());
            // Each template must pass the marker check, and its canonical content hash must equal
            // the hash recorded at compile time, so a template edited after compiling fails here.
            MarkerResolutionPass.requireResolved(tag);
            String actualHash = CanonicalStructureSnapshot.capture(tag).contentHash();
            if (!actualHash.equals(piece.contentHash())) {
                throw new IOException("content hash mismatch for template " + entry.getKey());
            }
            // Only the definition's own pieces feed the whole-structure reconstruction; room
            // alternatives are hash-checked one by one. Since fixed pieces enter the map first, a
            // template shared with a room keeps the fixed piece as its entry.
            if (definition.pieces().contains(piece)) {
                reconstructedPieces.add(new StructureSplitter.SplitPiece(
                        piece.index(), piece.origin(), piece.size(), tag, 0, 0, 0));
            }
        }
        // Missing templates already threw in the loop; this catches extra templates the definition
        // does not reference.
        if (!templates.keySet().equals(referenced.keySet())) {
            throw new IOException("template set does not match compiled definition");
        }
        // The whole-structure check runs only when the definition records a resolved hash.
        if (!definition.resolvedContentHash().isEmpty()) {
            String reconstructedHash = StructureSplitVerifier.reconstructedHash(
                    new StructureSplitter.SplitResult(definition.size(), reconstructedPieces));
            if (!definition.resolvedContentHash().equals(reconstructedHash)) {
                throw new IOException("resolved whole-structure hash mismatch");
            }
        }
    }

    /**
     * Index keys cannot address random room pieces, so such definitions must use publishTemplates.
     * A template index that matches no piece makes the counts differ and throws.
     */
    private static Map<ResourceLocation, CompoundTag> indexedTemplates(
            CompiledStructureDefinition definition,
            Map<Integer, CompoundTag> templates) throws IOException {
        if (!definition.randomRoomSlots().isEmpty()) {
            throw new IOException("random room publication requires resource-keyed template payloads");
        }
        Map<ResourceLocation, CompoundTag> result = new LinkedHashMap<>();
        for (CompiledStructureDefinition.Piece piece : definition.pieces()) {
            CompoundTag template = templates.get(piece.index());
            if (template == null) throw new IOException("missing template for piece " + piece.index());
            result.put(piece.template(), template);
        }
        if (templates.size() != result.size()) {
            throw new IOException("template count does not match compiled pieces");
        }
        return result;
    }

    /**
     * LinkedHashMap keeps the order fixed pieces, then per slot its alternatives and then its
     * fallback, which sets validation order.
     */
    private static Map<ResourceLocation, CompiledStructureDefinition.Piece> referencedPieces(
            CompiledStructureDefinition definition) {
        Map<ResourceLocation, CompiledStructureDefinition.Piece> result = new LinkedHashMap<>();
        definition.pieces().forEach(piece -> addReferenced(result, piece));
        for (RandomRoomDefinition.Slot slot : definition.randomRoomSlots()) {
            slot.alternatives().forEach(room -> room.pieces()
                    .forEach(piece -> addReferenced(result, piece)));
            slot.fallback().pieces().forEach(piece -> addReferenced(result, piece));
        }
        return result;
    }

    /**
     * Number of distinct template ids across fixed pieces and all random room pieces.
     */
    public static int templateCount(CompiledStructureDefinition definition) {
        return referencedPieces(definition).size();
    }

    private static void addReferenced(
            Map<ResourceLocation, CompiledStructureDefinition.Piece> result,
            CompiledStructureDefinition.Piece piece) {
        // The first piece seen for an id is kept. A later one with the same id passes only if its
        // hash and size both match.
        CompiledStructureDefinition.Piece existing = result.putIfAbsent(piece.template(), piece);
        if (existing != null && (!existing.contentHash().equals(piece.contentHash())
                || !existing.size().equals(piece.size()))) {
            throw new IllegalArgumentException("conflicting template reference: " + piece.template());
        }
    }

    private static JsonObject packMeta() {
        JsonObject pack = new JsonObject();
        JsonObject body = new JsonObject();
        body.addProperty("pack_format", 15);
        body.addProperty("description", "Goetic Legacy structure workshop output");
        pack.add("pack", body);
        return pack;
    }

    /**
     * biomeTag here is the pack-owned has_structure tag, given a # by normalizeTag.
     */
    private static JsonObject structureJson(CompiledStructureDefinition definition, String biomeTag) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "goeticlegacy:fixed_bundle");
        json.addProperty("biomes", normalizeTag(biomeTag));
        json.addProperty("step", "surface_structures");
        json.add("spawn_overrides", new JsonObject());
        json.addProperty("terrain_adaptation", "none");
        json.add("definition", compiledJson(definition));
        return json;
    }

    /**
     * A single structure with weight 1, placed by random_spread using the caller's spacing,
     * separation and salt.
     */
    private static JsonObject structureSetJson(
            CompiledStructureDefinition definition, int spacing, int separation, int salt) {
        JsonObject json = new JsonObject();
        JsonArray structures = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("structure", definition.id().toString());
        entry.addProperty("weight", 1);
        structures.add(entry);
        json.add("structures", structures);
        JsonObject placement = new JsonObject();
        placement.addProperty("type", "minecraft:random_spread");
        placement.addProperty("spacing", spacing);
        placement.addProperty("separation", separation);
        placement.addProperty("salt", salt);
        json.add("placement", placement);
        return json;
    }

    /**
     * replace false makes the tag add to any other pack's entries for the same id. The caller's
     * tag goes in with a # so it names a tag, not a single biome.
     */
    private static JsonObject biomeTagJson(String biomeTag) {
        JsonObject json = new JsonObject();
        json.addProperty("replace", false);
        JsonArray values = new JsonArray();
        values.add(normalizeTag(biomeTag));
        json.add("values", values);
        return json;
    }

    /**
     * Codec encoding errors surface as IllegalArgumentException carrying the codec's message.
     */
    private static JsonObject compiledJson(CompiledStructureDefinition definition) {
        return (CompiledStructureDefinition.CODEC
                .encodeStart(JsonOps.INSTANCE, definition)
                .getOrThrow(false, message -> {
                    throw new IllegalArgumentException(message);
                })).getAsJsonObject();
    }

    private static String normalizeTag(String biomeTag) {
        // Adds # only when missing, so minecraft:is_forest becomes #minecraft:is_forest.
        return biomeTag.startsWith("#") ? biomeTag : "#" + biomeTag;
    }

    private static String safePath(String path) {
        // Slashes become underscores, then any character outside lowercase letters, digits, '_',
        // '.' and '-' does too. For example, Tower/Main becomes _ower__ain.
        return path.replace('/', '_').replaceAll("[^a-z0-9_.-]", "_");
    }

    private static String shortHash(String value) {
        try {
            // Keeps the first 12 hex characters, which is 48 bits of the digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static void writeJson(Path path, JsonObject json) throws IOException {
        // Parent folders are created on demand, so callers never prepare directories.
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        }
    }

    /**
     * Only one live backup exists. An older .previous is renamed with a millisecond suffix, or a
     * UUID if that name is taken, before the current pack moves into its place.
     */
    private static void moveAsideThenReplace(Path target, Path temp) throws IOException {
        Path backup = target.resolveSibling(target.getFileName() + ".previous");
        if (Files.exists(backup)) {
            Path archived = backup.resolveSibling(
                    backup.getFileName() + "." + System.currentTimeMillis());
            if (Files.exists(archived)) {
                archived = backup.resolveSibling(backup.getFileName() + "." + UUID.randomUUID());
            }
            Files.move(backup, archived, StandardCopyOption.ATOMIC_MOVE);
        }
        Files.move(target, backup, StandardCopyOption.ATOMIC_MOVE);
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            // If installing the new pack fails, the old pack moves back from the backup before the
            // error is rethrown.
            Files.move(backup, target, StandardCopyOption.ATOMIC_MOVE);
            throw failure;
        }
    }

    private static void deleteTree(Path target) throws IOException {
        if (!Files.exists(target)) return;
        try (Stream<Path> stream = Files.walk(target)) {
            // Reverse path order lists children before their parents, so each directory is empty
            // when it is deleted.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * pieceCount is the number of template entries, including random room templates.
     */
    public record Preflight(
            Path dataPacksRoot,
            String folderName,
            Path target,
            Path backup,
            boolean targetExists,
            boolean backupExists,
            int pieceCount) {
    }

    /**
     * replaced is true when an existing pack was moved to the backup.
     */
    public record PublishResult(Path dataPack, int pieceCount, boolean replaced) { }
}
