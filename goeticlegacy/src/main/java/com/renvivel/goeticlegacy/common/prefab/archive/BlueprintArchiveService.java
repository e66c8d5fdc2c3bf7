/*
 * Builds a per-player archive view over the blueprint registry, the player's personal blueprint
 * history and the construction-design content store, and turns archive rows into portable files.
 * list merges history-derived blueprint rows with owned design rows, adds size and export facts to
 * each, caps the count and sorts. mutate applies rename, trash, restore and purge with optimistic
 * revision checks, and sends non-rename blueprint actions to BlueprintHistory after history has
 * lazily imported legacy state. export and designForWriting check ownership and active state
 * before reading content from the runtime's blob store. Most entry points call requireRuntime, so
 * they fail with an IOException when no prefab runtime is active.
 */
package com.renvivel.goeticlegacy.common.prefab.archive;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignState;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabKeyAccess;
import com.renvivel.goeticlegacy.common.prefab.job.DeployJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.storage.NamedBlueprintExports;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleExporter;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateContentFreezer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Archive-specific projection of the existing server truth. */
public final class BlueprintArchiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintArchiveService.class);
    /**
     * Upper bound on rows collected by list. add silently drops rows past it before sorting, so
     * which rows survive depends on insertion order: history rows first, then design rows.
     */
    public static final int MAX_ENTRIES = 1024;

    private BlueprintArchiveService() {
    }

    /**
     * Result of export: a sanitized file name from safeFilename and the bytes produced by
     * PortableBlueprintFiles.encode.
     */
    public record Export(String filename, byte[] bytes) {
    }

    /**
     * renamable gates RENAME and archiveMutable the other archive actions. reason names why
     * renaming is blocked and is empty only when renaming is allowed.
     */
    record MutationAccess(boolean renamable, boolean archiveMutable, String reason) {
    }

    /**
     * design selects between a ConstructionDesignRecord and a BlueprintRecord keyed by id.
     * expectedRevision must equal the stored revision both when read and again at write time, so a
     * stale client view fails with an IOException instead of overwriting a newer change.
     */
    public static void mutate(ServerPlayer player, BlueprintArchiveAction action, boolean design, UUID id, long expectedRevision, String requestedName) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        long now = player.m_9236_().m_46467_();
        if (design) {
            ConstructionDesignRecord record = registry.design(id);
            // A design owned by another player gets the same error as an absent one.
            if (record == null || !player.m_20148_().equals(record.ownerId())) {
                throw new IOException("Unknown construction design");
            }
            if (record.revision() != expectedRevision) {
                throw new IOException("Construction design changed; refresh the archive");
            }
            // The switch expression has no default, so it must cover every BlueprintArchiveAction
            // constant. TRASH is allowed only from ACTIVE; RESTORE and PURGE only from TRASHED;
            // RENAME from any state. Purging an ACTIVE design throws, so it must be trashed first.
            // Nothing here leaves PURGED.
            ConstructionDesignRecord updated = switch (action) {
                case RENAME -> record.rename(requestedName, now);
                case TRASH -> {
                    if (record.state() != ConstructionDesignState.ACTIVE) {
                        throw new IOException("Design is not active");
                    }
                    yield record.withState(ConstructionDesignState.TRASHED, now);
                }
                case RESTORE -> {
                    if (record.state() != ConstructionDesignState.TRASHED) {
                        throw new IOException("Design is not in the recycle bin");
                    }
                    yield record.withState(ConstructionDesignState.ACTIVE, now);
                }
                case PURGE -> {
                    if (record.state() != ConstructionDesignState.TRASHED) {
                        throw new IOException("Restore or trash the design first");
                    }
                    yield record.withState(ConstructionDesignState.PURGED, now);
                }
            };
            // The revision is passed again so that a write landing between the read above and this
            // update is rejected.
            if (!registry.updateDesign(expectedRevision, updated)) {
                throw new IOException("Construction design changed concurrently");
            }
            // Only renames change what item stacks show, because the display name is copied into
            // matching stack tags.
            if (action == BlueprintArchiveAction.RENAME) {
                updateVisibleDesignNames(player, updated);
            }
            return;
        }

        // Trash, restore and purge of blueprints change the personal history, not the registry
        // record. history is called only for its legacy-import side effect. Because it swallows
        // import failures, imported is checked again so a half-initialized history is never
        // mutated. This path does not compare expectedRevision.
        if (action != BlueprintArchiveAction.RENAME) {
            history(player, registry, requireRuntime());
            if (!BlueprintHistory.imported(player)) {
                throw new IOException("Personal history initialization is incomplete");
            }
            BlueprintHistory.mutate(player, id, action);
            return;
        }

        BlueprintRecord record = registry.get(id);
        if (record == null) {
            throw new IOException("Unknown blueprint record");
        }
        if (record.revision() != expectedRevision) {
            throw new IOException("Blueprint changed; refresh the archive");
        }
        // Key possession decides renamability only for origins other than SYSTEM, STARTER and
        // PREFAB; see mutationAccess.
        MutationAccess access = mutationAccess(record, PrefabKeyAccess.hasKey(player, id));
        if (!access.renamable()) {
            throw new IOException("Blueprint rename is unavailable: " + access.reason());
        }
        // compareAndSet stores the renamed copy only if the registry still holds expectedRevision.
        if (!registry.compareAndSet(expectedRevision, record.withDisplayName(requestedName))) {
            throw new IOException("Blueprint changed concurrently");
        }
    }

    /**
     * Collects rows in three passes: history blueprints, owned designs, then size and export
     * status for each row. Then it sorts.
     */
    public static List<BlueprintArchiveEntry> list(ServerPlayer player) throws IOException {
        PrefabJobRuntime runtime = requireRuntime();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        List<BlueprintArchiveEntry> entries = new ArrayList<>();

        for (BlueprintHistory.Entry relation : history(player, registry, runtime)) {
            BlueprintRecord record = registry.get(relation.blueprintId());
            // Records no longer in the registry and SYSTEM-origin records are left out of the
            // archive.
            if (record == null || record.traits().origin() == BlueprintOrigin.SYSTEM) {
                continue;
            }
            ConstructionDesignState archiveState = relation.state();
            boolean key = PrefabKeyAccess.hasKey(player, record.blueprintId());
            String reason = reason(record, key);
            MutationAccess access = mutationAccess(record, key);
            // Blueprint rows use the blueprint UUID as both record id and blueprint id and have no
            // content id. They can be exported only while ACTIVE in history and when reason
            // reports nothing; trashed rows show in_recycle_bin instead of their reason.
            add(entries, new BlueprintArchiveEntry(
                    archiveState == ConstructionDesignState.ACTIVE ? BlueprintArchiveCategory.CREATE : BlueprintArchiveCategory.TRASH,
                    record.blueprintId().toString(),
                    record.blueprintId().toString(),
                    name(record),
                    record.lifecycle().name(),
                    "",
                    archiveState == ConstructionDesignState.ACTIVE && reason.isEmpty(),
                    archiveState == ConstructionDesignState.ACTIVE ? reason : "in_recycle_bin",
                    "",
                    "on_demand",
                    "",
                    false,
                    record.revision(),
                    access.renamable(),
                    access.archiveMutable(),
                    access.reason()));
        }
        // Candidate content ids come from three sources: design items in the player's slots, the
        // design on a shaping-staff block the player owns and is looking at, and ids the registry
        // already lists as owned. The set removes duplicates between them.
        ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
        Set<String> discovered = new HashSet<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof ConstructionBlueprintItem && stack.m_41782_()) {
                String id = stack.m_41783_().m_128461_("ConstructionDesignId");
                if (!id.isBlank()) {
                    discovered.add(id);
                }
            }
        }
        ItemStack contextual = lookedAtDesign(player);
        if (!contextual.m_41619_() && contextual.m_41782_()) {
            String id = contextual.m_41783_().m_128461_("ConstructionDesignId");
            if (!id.isBlank()) {
                discovered.add(id);
            }
        }
        discovered.addAll(registry.ownedDesigns(player.m_20148_()));
        for (String contentId : discovered) {
            // Only ids of exactly 64 lowercase hex characters are looked up; any other tag value
            // is skipped without error.
            if (!contentId.matches("[a-f0-9]{64}")) {
                continue;
            }
            // rememberDesign records the content under the name stored in the design. This is how
            // designs found only on items get a registry record before registry.designs is read
            // below.
            try {
                ConstructionDesignStore.Design design = store.get(contentId);
                registry.rememberDesign(player.m_20148_(), contentId, design.name(), player.m_9236_().m_46467_());
            } catch (IOException ignored) {
                // Unreadable content is reported through the availability check below.
            }
        }
        // A design row's availability is probed by reading its content. A read failure turns the
        // row BROKEN with reason design_missing and rarity missing, but keeps it listed so the
        // player can still trash or rename it.
        for (ConstructionDesignRecord record : registry.designs(player.m_20148_(), true)) {
            if (record.state() == ConstructionDesignState.PURGED) {
                continue;
            }
            boolean available = true;
            String reason = "";
            String rarity = "on_demand";
            try {
                store.get(record.contentId());
            } catch (IOException missing) {
                available = false;
                reason = "design_missing";
                rarity = "missing";
            }
            // Design rows use the design UUID as record id, leave blueprint id empty, and are
            // always renamable and archive-mutable.
            add(entries, new BlueprintArchiveEntry(
                    record.state() == ConstructionDesignState.ACTIVE ? BlueprintArchiveCategory.DESIGN : BlueprintArchiveCategory.TRASH,
                    record.designId().toString(),
                    "",
                    record.displayName(),
                    available ? "READY" : "BROKEN",
                    "",
                    record.state() == ConstructionDesignState.ACTIVE && available,
                    record.state() == ConstructionDesignState.ACTIVE ? reason : "in_recycle_bin",
                    "",
                    rarity,
                    record.contentId(),
                    true,
                    record.revision(),
                    true,
                    true,
                    ""));
        }

        // Rebuilds each row with a size string such as "5 × 3 × 7". Blueprint rows also get their
        // named-export status in the position design rows use for rarity. Any failure leaves the
        // original row in place. A BROKEN design fails at store.get and keeps rarity missing
        // instead of being reset to on_demand.
        for (int i = 0; i < entries.size(); i++) {
            BlueprintArchiveEntry entry = entries.get(i);
            try {
                StructureRef ref = entry.design()
                        ? store.get(entry.contentId()).manifest()
                        : registry.get(UUID.fromString(entry.blueprintId())).structure();
                Vec3i size = DeployJobPreparer.resolveSize(ref, PrefabTemplateManager.getInstance(), runtime.blobs());
                entries.set(i, new BlueprintArchiveEntry(
                        entry.category(),
                        entry.recordId(),
                        entry.blueprintId(),
                        entry.displayName(),
                        entry.status(),
                        entry.dimension(),
                        entry.exportable(),
                        entry.unavailableReason(),
                        size.m_123341_() + " × " + size.m_123342_() + " × " + size.m_123343_(),
                        entry.design() ? "on_demand"
                                : NamedBlueprintExports.status(runtime.worldRoot(),
                                        registry.get(UUID.fromString(entry.blueprintId()))),
                        entry.contentId(),
                        entry.design(),
                        entry.revision(),
                        entry.renamable(),
                        entry.archiveMutable(),
                        entry.mutationUnavailableReason()));
            } catch (IOException | RuntimeException ignored) {
                // The row remains visible; only structural preview/package facts are unavailable.
            }
        }
        // Sorts by category enum order, then design rows by display name ignoring case. Blueprint
        // rows all compare as the empty string, and List.sort is stable, so they keep their
        // history order within a category.
        entries.sort(Comparator.comparing(BlueprintArchiveEntry::category)
                .thenComparing(candidate -> candidate.design() ? candidate.displayName() : "", String.CASE_INSENSITIVE_ORDER));
        // Counts are computed only for the debug line; TRASH rows are not counted.
        if (LOGGER.isDebugEnabled()) {
            long create = entries.stream().filter(candidate -> candidate.category() == BlueprintArchiveCategory.CREATE).count();
            long retract = entries.stream().filter(candidate -> candidate.category() == BlueprintArchiveCategory.RETRACT).count();
            long design = entries.stream().filter(candidate -> candidate.category() == BlueprintArchiveCategory.DESIGN).count();
            LOGGER.debug("[PrefabArchive] Projected archive: player={} create={} retract={} design={}",
                    player.m_36316_().getName(), create, retract, design);
        }
        // Returns an unmodifiable copy.
        return List.copyOf(entries);
    }

    /**
     * SYSTEM records allow nothing. STARTER and PREFAB records keep their canonical name but can
     * still be moved in the archive. Any other origin is renamable exactly when the player holds
     * the key; without it the result is (false, true, "missing_key").
     */
    static MutationAccess mutationAccess(BlueprintRecord record, boolean key) {
        if (record.traits().origin() == BlueprintOrigin.SYSTEM) {
            return new MutationAccess(false, false, "system_managed");
        }
        if (record.traits().origin() == BlueprintOrigin.STARTER || record.traits().origin() == BlueprintOrigin.PREFAB) {
            return new MutationAccess(false, true, "canonical_name");
        }
        return new MutationAccess(key, true, key ? "" : "missing_key");
    }

    /**
     * category only feeds the fallback file name. recordId must parse as a UUID. It is tried first
     * as a design record id and, if none exists, treated as a blueprint id.
     */
    public static Export export(ServerPlayer player, BlueprintArchiveCategory category, String recordId) throws IOException {
        PrefabJobRuntime runtime = requireRuntime();
        CompoundTag structure;
        String displayName;
        String rarity = "common";
        JsonObject metadata = new JsonObject();
        UUID possibleDesignId = parseUuid(recordId);
        ConstructionDesignRecord designRecord = BlueprintRegistrySavedData.get(player.m_284548_()).design(possibleDesignId);
        if (designRecord != null) {
            // Only the owner can export a design, and only while it is ACTIVE; trashed or purged
            // designs are refused.
            if (!player.m_20148_().equals(designRecord.ownerId()) || designRecord.state() != ConstructionDesignState.ACTIVE) {
                throw new IOException("Construction design is not active in your archive");
            }
            ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(designRecord.contentId());
            structure = new StructureBundleExporter(runtime.blobs()).export(design.manifest());
            displayName = designRecord.displayName();
            rarity = design.rarity();
            // The design's material rules are deep-copied so the metadata object does not share
            // JSON nodes with the stored design.
            metadata.add("materials", design.rules().deepCopy());
        } else {
            UUID blueprintId = parseUuid(recordId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            BlueprintRecord record = registry.get(blueprintId);
            ItemStack carrier = PrefabKeyAccess.findKey(player, blueprintId);
            // A null record yields echo_missing here, so the record is never dereferenced
            // afterwards. The key carrier comes from findKey, so an empty carrier gives
            // missing_key.
            String reason = reason(record, !carrier.m_41619_());
            if (!reason.isEmpty()) {
                throw new IOException("Record is unavailable (" + reason + ")");
            }
            // Catalog-backed blueprints are frozen against the exact template hash they were
            // recorded with; see exportStructure.
            structure = exportStructure(runtime, record.structure());
            displayName = record.displayName();
            if (!carrier.m_41619_()) {
                rarity = PrefabBlueprintItem.getEffectivePrefabRarity(carrier).getSerializedName();
            }
            // Blueprint exports carry an empty materials object so both branches produce the same
            // metadata shape.
            metadata.add("materials", new JsonObject());
        }
        metadata.addProperty("displayName", displayName);
        metadata.addProperty("rarity", rarity);
        byte[] bytes = PortableBlueprintFiles.encode(structure, metadata);
        return new Export(safeFilename(displayName, category, recordId), bytes);
    }

    /**
     * Applies the same owner and ACTIVE checks as export, but looks only at registry records, not
     * at items or looked-at blocks, and returns the stored design content.
     */
    public static ConstructionDesignStore.Design designForWriting(ServerPlayer player, String recordId) throws IOException {
        UUID id = parseUuid(recordId);
        ConstructionDesignRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).design(id);
        if (record == null || !player.m_20148_().equals(record.ownerId()) || record.state() != ConstructionDesignState.ACTIVE) {
            throw new IOException("Construction design is not active in your archive");
        }
        return new ConstructionDesignStore(requireRuntime().blobs()).get(record.contentId());
    }

    /**
     * On first use per player, builds a legacy relation map and imports it into BlueprintHistory.
     * Sources are the player's own registry records plus the blueprints of their completed jobs,
     * completed deployment operations (including those completed with exceptions) and completed
     * manifest retractions. Import failures are only logged, and unreadable history yields an
     * empty list, so list degrades to showing no blueprint rows instead of failing.
     */
    private static List<BlueprintHistory.Entry> history(ServerPlayer player, BlueprintRegistrySavedData registry, PrefabJobRuntime runtime) {
        try {
            if (!BlueprintHistory.imported(player)) {
                // A TreeMap keys relations by UUID in sorted order. An id reached from several
                // sources collapses to one entry with the same computed state.
                TreeMap<UUID, ConstructionDesignState> legacy = new TreeMap<>();
                for (BlueprintRecord record : registry.all()) {
                    if (player.m_20148_().equals(record.ownerId())) {
                        rememberLegacy(player, registry, legacy, record.blueprintId());
                    }
                }
                for (PrefabJobRecord job : runtime.coordinator().all()) {
                    if (player.m_20148_().equals(job.actorId())
                            && job.phase() == JobPhase.COMPLETED) {
                        rememberLegacy(player, registry, legacy, job.blueprintId());
                    }
                }
                for (DeploymentOperationRecord operation : runtime.operations().all()) {
                    if (player.m_20148_().equals(operation.actorId())
                            && (operation.phase() == DeploymentOperationPhase.COMPLETED
                            || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)) {
                        rememberLegacy(player, registry, legacy, operation.blueprintId());
                    }
                }
                for (ManifestRetractionRecord retraction : runtime.manifestRetractions()) {
                    if (player.m_20148_().equals(retraction.actorId())
                            && retraction.phase() == ManifestRetractionPhase.COMPLETED) {
                        rememberLegacy(player, registry, legacy, retraction.blueprintId());
                    }
                }
                BlueprintHistory.importLegacy(player, legacy);
            }
        } catch (IOException | RuntimeException unavailable) {
            LOGGER.warn("[PrefabArchive] Could not initialize personal history for {}", player.m_20148_(), unavailable);
        }
        try {
            return BlueprintHistory.entries(player);
        } catch (RuntimeException invalid) {
            return List.of();
        }
    }

    /**
     * Skips unknown and SYSTEM-origin records. The owner inherits the registry's stored archive
     * state; blueprints the player only used but does not own start ACTIVE.
     */
    private static void rememberLegacy(ServerPlayer player, BlueprintRegistrySavedData registry, Map<UUID, ConstructionDesignState> legacy, UUID id) {
        BlueprintRecord record = registry.get(id);
        if (record != null && record.traits().origin() != BlueprintOrigin.SYSTEM) {
            legacy.put(id, player.m_20148_().equals(record.ownerId())
                    ? registry.blueprintArchiveState(id)
                    : ConstructionDesignState.ACTIVE);
        }
    }

    /**
     * Checks run in order and the first failure wins. A SYSTEM record without a key reports
     * system_managed, not missing_key. An empty string means the record is exportable.
     */
    private static String reason(BlueprintRecord record, boolean key) {
        if (record == null) {
            return "echo_missing";
        }
        if (record.traits().origin() == BlueprintOrigin.SYSTEM) {
            return "system_managed";
        }
        if (!key) {
            return "missing_key";
        }
        if (record.lifecycle() != BlueprintLifecycle.READY) {
            return "not_ready";
        }
        if (record.structure() instanceof StructureRef.Missing) {
            return "structure_missing";
        }
        return "";
    }

    /**
     * Catalog references are exported only if the current template descriptor still carries the
     * recorded content hash. A changed or removed template throws instead of exporting different
     * content. Other references go straight to the bundle exporter.
     */
    private static CompoundTag exportStructure(PrefabJobRuntime runtime, StructureRef ref) throws IOException {
        if (ref instanceof StructureRef.Catalog catalog) {
            TemplateDescriptor descriptor = PrefabTemplateManager.getInstance().snapshot().get(catalog.templateId());
            if (descriptor == null || !descriptor.contentHash().equals(catalog.contentHash())) {
                throw new IOException("Original template version is unavailable");
            }
            ref = TemplateContentFreezer.freeze(descriptor, runtime.blobs());
        }
        return new StructureBundleExporter(runtime.blobs()).export(ref);
    }

    /**
     * id may be a design record UUID or a content id. When it parses as a UUID with an existing
     * record, ownership is decided by that record's owner alone. Otherwise it falls back to owned
     * content ids, then design items in the player's slots, then the looked-at staff block.
     */
    public static boolean ownsDesign(ServerPlayer player, String id) {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        try {
            ConstructionDesignRecord record = registry.design(UUID.fromString(id));
            if (record != null) {
                return player.m_20148_().equals(record.ownerId());
            }
        } catch (IllegalArgumentException ignored) {
            // Not a record id; fall back to content id checks.
        }
        if (registry.ownedDesigns(player.m_20148_()).contains(id)) {
            return true;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof ConstructionBlueprintItem && stack.m_41782_()
                    && id.equals(stack.m_41783_().m_128461_("ConstructionDesignId"))) {
                return true;
            }
        }
        ItemStack contextual = lookedAtDesign(player);
        return contextual.m_41782_() && id.equals(contextual.m_41783_().m_128461_("ConstructionDesignId"));
    }

    /**
     * Takes the hit result with reach 8.0 and returns the design stack only from a
     * PlacedShapingStaffBlockEntity owned by this player, and only when the further level check
     * for the player at that position passes. Otherwise it returns the shared empty stack.
     */
    private static ItemStack lookedAtDesign(ServerPlayer player) {
        HitResult hit = player.m_19907_(8.0, 0.0f, false);
        if (hit instanceof BlockHitResult blockHit
                && player.m_9236_().m_7702_(blockHit.m_82425_()) instanceof PlacedShapingStaffBlockEntity be
                && player.m_20148_().equals(be.owner)
                && player.m_9236_().m_7966_(player, blockHit.m_82425_())) {
            return be.design;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Rewrites matching design stacks in every slot and on the looked-at staff block the player
     * owns. changed is called only when that block's stack was actually rewritten.
     */
    private static void updateVisibleDesignNames(ServerPlayer player, ConstructionDesignRecord record) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            updateDesignName(player.m_150109_().m_8020_(slot), record);
        }
        HitResult hit = player.m_19907_(8.0, 0.0f, false);
        if (hit instanceof BlockHitResult blockHit
                && player.m_9236_().m_7702_(blockHit.m_82425_()) instanceof PlacedShapingStaffBlockEntity be
                && player.m_20148_().equals(be.owner)
                && updateDesignName(be.design, record)) {
            be.changed();
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * A stack matches by its content id tag or by its stored design record id, so copies made
     * before or after a rename are both found. It returns true only when the tags were rewritten.
     */
    private static boolean updateDesignName(ItemStack stack, ConstructionDesignRecord record) {
        if (!(stack.m_41720_() instanceof ConstructionBlueprintItem) || !stack.m_41782_()) {
            return false;
        }
        boolean matches = record.contentId().equals(stack.m_41783_().m_128461_("ConstructionDesignId"))
                || record.designId().equals(ConstructionBlueprintItem.getDesignRecordId(stack));
        if (!matches) {
            return false;
        }
        // Writes the new name, record id and revision together so the stack reflects the record as
        // it is after this update.
        stack.m_41784_().m_128359_("DesignName", record.displayName());
        stack.m_41784_().m_128362_("ConstructionDesignRecordId", record.designId());
        stack.m_41784_().m_128356_("ConstructionDesignRevision", record.revision());
        return true;
    }

    private static String name(BlueprintRecord record) {
        // Null records and blank names both show as Missing Echo.
        return record == null || record.displayName().isBlank() ? "Missing Echo" : record.displayName();
    }

    /**
     * Rows beyond MAX_ENTRIES are dropped without any signal to the caller.
     */
    private static void add(List<BlueprintArchiveEntry> entries, BlueprintArchiveEntry entry) {
        if (entries.size() < MAX_ENTRIES) {
            entries.add(entry);
        }
    }

    /**
     * Converts the parse failure into an IOException so callers handle a single error type.
     */
    private static UUID parseUuid(String value) throws IOException {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid archive record id", invalid);
        }
    }

    /**
     * Every content access goes through the active runtime's blob store, so a missing runtime is
     * reported as an IOException.
     */
    private static PrefabJobRuntime requireRuntime() throws IOException {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            throw new IOException("Prefab runtime unavailable");
        }
        return runtime;
    }

    /**
     * Keeps letters, digits, '-' and '_', turns whitespace into '_' except before the first kept
     * character, drops everything else, and stops once 64 characters are kept. Example: "  My
     * Tower!" gives blueprint-My_Tower.nbt. A trailing space still leaves a trailing underscore.
     */
    private static String safeFilename(String name, BlueprintArchiveCategory category, String recordId) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length() && result.length() < 64; i++) {
            char value = name.charAt(i);
            if (Character.isLetterOrDigit(value) || value == '-' || value == '_') {
                result.append(value);
            } else if (Character.isWhitespace(value) && !result.isEmpty()) {
                result.append('_');
            }
        }
        // Names with no usable characters fall back to the lowercase category plus up to the first
        // 8 characters of the record id. For example, "!!!" in DESIGN with id 12345678-aaaa… gives
        // blueprint-design-12345678.nbt.
        if (result.isEmpty()) {
            result.append(category.name().toLowerCase(Locale.ROOT)).append('-')
                    .append(recordId, 0, Math.min(8, recordId.length()));
        }
        return "blueprint-" + result + ".nbt";
    }
}
