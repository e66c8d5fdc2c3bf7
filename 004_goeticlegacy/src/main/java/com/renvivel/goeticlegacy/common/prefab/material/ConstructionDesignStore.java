/*
 * Stores construction designs as records in the structure blob store. Import checks the metadata
 * and each palette block state, projects the structure through ConstructionContentPolicy, and
 * builds a material bill. It then stores the original and the projected structure as manifests and
 * writes a version-2 record that points at both. get reads a record back; a version-1 record is
 * exported and imported again on every read. rename rewrites the stored record with the new name.
 * Every rejection is raised as an IOException.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleExporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Versioned construction metadata wrapped around ordinary structure manifests. */
public final class ConstructionDesignStore {
    /**
     * The same store holds design records and the manifests they point to.
     */
    private final StructureBlobStore blobs;
    public ConstructionDesignStore(StructureBlobStore blobs) { this.blobs = blobs; }

    public record Design(String id, StructureRef.Manifest manifest, StructureRef.Manifest constructionManifest,
                         String name, String rarity, ConstructionMaterials.Bill bill, JsonObject rules) {}

    /**
     * The name is stripped before the length and control-character checks.
     */
    public Design rename(String id, String name) throws IOException {
        name = name.strip();
        if (name.isEmpty() || name.length() > 256 || name.chars().anyMatch(Character::isISOControl))
            throw new IOException("Design name must contain 1-256 printable characters");
        Design existing = get(id);
        // An unchanged name returns the existing design without storing anything.
        if (name.equals(existing.name())) return existing;
        CompoundTag record = blobs.get(new StructureRef.Blob(id)).m_6426_();
        record.m_128359_("Name", name);
        // The design is read back under the id reported by put, and that id is what the caller
        // receives.
        return get(blobs.put(record).blobId());
    }

