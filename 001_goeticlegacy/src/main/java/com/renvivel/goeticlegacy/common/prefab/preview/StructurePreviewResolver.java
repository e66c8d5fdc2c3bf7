/*
 * Decides whether a player may see a structure preview for a key, and builds that preview. prepare
 * runs the access and readiness checks: ownership, an active job runtime, pending acquisitions and
 * in-progress imports. It then returns an Identity, which describes storage, content,
 * representation, revisions, loot flag and quality, together with a deferred generator that
 * StructurePreviewService runs only on a cache miss. generatePreview does the heavy work through
 * one of three paths: design exports, manifest-backed blueprints compiled piece by piece, or raw
 * NBT from resolveNbt. Template-derived results then pass through the initial-loot policy.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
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
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class StructurePreviewResolver {


    /**
     * Pairs the cache key with deferred work, so the identity can be computed cheaply and
     * generation runs only when no cached result matches.
     */
    record PreparedPreview(StructurePreviewService.Identity identity, Generator generator) {
    }


    @FunctionalInterface
    interface Generator {
        /**
         * Returns null when the preview cannot be produced at generation time, for example after
         * ownership was lost.
         */
        @Nullable
        GeneratedPreview generate() throws IOException;
    }


    /**
     * The cacheable flag is false only for a blueprint that has a record but whose NBT came from
     * template fallback rather than the authoritative resolver.
     */
    record GeneratedPreview(StructurePreviewData data, boolean cacheable) {
    }

    /**
     * Returns null whenever a preview must not be shown yet. The catalog revision is read once up
     * front, so the identity reflects the catalog as it was when the request was prepared.
     */
    static @Nullable PreparedPreview prepare(ServerPlayer player, StructurePreviewKey key,
            StructurePreviewQuality quality) {
        PrefabTemplateManager templates = PrefabTemplateManager.getInstance();
        long catalogRevision = templates.revision();

        StructurePreviewService.Identity identity;
        if (key.source().equals("construction") || key.source().equals("design_full")) {

            // Design keys need both ownership and a running job runtime. Their identity uses
            // blueprint revision 0 and a false loot flag, because a design has no blueprint
            // record.
            if (!BlueprintArchiveService.ownsDesign(player, key.templateName())
                    || PrefabJobRuntime.active() == null) {
                return null;
            }

            String blobId = new StructureRef.Blob(key.templateName()).blobId();
            identity = new StructurePreviewService.Identity("design", blobId, key.source(), 0L, catalogRevision,
                    false, quality);
        } else {

            // The record is looked up only when the key carries a blueprint id. A record with a
            // null owner is visible to anyone, while a record with a different owner denies the
            // request.
            BlueprintRecord record = key.blueprintId() == null ? null
                    : BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
            if (record != null && record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) {
                return null;
            }


            // The supplier is evaluated only after the record is found absent and a blueprint id
            // is present, thanks to short-circuiting. A live acquisition pin means the record is
            // still being created, so no preview is offered.
            if (awaitsPinnedAcquisition(record, key, () -> {
                PrefabJobRuntime runtime = PrefabJobRuntime.active();
                return runtime != null
                        && TemplateImportService.hasAcquisitionPin(runtime.blobs(), key.blueprintId());
            })) {
                return null;
            }

            // Records whose structure is Missing fall through to the template branch below, as if
            // no record existed.
            if (record != null && !(record.structure() instanceof StructureRef.Missing)) {
                if (PrefabJobRuntime.active() == null) {
                    return null;
                }
                StructureRef ref = record.structure();
                String storage;
                String content;
                String representation;
                // Each reference kind fills the three identity strings. Manifests and blobs are
                // keyed by blob id, while catalog entries use the content hash plus the template
                // id as representation.
                if (ref instanceof StructureRef.Manifest manifest) {
                    storage = "manifest";
                    content = manifest.blobId();
                    representation = "pieces";
                } else if (ref instanceof StructureRef.Blob blob) {
                    storage = "blob";
                    content = blob.blobId();
                    representation = "nbt";
                } else {
                    // Any reference other than Manifest, Blob or Missing reaches this cast.
                    StructureRef.Catalog catalog = (StructureRef.Catalog) ref;

                    TemplateDescriptor descriptor = templates.snapshot().get(catalog.templateId());
                    // Defers only while the catalog template with exactly this content hash is
                    // being imported. A descriptor with a different hash skips the import check.
                    if (descriptor != null
                            && descriptor.contentHash().equals(catalog.contentHash())
                            && importing(descriptor)) {
                        return null;
                    }
                    storage = "catalog";
                    content = catalog.contentHash();
                    representation = catalog.templateId().toString();
                }
                // Including the record revision makes every blueprint edit produce a new identity,
                // so stale cached previews are never matched.
                identity = new StructurePreviewService.Identity(storage, content, representation,
                        record.revision(), catalogRevision, initialLootDisabled(record, key), quality);
            } else {

                // With a blueprint id but no usable record, only prefab and starter sources may
                // fall back to their template.
                if (key.blueprintId() != null && !"prefab".equals(key.source())
                        && !"starter".equals(key.source())) {
                    return null;
                }

                // A player holding a ready, still-unbound blueprint item for this exact source and
                // template is mid-acquisition, so the preview waits until the record exists.
                if (awaitsInitialAcquisition(record, key, hasPendingCarrier(player, key))) {
                    return null;
                }
                TemplateDescriptor descriptor = templateDescriptor(key);
                if (descriptor == null || !descriptor.isAvailable()) {
                    return null;
                }
                if (importing(descriptor)) {
                    return null;
                }
                // The representation joins source and template format. For example, source
                // "prefab" yields "prefab:" followed by the descriptor's format.
                identity = new StructurePreviewService.Identity("template", descriptor.contentHash(),
                        key.source() + ":" + descriptor.format(),
                        record == null ? 0L : record.revision(), catalogRevision,
                        initialLootDisabled(record, key), quality);
            }
        }
        // The generator captures only the player, key and quality. generatePreview repeats its own
        // checks rather than trusting those made here.
        return new PreparedPreview(identity, () -> generatePreview(player, key, quality));
    }

    /**
     * True only when there is no record, a blueprint id is set and the pin check reports true. The
     * supplier is not called when either of the first two conditions fails.
     */
    static boolean awaitsPinnedAcquisition(
            @Nullable BlueprintRecord record,
            StructurePreviewKey key,
            BooleanSupplier pinExists
    ) {
        return record == null
                && key.blueprintId() != null
                && pinExists.getAsBoolean();
    }

    /**
     * True only for an unbound prefab or starter key, with no id and no record, while a matching
     * carrier is in the inventory.
     */
    static boolean awaitsInitialAcquisition(
            @Nullable BlueprintRecord record,
            StructurePreviewKey key,
            boolean carrierPresent
    ) {
        return carrierPresent
                && record == null
                && key.blueprintId() == null
                && ("prefab".equals(key.source()) || "starter".equals(key.source()));
    }

    /**
     * Walks every inventory slot. A staff is unwrapped to the blueprint it holds, so a blueprint
     * carried inside a staff counts too. A match needs no stable id, state READY, and equal source
     * type and template name.
     */
    private static boolean hasPendingCarrier(ServerPlayer player, StructurePreviewKey key) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack carrier = player.m_150109_().m_8020_(slot);
            ItemStack echo = carrier.m_41720_() instanceof VoidShapingStaff
                    ? VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier)
                    : carrier;
            if (echo.m_41720_() instanceof PrefabBlueprintItem
                    && PrefabBlueprintItem.getStableBlueprintId(echo) == null
                    && PrefabBlueprintItem.getState(echo) == PrefabBlueprintItem.BlueprintState.READY
                    && key.source().equals(PrefabBlueprintItem.getSourceType(echo))
                    && key.templateName().equals(PrefabBlueprintItem.getTemplateName(echo))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no active runtime nothing counts as importing, so this check never blocks on its own.
     */
    private static boolean importing(TemplateDescriptor descriptor) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        return runtime != null
                && TemplateImportService.isImporting(
                        runtime.blobs(), descriptor.format(), descriptor.contentHash());
    }

    /**
     * Starter names are tried first with a "starters/" prefix, then as given, and are accepted
     * only if the descriptor's path is among the scanned starters. For example, "tower" is looked
     * up as "starters/tower", then as "tower". A blank name yields null.
     */
    private static @Nullable TemplateDescriptor templateDescriptor(StructurePreviewKey key) {
        PrefabTemplateManager templates = PrefabTemplateManager.getInstance();
        if (key.templateName().isBlank()) {
            return null;
        }
        if ("starter".equals(key.source())) {
            TemplateDescriptor found = templates.descriptor(key.templateName().startsWith("starters/")
                    ? key.templateName() : "starters/" + key.templateName());
            if (found == null) {
                found = templates.descriptor(key.templateName());
            }
            return found != null && PrefabTemplateManager.scanStarters().contains(found.id().path())
                    ? found : null;
        }
        return templates.descriptor(key.templateName());
    }

    /**
     * Uncached entry point that generates directly and drops the cacheable flag.
     */
    public static @Nullable StructurePreviewData resolvePreview(
            ServerPlayer player,
            StructurePreviewKey key,
            StructurePreviewQuality quality
    ) throws IOException {
        GeneratedPreview generated = generatePreview(player, key, quality);
        return generated == null ? null : generated.data();
    }

    private static @Nullable GeneratedPreview generatePreview(
            ServerPlayer player,
            StructurePreviewKey key,
            StructurePreviewQuality quality
    ) throws IOException {

        // Ownership and the runtime are checked again here, because generation can run after
        // prepare and the situation may have changed. design_full previews the full manifest,
        // construction previews the construction manifest, and both results are cacheable.
        if (key.source().equals("construction") || key.source().equals("design_full")) {
            if (!BlueprintArchiveService.ownsDesign(player, key.templateName())) {
                return null;
            }
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime == null) {
                return null;
            }
            ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs())
                    .get(key.templateName());
            CompoundTag nbt = new StructureBundleExporter(runtime.blobs()).export(
                    key.source().equals("design_full")
                            ? design.manifest() : design.constructionManifest());
            return new GeneratedPreview(StructurePreviewGenerator.generate(nbt,
                    player.m_284548_().m_9598_().m_255025_(Registries.f_256747_),
                    quality), true);
        }


        if (key.blueprintId() != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                    .get(key.blueprintId());
            // Only manifest-backed records take this branch; every other reference kind is served
            // through resolveNbt below.
            if (record != null && record.structure() instanceof StructureRef.Manifest manifestRef) {

                if (record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) {
                    return null;
                }
                PrefabJobRuntime runtime = PrefabJobRuntime.active();
                if (runtime == null) {
                    // Unlike prepare, which returns null, a missing runtime at this point is
                    // reported as an IOException.
                    throw new IOException("Prefab Job runtime is unavailable");
                }
                StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(manifestRef);
                // A neutral transform (origin, no rotation, no mirror) sized to the manifest, so
                // all pieces compile into one shared frame.
                StructureTransform identity = StructureTransform.centered(BlockPos.f_121853_, Rotation.NONE,
                        Rotation.NONE, Mirror.NONE, manifest.size());
                HolderLookup.RegistryLookup<Block> lookup = player.m_284548_().m_9598_()
                        .m_255025_(Registries.f_256747_);
                ArrayList<PlannedBlock> blocks = new ArrayList<>();
                ArrayList<CompoundTag> sourcePieces = new ArrayList<>();
                for (StructurePiece piece : manifest.pieces()) {
                    CompoundTag sourcePiece = runtime.blobs().get(piece.content());
                    blocks.addAll(PiecePlanCompiler.compileAllBlocks(
                            sourcePiece, piece, lookup, identity));
                    // Raw piece tags are kept only for VIEWER quality, where stats are computed
                    // from the source pieces. Other qualities pass null stats to the generator.
                    if (quality == StructurePreviewQuality.VIEWER) {
                        sourcePieces.add(sourcePiece);
                    }
                }
                StructureBlockStats sourceStats = quality == StructurePreviewQuality.VIEWER
                        ? StructurePreviewGenerator.computeStats(sourcePieces, lookup) : null;
                StructurePreviewData generated = StructurePreviewGenerator.generate(
                        blocks, manifest.size(), quality, sourceStats);
                return new GeneratedPreview(applyInitialLootPolicy(generated, record, key,
                        Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get()), true);
            }
        }

        // Fallback path, covering blob and catalog blueprints as well as plain templates. It
        // returns null when resolveNbt finds nothing.
        ResolvedNbt resolved = resolveNbt(player, key);
        if (resolved == null) {
            return null;
        }
        CompoundTag nbt = resolved.structure();
        HolderLookup.RegistryLookup<Block> lookup = player.m_284548_().m_9598_()
                .m_255025_(Registries.f_256747_);
        StructurePreviewData generated = StructurePreviewGenerator.generate(nbt, lookup, quality);
        BlueprintRecord record = key.blueprintId() == null ? null
                : BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
        generated = applyInitialLootPolicy(
                generated, record, key, Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get());
        // Trace: with a blueprint id set and a record found but no authoritative result, template
        // fallback gives authoritative false, a non-null id and a non-null record, so cacheable is
        // false.
        boolean cacheable = resolved.authoritative() || key.blueprintId() == null || record == null;
        return new GeneratedPreview(generated, cacheable);
    }

    /**
     * Reads the current config value, so toggling it changes both the identity and the generated
     * data.
     */
    private static boolean initialLootDisabled(@Nullable BlueprintRecord record, StructurePreviewKey key) {
        return initialLootDisabled(
                record, key, Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get());
    }

    /**
     * With a record, loot is disabled only while its initial deployment is still pending and the
     * config is off. Without a record, prefab and starter templates are disabled when the config
     * is off. For example, config off, no record and source "design" gives false.
     */
    static boolean initialLootDisabled(
            @Nullable BlueprintRecord record,
            StructurePreviewKey key,
            boolean generateLootOnFirstPrefabDeployment
    ) {
        if (record != null) {
            return record.traits().isInitialDeploymentPending()
                    && !generateLootOnFirstPrefabDeployment;
        }
        boolean pristineTemplate = "prefab".equals(key.source()) || "starter".equals(key.source());
        return pristineTemplate && !generateLootOnFirstPrefabDeployment;
    }

    /**
     * Marks the data through PrefabContainerLootPolicy only when initialLootDisabled holds;
     * otherwise the data is returned unchanged.
     */
    static StructurePreviewData applyInitialLootPolicy(
            StructurePreviewData data,
            @Nullable BlueprintRecord record,
            StructurePreviewKey key,
            boolean generateLootOnFirstPrefabDeployment
    ) {
        return initialLootDisabled(record, key, generateLootOnFirstPrefabDeployment)
                ? PrefabContainerLootPolicy.markInitialLootDisabled(data)
                : data;
    }

    /**
     * Returns only the NBT, discarding whether it came from the authoritative resolver.
     */
    public static @Nullable CompoundTag resolve(ServerPlayer player, StructurePreviewKey key) {
        ResolvedNbt resolved = resolveNbt(player, key);
        return resolved == null ? null : resolved.structure();
    }

    private static @Nullable ResolvedNbt resolveNbt(ServerPlayer player, StructurePreviewKey key) {
        if (key.blueprintId() != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                    .get(key.blueprintId());
            // An owned record is resolved authoritatively through a temporary blueprint stack that
            // carries only the BlueprintId tag. Foreign-owned records return null straight away.
            if (record != null) {
                if (record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) {
                    return null;
                }
                ItemStack projected = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
                projected.m_41784_().m_128362_("BlueprintId", key.blueprintId());
                CompoundTag authoritative = AuthoritativeStructureResolver.resolve(
                        player.m_284548_(), projected);
                if (authoritative != null) {
                    return new ResolvedNbt(authoritative, true);
                }
            }

            // No record or no authoritative result: only prefab and starter keys may fall back to
            // templates by name.
            if (!"prefab".equals(key.source()) && !"starter".equals(key.source())) {
                return null;
            }
        }

        if (key.templateName().isBlank()) {
            return null;
        }
        // Starter templates are loaded by name and serialized into a fresh tag; a failed load
        // yields null.
        if ("starter".equals(key.source())) {
            StructureTemplate template = PrefabTemplateManager.loadStarterTemplate(key.templateName());
            return template != null
                    ? new ResolvedNbt(template.m_74618_(new CompoundTag()), false)
                    : null;
        }
        // Stored raw NBT is preferred. Otherwise the loaded template is serialized, and null is
        // returned if neither exists.
        CompoundTag raw = PrefabTemplateManager.getInstance().loadRawNbt(key.templateName());
        if (raw != null) {
            return new ResolvedNbt(raw, false);
        }
        StructureTemplate converted = PrefabTemplateManager.getInstance().loadTemplate(key.templateName());
        return converted != null
                ? new ResolvedNbt(converted.m_74618_(new CompoundTag()), false)
                : null;
    }

    /**
     * authoritative is true only for results from AuthoritativeStructureResolver.
     */
    private record ResolvedNbt(CompoundTag structure, boolean authoritative) {
    }

    private StructurePreviewResolver() {
    }
}
