/*
 * Keeps construction designs in the blob store as compound records. Each record points at two
 * imported structures: the structure as given and its projection by ConstructionContentPolicy.
 * Importing checks the rarity, the name and every palette block and property. It then projects the
 * structure, combines block and entity material counts into a bill and writes one record. get
 * reads a record back into a Design and migrates version 1 records through a legacy re-import.
 * rename and forWriting both write a new record with blobs.put, then return the design read back
 * under the id that put reports.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleExporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Stores construction designs as blob records that reference the original structure
 * and its construction projection, together with the material bill.
 */
public final class ConstructionDesignStore {
    /**
     * Holds both the design records and the structures their manifests refer to.
     */
    private final StructureBlobStore blobs;

    public ConstructionDesignStore(StructureBlobStore blobs) { this.blobs = blobs; }

    /**
     * manifest refers to the structure as given, and constructionManifest to the projected copy
     * that construction uses. Designs from version 2 and migrated version 1 records report
     * includesContents false and an empty warnings list.
     */
    public record Design(String id, StructureRef.Manifest manifest,
                         StructureRef.Manifest constructionManifest, String name, String rarity,
                         ConstructionMaterials.Bill bill, JsonObject rules,
                         boolean includesContents, List<String> warnings) {}

    /**
     * The name is stripped before it is checked, so surrounding whitespace never counts toward the
     * 256-character limit. A name equal to the stored one returns the existing design without
     * writing.
     */
    public Design rename(String id, String name) throws IOException {
        name = name.strip();
        if (name.isEmpty() || name.length() > 256 || name.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("Design name must contain 1-256 printable characters");
        }
        Design existing = get(id);
        if (name.equals(existing.name())) return existing;
        // Only Name changes in the stored record. Version, manifests, costs and warnings carry
        // over as they are, with no new projection.
        CompoundTag record = blobs.get(new StructureRef.Blob(id)).m_6426_();
        record.m_128359_("Name", name);
        return get(blobs.put(record).blobId());
    }

    /**
     * Imports without container or frame contents.
     */
    public String importDesign(PortableBlueprintFiles.Design design) throws IOException {
        return importDesign(design, false);
    }

    /**
     * Rebuilds a stored design from its original structure with the requested contents flag. The
     * projection and bill are recomputed under the current policy, while name and rarity are kept.
     */
    public Design forWriting(String id, boolean includeContents) throws IOException {
        Design design = get(id);
        CompoundTag original = new StructureBundleExporter(blobs).export(design.manifest());
        JsonObject meta = new JsonObject();
        meta.addProperty("displayName", design.name());
        meta.addProperty("rarity", design.rarity());
        return get(importDesign(new PortableBlueprintFiles.Design(original, meta), includeContents));
    }

    public String importDesign(PortableBlueprintFiles.Design design, boolean includeContents)
            throws IOException {
        return importDesign(design, includeContents, false);
    }

