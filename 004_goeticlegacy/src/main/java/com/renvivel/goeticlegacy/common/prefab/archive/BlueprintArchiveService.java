/*
 * Builds a player's archive view of blueprint records and construction designs, changes their
 * archive state, and exports single entries as portable blueprint files. Blueprint records, their
 * separate archive states and per-player design records all live in the level's
 * BlueprintRegistrySavedData; design content and structure blobs are read through the active
 * PrefabJobRuntime. Ownership and "echo" lookups scan the player's inventory and the placed
 * shaping staff block entity found by the player's HitResult. Mutations are optimistic: a caller
 * passes back the revision it last saw in a listed entry, and the change is rejected if the record
 * has moved on since.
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
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.DeployJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.JobType;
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
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; the private constructor keeps the class from being instantiated.
 */
public final class BlueprintArchiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintArchiveService.class);
    /**
     * Cap on listed entries, enforced by add(); blueprint records are added before designs, so
     * once 1024 blueprint entries exist no design entries appear.
     */
    public static final int MAX_ENTRIES = 1024;

    private BlueprintArchiveService() {
    }

    /**
     * Result of export(): the name comes from safeFilename and the bytes from
     * PortableBlueprintFiles.encode.
     */
    public record Export(String filename, byte[] bytes) {
    }

    /**
     * Per-record permissions computed by mutationAccess; reason is a short code that list()
     * carries to the client, empty when both flags allow the change.
     */
    record MutationAccess(boolean renamable, boolean archiveMutable, String reason) {
    }

    /**
     * When design is true, id names a construction design record, otherwise a blueprint record. A
     * record owned by someone else gives the same "unknown" error as an absent one. The revision
     * is checked both on read and again by the registry's compare-and-set write, so a change
     * landing between the two still fails.
     */
    public static void mutate(
            ServerPlayer player,
            BlueprintArchiveAction action,
            boolean design,
            UUID id,
            long expectedRevision,
            String requestedName) throws IOException {
        var registry = BlueprintRegistrySavedData.get(player.m_284548_());
        // This long is stamped onto the design record by rename and withState; blueprint renames
        // do not take it.
        var now = player.m_9236_().m_46467_();
        if (design) {
            var current = registry.design(id);
            if (current == null || !player.m_20148_().equals(current.ownerId())) {
                throw new IOException("Unknown construction design");
            }
            if (current.revision() != expectedRevision) {
                throw new IOException("Construction design changed; refresh the archive");
            }
            // Design transitions are ACTIVE to TRASHED, TRASHED to ACTIVE and TRASHED to PURGED;
            // RENAME checks no state, so a trashed design can still be renamed. With no default,
            // this switch expression must cover every action constant.
            var updated = switch (action) {
                case RENAME -> current.rename(requestedName, now);
                case TRASH -> {
                    if (current.state() != ConstructionDesignState.ACTIVE) {
                        throw new IOException("Design is not active");
                    }
                    yield current.withState(ConstructionDesignState.TRASHED, now);
                }
                case RESTORE -> {
                    if (current.state() != ConstructionDesignState.TRASHED) {
                        throw new IOException("Design is not in the recycle bin");
                    }
                    yield current.withState(ConstructionDesignState.ACTIVE, now);
                }
                case PURGE -> {
                    if (current.state() != ConstructionDesignState.TRASHED) {
                        throw new IOException("Restore or trash the design first");
                    }
                    yield current.withState(ConstructionDesignState.PURGED, now);
                }
            };
            // Returns false when the stored revision no longer equals expectedRevision, e.g.
            // another request already bumped it.
            if (!registry.updateDesign(expectedRevision, updated)) {
                throw new IOException("Construction design changed concurrently");
            }
            // Item stacks keep their own copy of the design name, so only a rename needs them
            // rewritten.
            if (action == BlueprintArchiveAction.RENAME) {
                updateVisibleDesignNames(player, updated);
            }
            return;
        }

        var current = registry.get(id);
        if (current == null || !player.m_20148_().equals(current.ownerId())) {
            throw new IOException("Unknown blueprint archive record");
        }
        if (current.revision() != expectedRevision) {
            throw new IOException("Blueprint changed; refresh the archive");
        }
        // Renaming needs renamable; trash and purge need archiveMutable. RESTORE is let through
        // even when archiveMutable is false, so an owned record mid DEPLOYING or ROLLING_BACK can
        // still leave the recycle bin.
        var access = mutationAccess(current, player.m_20148_());
        if (action == BlueprintArchiveAction.RENAME) {
            if (!access.renamable()) {
                throw new IOException("This blueprint name is managed by the game");
            }
            if (!registry.compareAndSet(expectedRevision, current.withDisplayName(requestedName))) {
                throw new IOException("Blueprint changed concurrently");
            }
            return;
        }
        if (!access.archiveMutable() && action != BlueprintArchiveAction.RESTORE) {
            throw new IOException("This blueprint cannot be removed from the archive");
        }
        // Blueprint archive state is held apart from the record and is not part of its revision,
        // so this write is guarded by the state check below rather than by expectedRevision.
        var state = registry.blueprintArchiveState(id);
        var next = switch (action) {
            case TRASH -> {
                if (state != ConstructionDesignState.ACTIVE) {
                    throw new IOException("Blueprint is not active");
                }
                yield ConstructionDesignState.TRASHED;
            }
            case RESTORE -> {
                if (state != ConstructionDesignState.TRASHED) {
                    throw new IOException("Blueprint is not in the recycle bin");
                }
                yield ConstructionDesignState.ACTIVE;
            }
            case PURGE -> {
                if (state != ConstructionDesignState.TRASHED) {
                    throw new IOException("Restore or trash the blueprint first");
                }
                yield ConstructionDesignState.PURGED;
            }
            // Reached only for RENAME, which already returned above.
            default -> throw new IOException("Unsupported archive action");
        };
        // Fails if the stored state changed after it was read above.
        if (!registry.setBlueprintArchiveState(id, player.m_20148_(), next)) {
            throw new IOException("Blueprint archive state changed");
        }
    }

    /**
     * Builds the listing in passes: blueprint records, then discovery of design content ids, then
     * design records, then a pass that fills in sizes, then sorting. It fails with IOException
     * when no runtime is active, even though the blueprint pass uses only the registry. The
     * discovery step writes to the registry, so listing has side effects.
     */
    public static List<BlueprintArchiveEntry> list(ServerPlayer player) throws IOException {
        var runtime = requireRuntime();
        var registry = BlueprintRegistrySavedData.get(player.m_284548_());
        List<BlueprintArchiveEntry> result = new ArrayList<>();
        for (var record : registry.all()) {
            // SYSTEM records never appear in anyone's archive.
            if (record.traits().origin() == BlueprintOrigin.SYSTEM) {
                continue;
            }
            var owned = player.m_20148_().equals(record.ownerId());
            // A record owned by someone else, or by no one, is listed only while the player
            // carries or targets an echo stack bearing its blueprint id.
            if (!owned && findEcho(player, record.blueprintId()).m_41619_()) {
                continue;
            }
            var state = registry.blueprintArchiveState(record.blueprintId());
            if (state == ConstructionDesignState.PURGED) {
                continue;
            }
            // With completed set to true, reason() starts at the owner check. An entry is
            // exportable only when active and reason is empty; trashed entries report
            // "in_recycle_bin" instead of that reason.
            var reason = reason(true, record, player);
            var access = mutationAccess(record, player.m_20148_());
            // The size slot starts blank and is filled in by the later pass; blueprint entries are
            // flagged non-design and carry the record's revision for later mutate calls.
            add(result, new BlueprintArchiveEntry(
                state == ConstructionDesignState.ACTIVE
                    ? BlueprintArchiveCategory.CREATE : BlueprintArchiveCategory.TRASH,
                record.blueprintId().toString(),
                record.blueprintId().toString(), name(record), record.lifecycle().name(), "",
                state == ConstructionDesignState.ACTIVE && reason.isEmpty(),
                state == ConstructionDesignState.ACTIVE ? reason : "in_recycle_bin", "", "on_demand",
                "", false, record.revision(), access.renamable(),
                access.archiveMutable(), access.reason()));
        }
        var designs = new ConstructionDesignStore(runtime.blobs());
        Set<String> availableDesigns = new HashSet<>();
        // Design content ids are gathered from every ConstructionBlueprintItem stack with a tag,
        // so designs the player merely holds also get remembered.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            var stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof ConstructionBlueprintItem && stack.m_41782_()) {
                var id = stack.m_41783_().m_128461_("ConstructionDesignId");
                if (!id.isBlank()) {
                    availableDesigns.add(id);
                }
            }
        }
        var lookedAtDesign = lookedAtDesign(player);
        if (!lookedAtDesign.m_41619_() && lookedAtDesign.m_41782_()) {
            var id = lookedAtDesign.m_41783_().m_128461_("ConstructionDesignId");
            if (!id.isBlank()) {
                availableDesigns.add(id);
            }
        }
        // A set keeps each id once, however many stacks or sources carry it.
        availableDesigns.addAll(registry.ownedDesigns(player.m_20148_()));
        for (String id : availableDesigns) {
            // Only ids made of exactly 64 lowercase hex characters are treated as content ids; one
            // with an uppercase "A" or 63 characters is skipped.
            if (!id.matches("[a-f0-9]{64}")) {
                continue;
            }
            try {
                // Reading the content first means only ids with stored content get a design
                // record, named from that content.
                var design = designs.get(id);
                registry.rememberDesign(player.m_20148_(), id, design.name(), player.m_9236_().m_46467_());
            } catch (IOException ignored) {
                // Designs that cannot be read are not remembered.
            }
        }
        for (var design : registry.designs(player.m_20148_(), true)) {
            if (design.state() == ConstructionDesignState.PURGED) {
                continue;
            }
            boolean available = true;
            String reason = "";
            String rarity = "on_demand";
            // A design whose content cannot be read is still listed, but as BROKEN, not
            // exportable, with rarity "missing".
            try {
                designs.get(design.contentId());
            } catch (IOException missing) {
                available = false;
                reason = "design_missing";
                rarity = "missing";
            }
            // Design entries use the design record id as recordId, leave blueprintId blank, and
            // are always renamable and mutable.
            add(result, new BlueprintArchiveEntry(
                design.state() == ConstructionDesignState.ACTIVE
                    ? BlueprintArchiveCategory.DESIGN : BlueprintArchiveCategory.TRASH,
                design.designId().toString(), "",
                design.displayName(), available ? "READY" : "BROKEN", "",
                design.state() == ConstructionDesignState.ACTIVE && available,
                design.state() == ConstructionDesignState.ACTIVE ? reason : "in_recycle_bin",
                "", rarity,
                design.contentId(), true, design.revision(), true, true, ""));
        }
        // Runs after the cap, so at most 1024 sizes are resolved. Designs resolve from their
        // content manifest, blueprints from their record's structure. A 5 by 3 by 7 result becomes
        // "5 × 3 × 7"; blueprint entries also get NamedBlueprintExports.status in place of
        // "on_demand". Any failure leaves that entry exactly as built above.
        for (int i = 0; i < result.size(); i++) {
            var entry = result.get(i);
            try {
                var structure = entry.design()
                    ? designs.get(entry.contentId()).manifest()
                    : registry.get(UUID.fromString(entry.blueprintId())).structure();
                Vec3i size = DeployJobPreparer.resolveSize(
                    structure, PrefabTemplateManager.getInstance(), runtime.blobs());
                result.set(i, new BlueprintArchiveEntry(entry.category(), entry.recordId(),
                    entry.blueprintId(), entry.displayName(), entry.status(), entry.dimension(),
                    entry.exportable(), entry.unavailableReason(),
                    size.m_123341_() + " × " + size.m_123342_() + " × " + size.m_123343_(), entry.design()
                        ? "on_demand" : NamedBlueprintExports.status(runtime.worldRoot(),
                        registry.get(UUID.fromString(entry.blueprintId()))), entry.contentId(),
                    entry.design(), entry.revision(), entry.renamable(), entry.archiveMutable(),
                    entry.mutationUnavailableReason()));
            } catch (IOException | RuntimeException ignored) {
                // Entries whose size cannot be resolved keep their original values.
            }
        }
        // Sorted by category constant order, then name ignoring case, with recordId breaking ties
        // so equal names keep a stable order.
        result.sort(Comparator.comparing(BlueprintArchiveEntry::category)
            .thenComparing(BlueprintArchiveEntry::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(BlueprintArchiveEntry::recordId));
        if (LOGGER.isDebugEnabled()) {
            var creates = result.stream()
                .filter(entry -> entry.category() == BlueprintArchiveCategory.CREATE).count();
            var retracts = result.stream()
                .filter(entry -> entry.category() == BlueprintArchiveCategory.RETRACT).count();
            var designCount = result.stream()
                .filter(entry -> entry.category() == BlueprintArchiveCategory.DESIGN).count();
            LOGGER.debug("[PrefabArchive] Projected archive: player={} create={} retract={} design={}",
                player.m_36316_().getName(), creates, retracts, designCount);
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }

    /**
     * Checks run in order and the first match decides. An ownerless STARTER record seen by any
     * player gives (false, false, "canonical_name"); an owned record in DEPLOYING gives (true,
     * false, "active_operation"); an owned READY record gives (true, true, "").
     */
    static MutationAccess mutationAccess(BlueprintRecord record, UUID playerId) {
        if (record.traits().origin() == BlueprintOrigin.SYSTEM) {
            return new MutationAccess(false, false, "system_managed");
        }
        var owned = playerId.equals(record.ownerId());
        if (!owned) {
            var canonical = record.ownerId() == null
                && (record.traits().origin() == BlueprintOrigin.STARTER
                || record.traits().origin() == BlueprintOrigin.PREFAB);
            return new MutationAccess(false, false,
                canonical ? "canonical_name" : "not_record_owner");
        }
        var active = record.lifecycle() == BlueprintLifecycle.DEPLOYING
            || record.lifecycle() == BlueprintLifecycle.ROLLING_BACK;
        return new MutationAccess(true, !active, active ? "active_operation" : "");
    }

    /**
     * recordId is first looked up as a design record id and only otherwise as a blueprint id;
     * category is used only for the fallback filename. The rarity starts at "common" and is
     * replaced from the design or the echo stack.
     */
    public static Export export(ServerPlayer player, BlueprintArchiveCategory category, String recordId) throws IOException {
        var runtime = requireRuntime();
        var metadata = new JsonObject();
        CompoundTag structure;
        String displayName;
        String rarity = "common";
        var designId = parseUuid(recordId);
        var designRecord = BlueprintRegistrySavedData.get(player.m_284548_()).design(designId);
        // Only the owner may export a design, and only while it is ACTIVE.
        if (designRecord != null) {
            if (!player.m_20148_().equals(designRecord.ownerId())
                    || designRecord.state() != ConstructionDesignState.ACTIVE) {
                throw new IOException("Construction design is not active in your archive");
            }
            var design = new ConstructionDesignStore(runtime.blobs()).get(designRecord.contentId());
            structure = new StructureBundleExporter(runtime.blobs()).export(design.manifest());
            displayName = designRecord.displayName();
            rarity = design.rarity();
            // A deep copy of the design's rules goes into the metadata under "materials".
            metadata.add("materials", design.rules().deepCopy());
        } else {
            var blueprintId = parseUuid(recordId);
            var registry = BlueprintRegistrySavedData.get(player.m_284548_());
            var current = registry.get(blueprintId);
            // && binds tighter than ||, so this rejects a missing record, or one the player
            // neither owns nor holds an echo of. An echo holder of another player's record passes
            // here but is then stopped by requireExportableRecord, which yields "other_owner"
            // whenever ownerId is set and differs.
            if (current == null || !player.m_20148_().equals(current.ownerId())
                    && findEcho(player, blueprintId).m_41619_()) {
                throw new IOException("This building is not in your archive");
            }
            // Trashed blueprints cannot be exported until restored.
            if (registry.blueprintArchiveState(blueprintId) != ConstructionDesignState.ACTIVE) {
                throw new IOException("This building is not active in your archive");
            }
            requireExportableRecord(player, current);
            structure = exportStructure(runtime, current.structure());
            displayName = current.displayName();
            // Blueprint rarity comes from the echo stack when one is found; otherwise "common"
            // stays.
            var stack = findEcho(player, blueprintId);
            if (!stack.m_41619_()) {
                rarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack).getSerializedName();
            }
            // Blueprint exports carry an empty materials object, keeping the metadata shape the
            // same as for designs.
            metadata.add("materials", new JsonObject());
        }
        metadata.addProperty("displayName", displayName);
        metadata.addProperty("rarity", rarity);
        var encoded = PortableBlueprintFiles.encode(structure, metadata);
        return new Export(safeFilename(displayName, category, recordId), encoded);
    }

    /**
     * Applies the same owner and ACTIVE checks as export's design branch but hands back the design
     * content; recordId must be a design record UUID, not a content id.
     */
    public static ConstructionDesignStore.Design designForWriting(
            ServerPlayer player,
            String recordId) throws IOException {
        var id = parseUuid(recordId);
        var record = BlueprintRegistrySavedData.get(player.m_284548_()).design(id);
        if (record == null || !player.m_20148_().equals(record.ownerId())
                || record.state() != ConstructionDesignState.ACTIVE) {
            throw new IOException("Construction design is not active in your archive");
        }
        return new ConstructionDesignStore(requireRuntime().blobs()).get(record.contentId());
    }

    /**
     * Builds a short entry for a job; only a COMPLETED phase lets reason() go past
     * "operation_incomplete".
     */
    private static BlueprintArchiveEntry jobEntry(
            BlueprintArchiveCategory category,
            PrefabJobRecord job,
            BlueprintRecord record,
            ServerPlayer player) {
        var reason = reason(job.phase() == JobPhase.COMPLETED, record, player);
        return new BlueprintArchiveEntry(category, job.jobId().toString(),
            job.blueprintId().toString(), name(record), job.phase().name(),
            job.dimension().toString(), reason.isEmpty(), reason);
    }

    /**
     * Same as jobEntry but for a manifest retraction, always in the RETRACT category.
     */
    private static BlueprintArchiveEntry retractionEntry(
            ManifestRetractionRecord retraction,
            BlueprintRecord record,
            ServerPlayer player) {
        var reason = reason(retraction.phase() == ManifestRetractionPhase.COMPLETED, record, player);
        return new BlueprintArchiveEntry(BlueprintArchiveCategory.RETRACT,
            retraction.retractionId().toString(), retraction.blueprintId().toString(),
            name(record), retraction.phase().name(), retraction.dimension().toString(),
            reason.isEmpty(), reason);
    }

    /**
     * Checks run in order and the first failure is returned, so an incomplete operation reports
     * "operation_incomplete" even when the record is also missing. An ownerless record passes the
     * owner check. An empty string means the record is usable.
     */
    private static String reason(boolean completed, BlueprintRecord record, ServerPlayer player) {
        if (!completed) {
            return "operation_incomplete";
        }
        if (record == null) {
            return "echo_missing";
        }
        if (record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) {
            return "other_owner";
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
     * For CREATE, the job must belong to the player, be a COMPLETED CAPTURE_REMOVE or COPY job,
     * and yields its blueprint id. Every other category is treated as a retraction, looked up
     * first among coordinator jobs and then among manifest retractions.
     */
    private static UUID authorizeJob(
            ServerPlayer player,
            PrefabJobRuntime runtime,
            BlueprintArchiveCategory category,
            UUID id) throws IOException {
        if (category == BlueprintArchiveCategory.CREATE) {
            var job = runtime.coordinator().get(id);
            if (job == null || !job.actorId().equals(player.m_20148_())
                    || (job.type() != JobType.CAPTURE_REMOVE && job.type() != JobType.COPY)
                    || job.phase() != JobPhase.COMPLETED) {
                throw new IOException("Create record is not exportable");
            }
            return job.blueprintId();
        }
        var job = runtime.coordinator().get(id);
        if (job != null) {
            if (!job.actorId().equals(player.m_20148_())
                    || job.type() != JobType.RETRACT
                    || job.phase() != JobPhase.COMPLETED) {
                throw new IOException("Retraction record is not exportable");
            }
            return job.blueprintId();
        }
        // Linear search by retraction id; the first match decides.
        for (var retraction : runtime.manifestRetractions()) {
            if (retraction.retractionId().equals(id)) {
                if (!retraction.actorId().equals(player.m_20148_())
                        || retraction.phase() != ManifestRetractionPhase.COMPLETED) {
                    throw new IOException("Retraction record is not exportable");
                }
                return retraction.blueprintId();
            }
        }
        throw new IOException("Unknown retraction record");
    }

    /**
     * Turns a non-empty reason() into an IOException that names it, e.g. "Record is unavailable
     * (not_ready)".
     */
    private static void requireExportableRecord(ServerPlayer player, BlueprintRecord record) throws IOException {
        var reason = reason(true, record, player);
        if (!reason.isEmpty()) {
            throw new IOException("Record is unavailable (" + reason + ")");
        }
    }

    /**
     * A catalog reference is exported only if the template currently loaded has the same content
     * hash, then frozen into blob storage so the bundle holds content rather than a template name;
     * any other reference is exported as is.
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
     * Accepts either a design record UUID or a content id. If the UUID parses and a record exists,
     * ownership of that record alone decides. Otherwise the id counts as owned when the registry
     * lists it for the player, any tagged ConstructionBlueprintItem in the inventory carries it,
     * or the targeted staff's design does.
     */
    public static boolean ownsDesign(ServerPlayer player, String id) {
        var registry = BlueprintRegistrySavedData.get(player.m_284548_());
        try {
            var current = registry.design(UUID.fromString(id));
            if (current != null) {
                return player.m_20148_().equals(current.ownerId());
            }
        } catch (IllegalArgumentException ignoredLegacyId) {
            // Not a record id; fall back to the content id checks below.
        }
        if (registry.ownedDesigns(player.m_20148_()).contains(id)) {
            return true;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            var stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof ConstructionBlueprintItem && stack.m_41782_()
                    && id.equals(stack.m_41783_().m_128461_("ConstructionDesignId"))) {
                return true;
            }
        }
        var stack = lookedAtDesign(player);
        return stack.m_41782_() && id.equals(stack.m_41783_().m_128461_("ConstructionDesignId"));
    }

    /**
     * Returns the design stack of a placed shaping staff only when the HitResult at distance 8.0
     * is a block whose entity is a PlacedShapingStaffBlockEntity owned by the player and m_7966_
     * passes; otherwise the fallback stack ItemStack.f_41583_.
     */
    private static ItemStack lookedAtDesign(ServerPlayer player) {
        HitResult result = player.m_19907_(8.0D, 0.0F, false);
        if (result instanceof BlockHitResult block
                && player.m_9236_().m_7702_(block.m_82425_()) instanceof PlacedShapingStaffBlockEntity staff
                && player.m_20148_().equals(staff.owner)
                && player.m_9236_().m_7966_(player, block.m_82425_())) {
            return staff.design;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Rewrites the name on every matching inventory stack and on the targeted staff's design,
     * marking the staff changed only when its stack was rewritten. The inventory and container
     * calls at the end run even when nothing matched.
     */
    private static void updateVisibleDesignNames(
            ServerPlayer player,
            ConstructionDesignRecord design) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            updateDesignName(player.m_150109_().m_8020_(slot), design);
        }
        HitResult result = player.m_19907_(8.0D, 0.0F, false);
        if (result instanceof BlockHitResult block
                && player.m_9236_().m_7702_(block.m_82425_()) instanceof PlacedShapingStaffBlockEntity staff
                && player.m_20148_().equals(staff.owner)
                && updateDesignName(staff.design, design)) {
            staff.changed();
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * A stack matches by content id or by design record id, so stacks made before the record
     * existed are updated too. Writing the record id and revision ties the stack to the record's
     * current revision.
     */
    private static boolean updateDesignName(ItemStack stack, ConstructionDesignRecord design) {
        if (!(stack.m_41720_() instanceof ConstructionBlueprintItem) || !stack.m_41782_()) {
            return false;
        }
        var matches = design.contentId().equals(stack.m_41783_().m_128461_("ConstructionDesignId"))
            || design.designId().equals(ConstructionBlueprintItem.getDesignRecordId(stack));
        if (!matches) {
            return false;
        }
        stack.m_41784_().m_128359_("DesignName", design.displayName());
        stack.m_41784_().m_128362_("ConstructionDesignRecordId", design.designId());
        stack.m_41784_().m_128356_("ConstructionDesignRevision", design.revision());
        return true;
    }

    /**
     * Returns the first stack whose stable blueprint id matches, checking each inventory slot (a
     * blueprint item directly, or the blueprint held inside a VoidShapingStaff) and then the
     * blueprint in a targeted placed staff the player owns. Without a match it returns
     * ItemStack.f_41583_, which callers test with m_41619_().
     */
    private static ItemStack findEcho(ServerPlayer player, UUID blueprintId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            var stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof PrefabBlueprintItem
                    && blueprintId.equals(PrefabBlueprintItem.getStableBlueprintId(stack))) {
                return stack;
            }
            if (stack.m_41720_() instanceof VoidShapingStaff) {
                var nested = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(stack);
                if (blueprintId.equals(PrefabBlueprintItem.getStableBlueprintId(nested))) {
                    return nested;
                }
            }
        }
        HitResult result = player.m_19907_(8.0D, 0.0F, false);
        if (result instanceof BlockHitResult block
                && player.m_9236_().m_7702_(block.m_82425_()) instanceof PlacedShapingStaffBlockEntity staff
                && player.m_20148_().equals(staff.owner)) {
            var nested = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff.staff);
            if (blueprintId.equals(PrefabBlueprintItem.getStableBlueprintId(nested))) {
                return nested;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * A missing record or a blank name both show as "Missing Echo".
     */
    private static String name(BlueprintRecord record) {
        return record == null || record.displayName().isBlank()
            ? "Missing Echo" : record.displayName();
    }

    /**
     * Entries past MAX_ENTRIES are dropped without error.
     */
    private static void add(List<BlueprintArchiveEntry> entries, BlueprintArchiveEntry entry) {
        if (entries.size() < MAX_ENTRIES) {
            entries.add(entry);
        }
    }

    /**
     * Wraps a malformed id as IOException so callers deal with a single failure type.
     */
    private static UUID parseUuid(String value) throws IOException {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid archive record id", invalid);
        }
    }

    /**
     * Callers that need blob storage fail here with an IOException when no runtime is active.
     */
    private static PrefabJobRuntime requireRuntime() throws IOException {
        var runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            throw new IOException("Prefab runtime unavailable");
        }
        return runtime;
    }

    /**
     * Keeps letters, digits, '-' and '_'; each whitespace becomes '_' once something has been
     * kept, and other characters are dropped, up to 64 characters. "My House #2" gives
     * "blueprint-My_House_2.nbt". If nothing survives, e.g. "###" with DESIGN and id "1234abcd-…",
     * the name is "blueprint-design-1234abcd.nbt".
     */
    private static String safeFilename(String displayName, BlueprintArchiveCategory category, String recordId) {
        var builder = new StringBuilder();
        for (int i = 0; i < displayName.length() && builder.length() < 64; i++) {
            char value = displayName.charAt(i);
            if (Character.isLetterOrDigit(value) || value == '-' || value == '_') {
                builder.append(value);
            } else if (Character.isWhitespace(value) && !builder.isEmpty()) {
                builder.append('_');
            }
        }
        if (builder.isEmpty()) {
            builder.append(category.name().toLowerCase(Locale.ROOT)).append('-').append(recordId, 0, Math.min(8, recordId.length()));
        }
        return "blueprint-" + builder + ".nbt";
    }
}
