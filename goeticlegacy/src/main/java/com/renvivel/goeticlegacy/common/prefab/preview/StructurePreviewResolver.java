/*
 * Turns a player's structure preview request into a cache identity plus a deferred generator, and
 * builds the preview data or the raw structure NBT behind it. `prepare` checks access and pending
 * acquisition or import states. It then derives the identity from the blueprint record's structure
 * reference (manifest, blob or catalog) or from the template catalog, and wraps `generatePreview`
 * as the generator. `generatePreview` reads designs or manifest pieces from the blob store, or
 * falls back to `resolveNbt`, and then applies the initial-loot policy. `projectForViewer` trims
 * statistics per viewer, and `canAccessRecord` is the access rule every path shares.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintHistory;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabKeyAccess;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabContainerLootPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleExporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportService;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class StructurePreviewResolver {
    /**
     * Deferred generation lets the cache compare identities before paying for a build; a null
     * result means nothing can be shown.
     */
    @FunctionalInterface interface Generator {
        @Nullable GeneratedPreview generate() throws IOException;
    }

    /**
     * `identity` is the cache key and `generator` rebuilds the preview from storage when that key
     * misses.
     */
    record PreparedPreview(StructurePreviewService.Identity identity, Generator generator) {}
    /**
     * `cacheable` is false when the data came from a template substitute for an existing record,
     * so such a result is returned but never stored.
     */
    record GeneratedPreview(StructurePreviewData data, boolean cacheable) {}

    /**
     * Returns null whenever no preview should be produced: no access, a missing job runtime, a
     * pending acquisition, an unavailable template, or a template still importing.
     */
    @Nullable
    static PreparedPreview prepare(ServerPlayer player, StructurePreviewKey key,
            StructurePreviewQuality quality) {
        PrefabTemplateManager templates = PrefabTemplateManager.getInstance();
        // The catalog revision goes into every identity, so any catalog change makes earlier
        // cached results unreachable.
        long catalogRevision = templates.revision();
        StructurePreviewService.Identity identity;
        // Design sources are keyed by the design's blob id, with revision 0 and loot never
        // disabled. The source string is the representation, so `construction` and `design_full`
        // of one design cache separately.
        if ((key.source().equals("construction") || key.source().equals("design_full"))) {
            if (!BlueprintArchiveService.ownsDesign(player, key.templateName())) return null;
            // Generation reads the runtime's blob store, so without a runtime there is nothing to
            // build.
            if (PrefabJobRuntime.active() == null) return null;
            String blobId = new StructureRef.Blob(key.templateName()).blobId();
            identity = new StructurePreviewService.Identity("design", blobId, key.source(), 0L,
                    catalogRevision, false, quality);
            return new PreparedPreview(identity,
                    () -> generatePreview(player, key, quality));
        }

        // Only keys that carry a blueprint id consult the registry; a key without one goes to the
        // template branch with a null record.
        BlueprintRecord record = key.blueprintId() == null ? null
                : BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
        // An inaccessible record ends the request, while a missing record continues toward the pin
        // and template checks.
        if (record != null && !canAccessRecord(player, record)) return null;
        // A record-less ID with an acquisition pin waits for its registry record instead of
        // falling back to the source template.
        if (awaitsPinnedAcquisition(record, key, () -> {
                    var runtime = PrefabJobRuntime.active();
                    return runtime != null && TemplateImportService.hasAcquisitionPin(
                            runtime.blobs(), key.blueprintId());
                })) {
            return null;
        }
        // Records whose structure is `Missing` are handled like record-less keys and take the
        // template branch below.
        if (record != null && !(record.structure() instanceof StructureRef.Missing)) {
            if (PrefabJobRuntime.active() == null) return null;
            String storage;
            String content;
            String representation;
            StructureRef ref = record.structure();
            // The three reference kinds give distinct `storage` tags, so equal content hashes from
            // different kinds never collide in the cache.
            if (ref instanceof StructureRef.Manifest manifest) {
                storage = "manifest"; content = manifest.blobId();
                representation = "pieces";
            } else if (ref instanceof StructureRef.Blob blob) {
                storage = "blob"; content = blob.blobId();
                representation = "nbt";
            } else {
                StructureRef.Catalog catalog = (StructureRef.Catalog) ref;
                TemplateDescriptor described =
                        templates.snapshot().get(catalog.templateId());
                // A catalog reference is held back only when the live descriptor has the same
                // content hash and that content is mid-import.
                if (described != null && described.contentHash().equals(catalog.contentHash())
                        && importing(described)) return null;
                storage = "catalog"; content = catalog.contentHash();
                representation = catalog.templateId().toString();
            }
            // Including the record revision means an edited blueprint yields a new identity
            // instead of its stale cached preview.
            identity = new StructurePreviewService.Identity(storage, content, representation,
                    record.revision(), catalogRevision, initialLootDisabled(record, key), quality);
        } else {
            // A blueprint key without a usable record may only fall back to a template for
            // `prefab` or `starter` sources.
            if (key.blueprintId() != null && !"prefab".equals(key.source())
                    && !"starter".equals(key.source())) return null;
            // `hasPendingCarrier` is passed as a value, so the inventory scan runs on every
            // request that reaches this point, even when the other conditions already fail.
            if (awaitsInitialAcquisition(record, key, hasPendingCarrier(player, key))) return null;
            TemplateDescriptor descriptor = templateDescriptor(key);
            if (descriptor == null || !descriptor.isAvailable()) return null;
            if (importing(descriptor)) return null;
            // Representation combines source and template format, e.g. `prefab:nbt`. Revision is 0
            // when there is no record.
            identity = new StructurePreviewService.Identity("template", descriptor.contentHash(),
                    key.source() + ":" + descriptor.format(), record == null ? 0L : record.revision(),
                    catalogRevision, initialLootDisabled(record, key), quality);
        }
        // The generator re-reads storage from player, key and quality rather than from the
        // identity, which is why the cache calls `prepare` again after generating.
        return new PreparedPreview(identity, () -> generatePreview(player, key, quality));
    }

    /// A record-less blueprint ID with an acquisition pin is still being registered; hold the
    /// preview until its record exists rather than exposing a template substitute.
    static boolean awaitsPinnedAcquisition(@Nullable BlueprintRecord record,
            StructurePreviewKey key, BooleanSupplier pinExists) {
        // `&&` short-circuits, so the pin supplier, and its runtime lookup, runs only for a null
        // record with a non-null blueprint id.
        return record == null && key.blueprintId() != null && pinExists.getAsBoolean();
    }

    /// While the player carries a ready prefab or starter blueprint for this template that has
    /// no stable ID yet, its registry record is still pending, so the template fallback is held back.
    static boolean awaitsInitialAcquisition(@Nullable BlueprintRecord record,
            StructurePreviewKey key, boolean carrierPresent) {
        // Example: source `prefab`, no blueprint id, no record, and a matching carrier in the
        // inventory gives true. The same key with a blueprint id gives false.
        return carrierPresent && record == null && key.blueprintId() == null
                && ("prefab".equals(key.source()) || "starter".equals(key.source()));
    }

    /**
     * Scans every inventory slot. A void shaping staff is judged by the blueprint it holds. A
     * match must be READY, have no stable id, and agree on both source type and template name; the
     * first match returns true.
     */
    private static boolean hasPendingCarrier(ServerPlayer player,
            StructurePreviewKey key) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            ItemStack logical = stack.m_41720_() instanceof VoidShapingStaff
                    ? VoidShapingStaff.BlueprintSlotHandler.getBlueprint(stack) : stack;
            if (logical.m_41720_() instanceof PrefabBlueprintItem
                    && PrefabBlueprintItem.getStableBlueprintId(logical) == null
                    && PrefabBlueprintItem.getState(logical)
                            == PrefabBlueprintItem.BlueprintState.READY
                    && key.source().equals(PrefabBlueprintItem.getSourceType(logical))
                    && key.templateName().equals(PrefabBlueprintItem.getTemplateName(logical))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without an active runtime nothing counts as importing, so the template is allowed through.
     */
    private static boolean importing(TemplateDescriptor descriptor) {
        var runtime = PrefabJobRuntime.active();
        return runtime != null && TemplateImportService.isImporting(
                runtime.blobs(), descriptor.format(), descriptor.contentHash());
    }

    /**
     * Returns null for a blank name. For starters, e.g. `tower`, it tries `starters/tower` and
     * then `tower`, and accepts the result only if its path is among the scanned starters. Other
     * sources look up the name directly.
     */
    @Nullable
    private static TemplateDescriptor templateDescriptor(StructurePreviewKey key) {
        PrefabTemplateManager templates = PrefabTemplateManager.getInstance();
        if (key.templateName().isBlank()) return null;
        if ("starter".equals(key.source())) {
            TemplateDescriptor descriptor = templates.descriptor(key.templateName()
                    .startsWith("starters/") ? key.templateName() : "starters/" + key.templateName());
            if (descriptor == null) descriptor = templates.descriptor(key.templateName());
            return descriptor != null
                    && PrefabTemplateManager.scanStarters().contains(descriptor.id().path())
                    ? descriptor : null;
        }
        return templates.descriptor(key.templateName());
    }

    /**
     * Generates without the identity cache and without `prepare`'s pending and import checks, then
     * applies the same viewer projection as the cached path.
     */
    @Nullable
    public static StructurePreviewData resolvePreview(ServerPlayer player,
            StructurePreviewKey key, StructurePreviewQuality quality) throws IOException {
        GeneratedPreview generated = generatePreview(player, key, quality);
        return generated == null
                ? null : projectForViewer(player, key, generated.data());
    }

    /**
     * Returns a non-null preview only after the branch's access and storage checks pass; a null
     * return means no preview.
     */
    @Nullable
    private static GeneratedPreview generatePreview(ServerPlayer player,
            StructurePreviewKey key, StructurePreviewQuality quality) throws IOException {
        // Designs are loaded from server storage by ID, never from client-supplied data.
        if ((key.source().equals("construction") || key.source().equals("design_full"))) {
            // Ownership is checked again here because the generator may run separately from the
            // check made in `prepare`.
            if (!BlueprintArchiveService.ownsDesign(player, key.templateName())) return null;
            var runtime = PrefabJobRuntime.active();
            if (runtime == null) return null;
            // `design_full` exports the design's full manifest, and `construction` exports its
            // construction manifest.
            var design = new ConstructionDesignStore(runtime.blobs())
                    .get(key.templateName());
            CompoundTag nbt = new StructureBundleExporter(runtime.blobs()).export(
                    key.source().equals("design_full")
                            ? design.manifest() : design.constructionManifest());
            var lookup = player.m_284548_().m_9598_().m_255025_(
                    net.minecraft.core.registries.Registries.f_256747_);
            // Design previews come straight from stored design data and are always cacheable.
            return new GeneratedPreview(StructurePreviewGenerator.generate(nbt, lookup, quality), true);
        } else {
            if (key.blueprintId() != null) {
                BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                        .get(key.blueprintId());
                // Manifest-backed records are compiled piece by piece from blobs instead of going
                // through `resolveNbt`. Other records fall through to the NBT path.
                if (record != null && record.structure() instanceof StructureRef.Manifest manifest) {
                    if (!canAccessRecord(player, record)) return null;
                    var runtime = PrefabJobRuntime.active();
                    // Unlike `prepare`, which returns null, a missing runtime at this stage is
                    // reported as an I/O failure.
                    if (runtime == null) throw new IOException("Prefab Job runtime is unavailable");
                    StructureManifest source = new StructureBundleImporter(runtime.blobs()).load(manifest);
                    // A centered transform with no rotation or mirror keeps the compiled blocks in
                    // the source manifest's own layout.
                    StructureTransform identity = StructureTransform.centered(BlockPos.f_121853_,
                            net.minecraft.world.level.block.Rotation.NONE,
                            net.minecraft.world.level.block.Rotation.NONE,
                            net.minecraft.world.level.block.Mirror.NONE, source.size());
                    var lookup = player.m_284548_().m_9598_().m_255025_(
                            net.minecraft.core.registries.Registries.f_256747_);
                    java.util.ArrayList<PlannedBlock> blocks = new java.util.ArrayList<>();
                    java.util.ArrayList<CompoundTag> sourcePieces = new java.util.ArrayList<>();
                    for (StructurePiece piece : source.pieces()) {
                        CompoundTag pieceNbt = runtime.blobs().get(piece.content());
                        blocks.addAll(PiecePlanCompiler.compileAllBlocks(
                                pieceNbt, piece, lookup, identity));
                        // Source pieces are only kept for viewer-quality statistics.
                        if (quality == StructurePreviewQuality.VIEWER) sourcePieces.add(pieceNbt);
                    }
                    // Non-viewer qualities pass null statistics, since no source pieces were
                    // collected for them.
                    var sourceStats = quality == StructurePreviewQuality.VIEWER
                            ? StructurePreviewGenerator.computeStats(sourcePieces, lookup) : null;
                    StructurePreviewData generated = StructurePreviewGenerator.generate(
                            blocks, source.size(), quality, sourceStats);
                    return new GeneratedPreview(applyInitialLootPolicy(generated, record, key,
                            Config.read(Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment)),
                            true);
                }
            }
            // The fallback for non-manifest records, record-less blueprint ids and plain
            // templates.
            ResolvedNbt resolved = resolveNbt(player, key);
            if (resolved == null) return null;
            CompoundTag nbt = resolved.structure();
            var lookup = player.m_284548_().m_9598_().m_255025_(
                    net.minecraft.core.registries.Registries.f_256747_);
            StructurePreviewData generated = StructurePreviewGenerator.generate(nbt, lookup, quality);
            BlueprintRecord record = key.blueprintId() == null ? null
                    : BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
            generated = applyInitialLootPolicy(generated, record, key,
                    Config.read(Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment));
            // Example: a `prefab` key whose record exists but whose authoritative resolve returned
            // null gets template NBT, so `authoritative` is false, the id and record are non-null,
            // and the result is not cached.
            boolean cacheable = resolved.authoritative()
                    || key.blueprintId() == null || record == null;
            return new GeneratedPreview(generated, cacheable);
        }
    }

    /**
     * Reads the live config flag; the three-argument form takes it as a parameter.
     */
    private static boolean initialLootDisabled(@Nullable BlueprintRecord record,
            StructurePreviewKey key) {
        return initialLootDisabled(record, key,
                Config.read(Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment));
    }

    /**
     * With a record, loot is disabled only while its initial deployment is pending and the config
     * flag is off. Without a record, only `prefab` and `starter` sources count as pristine. When
     * the flag is on, the result is always false.
     */
    static boolean initialLootDisabled(@Nullable BlueprintRecord record,
            StructurePreviewKey key, boolean generateLootOnFirstPrefabDeployment) {
        if (record != null) {
            return record.traits().isInitialDeploymentPending()
                    && !generateLootOnFirstPrefabDeployment;
        }
        boolean pristineTemplate = "prefab".equals(key.source()) || "starter".equals(key.source());
        return pristineTemplate && !generateLootOnFirstPrefabDeployment;
    }

    /**
     * The data is returned unchanged unless the rule above disables initial loot.
     */
    static StructurePreviewData applyInitialLootPolicy(StructurePreviewData data,
            @Nullable BlueprintRecord record, StructurePreviewKey key,
            boolean generateLootOnFirstPrefabDeployment) {
        return initialLootDisabled(record, key, generateLootOnFirstPrefabDeployment)
                ? PrefabContainerLootPolicy.markInitialLootDisabled(data) : data;
    }

    /**
     * Returns raw structure NBT rather than preview data.
     */
    @Nullable
    public static CompoundTag resolve(ServerPlayer player, StructurePreviewKey key) {
        // Non-system records hand out their structure only to players holding the key.
        BlueprintRecord record = key.blueprintId() == null ? null
                : BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
        // For a record that passes this key check, `resolveNbt` still applies `canAccessRecord`,
        // so an owned system record is withheld from other players.
        if (record != null && record.traits().origin() != BlueprintOrigin.SYSTEM
                && !PrefabKeyAccess.hasKey(player, record.blueprintId())) return null;
        ResolvedNbt resolved = resolveNbt(player, key);
        return resolved == null ? null : resolved.structure();
    }

    /**
     * `authoritative` is true only for NBT reconstructed from the blueprint registry and false for
     * every template load.
     */
    private record ResolvedNbt(CompoundTag structure, boolean authoritative) {}

    @Nullable
    private static ResolvedNbt resolveNbt(ServerPlayer player, StructurePreviewKey key) {
        if (key.blueprintId() != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                    .get(key.blueprintId());
            if (record != null) {
                // Check access before the costly authoritative reconstruction.
                if (!canAccessRecord(player, record)) return null;
                // A fresh blueprint stack tagged only with `BlueprintId` is how the registry id is
                // handed to `AuthoritativeStructureResolver`, which takes an item.
                net.minecraft.world.item.ItemStack projected =
                        new net.minecraft.world.item.ItemStack(ModItems.PREFAB_BLUEPRINT.get());
                projected.m_41784_().m_128362_("BlueprintId", key.blueprintId());
                CompoundTag authoritative = AuthoritativeStructureResolver.resolve(
                        player.m_284548_(), projected);
                if (authoritative != null) return new ResolvedNbt(authoritative, true);
            }
            // When there is no record, or reconstruction returned null, only `prefab` and
            // `starter` keys go on to load a template by name.
            if (!"prefab".equals(key.source()) && !"starter".equals(key.source())) return null;
        }
        if (key.templateName().isBlank()) {
            return null;
        }
        // Starters load through the starter loader and are saved to NBT. Other names try raw NBT
        // first and then a converted template.
        if ("starter".equals(key.source())) {
            StructureTemplate template = PrefabTemplateManager
                    .loadStarterTemplate(key.templateName());
            return template != null ? new ResolvedNbt(template.m_74618_(new CompoundTag()), false)
                    : null;
        }
        CompoundTag raw = PrefabTemplateManager.getInstance().loadRawNbt(key.templateName());
        if (raw != null) return new ResolvedNbt(raw, false);
        StructureTemplate converted = PrefabTemplateManager.getInstance()
                .loadTemplate(key.templateName());
        return converted != null ? new ResolvedNbt(converted.m_74618_(new CompoundTag()), false)
                : null;
    }

    /// Viewers of a non-system blueprint without its key get only per-mod and total block
    /// counts; the detailed statistics are dropped.
    @Nullable
    static StructurePreviewData projectForViewer(ServerPlayer player,
            StructurePreviewKey key, @Nullable StructurePreviewData data) {
        // Data without a blueprint id, or whose id has no record, passes through unchanged.
        if (data == null || key.blueprintId() == null) return data;
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                .get(key.blueprintId());
        if (record == null) return data;
        // An inaccessible record hides the preview entirely, even when the data came from cache.
        if (!canAccessRecord(player, record)) return null;
        if (record.traits().origin() == BlueprintOrigin.SYSTEM
                || PrefabKeyAccess.hasKey(player, record.blueprintId())) return data;
        StructureBlockStats stats = data.stats();
        if (stats == null) return data;
        // Keeps the per-mod map and the total count and replaces the two detailed fields with 0
        // and an empty list.
        StructureBlockStats publicStats = new StructureBlockStats(
                stats.byMod(), 0, java.util.List.of(), stats.totalBlockCount());
        return new StructurePreviewData(data.sizeX(), data.sizeY(), data.sizeZ(), data.quality(),
                data.simplified(), data.blocks(), publicStats, data.initialLootDisabled());
    }

    /**
     * A system record with no owner is open to everyone, and an owned one only to its owner. A
     * non-system record needs ownership, a history entry, or the key.
     */
    private static boolean canAccessRecord(ServerPlayer player, BlueprintRecord record) {
        if (record.traits().origin() == BlueprintOrigin.SYSTEM) {
            return record.ownerId() == null || record.ownerId().equals(player.m_20148_());
        }
        return player.m_20148_().equals(record.ownerId())
                || BlueprintHistory.contains(player, record.blueprintId())
                || PrefabKeyAccess.hasKey(player, record.blueprintId());
    }

    /**
     * Static-only holder; never instantiated.
     */
    private StructurePreviewResolver() {}
}