    public String importDesign(PortableBlueprintFiles.Design design) throws IOException {
        JsonObject meta = design.metadata();
        // Missing metadata defaults to rarity "common" and name "Blueprint".
        String rarity = meta.has("rarity") ? meta.get("rarity").getAsString() : "common";
        if (PrefabRarity.fromString(rarity) == null)
            throw new IOException("Unknown design rarity: " + rarity);
        String name = meta.has("displayName") ? meta.get("displayName").getAsString() : "Blueprint";
        if (name.isBlank() || name.length() > 256)
            throw new IOException("Design name must contain 1-256 characters");
        // Every palette entry must name a registered block, and each property must exist and
        // accept its value. This all runs before anything is stored.
        for (Tag raw : design.structure().m_128437_("palette", 10)) {
            CompoundTag state = (CompoundTag)raw;
            ResourceLocation id = ResourceLocation.m_135820_(state.m_128461_("Name"));
            if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id))
                throw new IOException("Unknown design block: " + state.m_128461_("Name"));
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            CompoundTag properties = state.m_128469_("Properties");
            for (String key : properties.m_128431_()) {
                Property<?> property = block.m_49965_().m_61081_(key);
                if (property == null || property.m_6215_(properties.m_128461_(key)).isEmpty())
                    throw new IOException("Unknown block state: " + id + " " + key + "="
                            + properties.m_128461_(key));
            }
        }
        // The rules object is passed to the material count and then stored as its string form.
        JsonObject rules = new JsonObject();
        ConstructionContentPolicy.Projection projection =
                ConstructionContentPolicy.project(design.structure());
        ConstructionMaterials.Bill blockBill =
                ConstructionMaterials.count(projection.structure(), rules);
        // Block costs and entity costs are merged with addExact, so an overflowing total throws
        // rather than wrapping.
        Map<String, Integer> combined = new TreeMap<>(blockBill.items());
        projection.entityCosts().forEach((itemName, count) -> combined.merge(itemName, count, Math::addExact));
        List<String> unsupported = new ArrayList<>(blockBill.unsupported());
        unsupported.addAll(projection.unsupported());
        // A design with no cost is still imported; the problem is only recorded as a note.
        if (combined.isEmpty()) unsupported.add("Construction design has no material cost");
        ConstructionMaterials.Bill bill =
                new ConstructionMaterials.Bill(combined, unsupported);
        // An unregistered or air item id is noted rather than rejected. These notes are added
        // before the Unsupported list is built, so they are stored in the record.
        for (String item : bill.items().keySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(item);
            if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)
                    || BuiltInRegistries.f_257033_.m_7745_(id) == Items.f_41852_)
                unsupported.add("Unknown construction item: " + item);
        }
        // The original structure is kept for export and migration, and the projection becomes the
        // construction manifest. Both are imported with the same 32,32,32 Vec3i argument.
        StructureRef.Manifest manifest = new StructureBundleImporter(blobs)
                .importStructure(design.structure(), new Vec3i(32, 32, 32)).reference();
        StructureRef.Manifest execution = new StructureBundleImporter(blobs)
                .importStructure(projection.structure(), new Vec3i(32, 32, 32))
                .reference();
        CompoundTag record = new CompoundTag();
        record.m_128405_("DesignVersion", 2);
        record.m_128359_("Manifest", manifest.blobId());
        record.m_128359_("ConstructionManifest", execution.blobId());
        record.m_128405_("ConstructionPolicy", ConstructionContentPolicy.VERSION);
        ListTag problems = new ListTag();
        unsupported.forEach(value -> problems.add(StringTag.m_129297_(value)));
        record.m_128365_("Unsupported", problems);
        record.m_128359_("Name", name);
        record.m_128359_("Rarity", rarity);
        record.m_128359_("Rules", rules.toString());
        CompoundTag costs = new CompoundTag();
        bill.items().forEach(costs::m_128405_);
        record.m_128365_("Costs", costs);
        return blobs.put(record).blobId();
    }

    public Design get(String id) throws IOException {
        CompoundTag record = blobs.get(new StructureRef.Blob(id));
        // Only versions 1 and 2 are accepted; a missing record fails the same way.
        if (record == null || record.m_128451_("DesignVersion") < 1 || record.m_128451_("DesignVersion") > 2)
            throw new IOException("Blueprint design is missing or has unsupported version");
        if (record.m_128451_("DesignVersion") == 1) {
            CompoundTag original = new StructureBundleExporter(blobs)
                    .export(new StructureRef.Manifest(record.m_128461_("Manifest")));
            JsonObject meta = new JsonObject();
            meta.addProperty("displayName", record.m_128461_("Name"));
            meta.addProperty("rarity", record.m_128461_("Rarity"));
            // The migrated design keeps the caller's id, but its data comes from a newly imported
            // version-2 record. The version-1 record is not rewritten here.
            Design migrated = get(importDesign(new PortableBlueprintFiles.Design(original, meta)));
            return new Design(id, migrated.manifest(), migrated.constructionManifest(), migrated.name(),
                    migrated.rarity(), migrated.bill(), migrated.rules());
        }
        Map<String, Integer> costs = new TreeMap<>();
        CompoundTag costTag = record.m_128469_("Costs");
        for (String key : costTag.m_128431_()) {
            int count = costTag.m_128451_(key);
            // A stored cost of zero or less is treated as corruption.
            if (count <= 0) throw new IOException("Invalid stored cost");
            costs.put(key, count);
        }
        List<String> unsupported = new ArrayList<>();
        record.m_128437_("Unsupported", 8).forEach(value -> unsupported.add(value.m_7916_()));
        // Rules must parse as a JSON object, or the parse throws.
        return new Design(id, new StructureRef.Manifest(record.m_128461_("Manifest")),
                new StructureRef.Manifest(record.m_128461_("ConstructionManifest")),
                record.m_128461_("Name"), record.m_128461_("Rarity"),
                new ConstructionMaterials.Bill(costs, unsupported),
                JsonParser.parseString(record.m_128461_("Rules")).getAsJsonObject());
    }
}