    private String importDesign(PortableBlueprintFiles.Design design, boolean includeContents,
                                boolean legacy) throws IOException {
        JsonObject meta = design.metadata();
        // A missing rarity defaults to common; any string that PrefabRarity.fromString maps to
        // null rejects the whole import.
        String rarity = meta.has("rarity") ? meta.get("rarity").getAsString() : "common";
        if (com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity.fromString(rarity) == null) {
            throw new IOException("Unknown design rarity: " + rarity);
        }
        // Unlike rename, the name is checked as given, without stripping or a control-character
        // test.
        String name = meta.has("displayName") ? meta.get("displayName").getAsString() : "Blueprint";
        if (name.isBlank() || name.length() > 256) throw new IOException("Design name must contain 1-256 characters");
        // Every palette name must be a registered block, and every listed property must exist on
        // that block and accept its stored value. Otherwise the import fails before anything is
        // written.
        for (Tag raw : design.structure().m_128437_("palette", 10)) {
            CompoundTag state = (CompoundTag) raw;
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.m_135820_(state.m_128461_("Name"));
            if (id == null || !net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(id)) {
                throw new IOException("Unknown design block: " + state.m_128461_("Name"));
            }
            net.minecraft.world.level.block.Block block =
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id);
            CompoundTag properties = state.m_128469_("Properties");
            for (String key : properties.m_128431_()) {
                net.minecraft.world.level.block.state.properties.Property<? extends Comparable<?>> property =
                        block.m_49965_().m_61081_(key);
                if (property == null || property.m_6215_(properties.m_128461_(key)).isEmpty()) {
                    throw new IOException("Unknown block state: " + id + " " + key + "="
                            + properties.m_128461_(key));
                }
            }
        }
        JsonObject rules = new JsonObject();
        ConstructionContentPolicy.Projection projection = legacy
                ? ConstructionContentPolicy.project(design.structure())
                : ConstructionContentPolicy.projectForConstruction(design.structure(), includeContents, stackTag -> {
                    try {
                        net.minecraft.world.item.ItemStack stack =
                                net.minecraft.world.item.ItemStack.m_41712_(stackTag);
                        return !stack.m_41619_()
                                && stack.m_41739_(new CompoundTag()).equals(stackTag);
                    } catch (RuntimeException invalid) {
                        return false;
                    }
                });
        // count fills rules as it counts, and the rules are stored in the record as JSON text.
        ConstructionMaterials.Bill blockBill =
                ConstructionMaterials.count(projection.structure(), rules);
        java.util.Map<String, Integer> combined = new java.util.TreeMap<>(blockBill.items());
        // Entity costs are added onto the block counts per item id, and addExact throws on int
        // overflow.
        projection.entityCosts().forEach((itemId, count) -> combined.merge(itemId, count, Math::addExact));
        List<String> unsupported = new java.util.ArrayList<>(blockBill.unsupported());
        unsupported.addAll(projection.unsupported());
        // A design with no counted block or entity items is not rejected. It is marked unsupported
        // instead, whatever exact item costs it carries.
        if (combined.isEmpty()) unsupported.add("Construction design has no material cost");
        ConstructionMaterials.Bill bill =
                new ConstructionMaterials.Bill(combined, unsupported, projection.itemCosts());
        // Every id in the bill's totals must be a registered item other than air. Failures are
        // added to unsupported, not thrown.
        for (String item : bill.totals().keySet()) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(item);
            if (id == null || !net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7804_(id)
                    || net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(id)
                    == net.minecraft.world.item.Items.f_41852_) unsupported.add("Unknown construction item: " + item);
        }
        // Both the structure as given and its projection are imported, with the same Vec3i
        // argument, and the record keeps only their manifest blob ids.
        StructureRef.Manifest manifest = new StructureBundleImporter(blobs)
                .importStructure(design.structure(), new Vec3i(32, 32, 32)).reference();
        StructureRef.Manifest execution = new StructureBundleImporter(blobs)
                .importStructure(projection.structure(), new Vec3i(32, 32, 32)).reference();
        CompoundTag record = new CompoundTag();
        // Version 2 marks a legacy record and version 3 an inventory-aware one; get accepts 1 to
        // 3.
        record.m_128405_("DesignVersion", legacy ? 2 : 3);
        record.m_128359_("Manifest", manifest.blobId());
        record.m_128359_("ConstructionManifest", execution.blobId());
        record.m_128405_("ConstructionPolicy", legacy
                ? ConstructionContentPolicy.VERSION : ConstructionContentPolicy.INVENTORY_VERSION);
        // Only version 3 records carry the contents flag, exact costs and warnings, which get then
        // requires.
        if (!legacy) {
            record.m_128379_("IncludeContents", includeContents);
            ListTag exact = new ListTag();
            bill.exactItems().forEach(requirement -> exact.add(requirement.save()));
            record.m_128365_("ExactCosts", exact);
            ListTag warnings = new ListTag();
            projection.warnings().forEach(value ->
                    warnings.add(net.minecraft.nbt.StringTag.m_129297_(value)));
            record.m_128365_("Warnings", warnings);
        }
        // Built from the local unsupported list, so it also holds the unknown-item entries added
        // after the bill was created.
        ListTag problems = new ListTag();
        unsupported.forEach(value -> problems.add(net.minecraft.nbt.StringTag.m_129297_(value)));
        record.m_128365_("Unsupported", problems);
        record.m_128359_("Name", name);
        record.m_128359_("Rarity", rarity);
        record.m_128359_("Rules", rules.toString());
        CompoundTag costs = new CompoundTag();
        // get rejects any stored count that is not positive when it reads the record back.
        bill.items().forEach(costs::m_128405_);
        record.m_128365_("Costs", costs);
        return blobs.put(record).blobId();
    }

    public Design get(String id) throws IOException {
        CompoundTag record = blobs.get(new StructureRef.Blob(id));
        // A missing blob and a version outside 1 to 3 both end in the same IOException.
        if (record == null || record.m_128451_("DesignVersion") < 1
                || record.m_128451_("DesignVersion") > 3) {
            throw new IOException("Blueprint design is missing or has unsupported version");
        }
        // A version 1 record is re-imported through the legacy path, and the result is reported
        // under the original id. Nothing here rewrites the version 1 record, so every get repeats
        // the migration and writes a new record.
        if (record.m_128451_("DesignVersion") == 1) {
            CompoundTag original = new StructureBundleExporter(blobs)
                    .export(new StructureRef.Manifest(record.m_128461_("Manifest")));
            JsonObject meta = new JsonObject();
            meta.addProperty("displayName", record.m_128461_("Name"));
            meta.addProperty("rarity", record.m_128461_("Rarity"));
            Design migrated = get(importDesign(new PortableBlueprintFiles.Design(original, meta), false, true));
            return new Design(id, migrated.manifest(), migrated.constructionManifest(), migrated.name(),
                    migrated.rarity(), migrated.bill(), migrated.rules(), false, List.of());
        }
        java.util.Map<String, Integer> costs = new java.util.TreeMap<>();
        CompoundTag costTag = record.m_128469_("Costs");
        for (String key : costTag.m_128431_()) {
            int count = costTag.m_128451_(key);
            // A count of zero or below makes the whole record unreadable.
            if (count <= 0) throw new IOException("Invalid stored cost");
            costs.put(key, count);
        }
        List<String> unsupported = new java.util.ArrayList<>();
        record.m_128437_("Unsupported", 8).forEach(problem -> unsupported.add(problem.m_7916_()));
        java.util.ArrayList<ConstructionItemRequirement> exact = new java.util.ArrayList<>();
        java.util.ArrayList<String> warnings = new java.util.ArrayList<>();
        if (record.m_128451_("DesignVersion") == 3) {
            // Version 3 needs an int ConstructionPolicy equal to INVENTORY_VERSION, a byte
            // IncludeContents and an ExactCosts list of compounds; an empty list passes whatever
            // its element type.
            if (!record.m_128425_("ConstructionPolicy", 3)
                    || record.m_128451_("ConstructionPolicy") != ConstructionContentPolicy.INVENTORY_VERSION
                    || !record.m_128425_("IncludeContents", 1)
                    || !(record.m_128423_("ExactCosts") instanceof ListTag list)
                    || !list.isEmpty() && list.m_7264_() != 10) {
                throw new IOException("Invalid inventory construction design");
            }
            try {
                for (Tag value : list) {
                    exact.add(ConstructionItemRequirement.load((CompoundTag) value));
                }
            } catch (IllegalArgumentException invalid) {
                // An invalid exact requirement is rethrown as IOException, so callers see one
                // failure type for bad records.
                throw new IOException("Invalid exact material bill", invalid);
            }
            record.m_128437_("Warnings", 8).forEach(warning -> warnings.add(warning.m_7916_()));
        }
        // The manifests, name and rarity are read as stored without further checks, and Rules is
        // parsed back into a JSON object.
        return new Design(id, new StructureRef.Manifest(record.m_128461_("Manifest")),
                new StructureRef.Manifest(record.m_128461_("ConstructionManifest")),
                record.m_128461_("Name"), record.m_128461_("Rarity"),
                new ConstructionMaterials.Bill(costs, unsupported, exact),
                com.google.gson.JsonParser.parseString(record.m_128461_("Rules")).getAsJsonObject(),
                record.m_128471_("IncludeContents"), List.copyOf(warnings));
    }
}
