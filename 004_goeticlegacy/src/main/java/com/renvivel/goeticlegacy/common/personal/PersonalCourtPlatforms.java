/*
 * Deploys a player's Personal Court platform rings on the server, one level at a time.
 * ensureAllLevels walks from level 0 up to the requested level. Along the way it reconciles
 * journal state, lays the landing pad and commits levels that are already deployed. The first
 * undeployed level goes to deployLevel, which turns a ring template into a READY manifest
 * blueprint and submits a system deploy request for it. When that deployment commits,
 * onManifestCommitted records it and calls ensureAllLevels again to start the next level. The
 * manifests for levels 0 to 5 are imported on one background thread; tickPreloads moves finished
 * imports into a per-server cache and re-runs queued retries, and stopPreloads drops all of that
 * per-server state.
 */
package com.renvivel.goeticlegacy.common.personal;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestContext;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureImportIndex;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtSyncEvents;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPersonalCourtSkyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side lifecycle of the six Personal Court platform rings.
 */
public final class PersonalCourtPlatforms {

    /**
     * ACCEPTED means a new deploy operation was submitted. ALREADY_COMMITTED means every level up
     * to the requested one is deployed. RETRYABLE_FAILURE means the player was queued in RETRIES
     * so a later tickPreloads pass tries again.
     */
    public enum DeployResult { ACCEPTED, ALREADY_COMMITTED, RETRYABLE_FAILURE }

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalCourtPlatforms.class);
    /**
     * The platform level and ".nbt" are appended to this, so level 3 resolves to
     * goeticlegacy:structures/personal_court/platform_l3.nbt.
     */
    private static final String TEMPLATE_PREFIX = "structures/personal_court/platform_l";
    private static final BlockState PAD_STATE = Blocks.f_152555_.m_49966_();
    /**
     * The pad is a square 2 * PAD_RADIUS blocks wide, so its size follows the level 0 radius from
     * PersonalCourtSavedData.
     */
    private static final int PAD_RADIUS = PersonalCourtSavedData.LEVEL_RADII[0];
    /**
     * This is part of every import-index key. Raising it makes importCached miss all earlier index
     * entries and split the templates again.
     */
    private static final int PLATFORM_SPLITTER_VERSION = 1;

    /**
     * This persistent-data key stores the highest sky event level already sent to the player, so
     * each event plays once per player.
     */
    private static final String SKY_EVENT_SEEN_TAG = "GoeticLegacyPersonalCourtSkyEventSeen";

    /**
     * These three maps are keyed weakly by server and guarded by their own monitors. This one
     * holds finished platform manifests by level, and platformManifest checks it before anything
     * else.
     */
    private static final Map<MinecraftServer, Map<Integer, StructureRef.Manifest>> MANIFEST_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * These are the background import futures by level for each server. Failed futures are
     * replaced in place by tickPreloads.
     */
    private static final Map<MinecraftServer, Map<Integer, CompletableFuture<StructureRef.Manifest>>>
            PRELOADS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * These are the owners whose deployment must be retried. tickPreloads empties this set for a
     * server in one step and calls ensureAllLevels for each owner who is online.
     */
    private static final Map<MinecraftServer, Set<UUID>> RETRIES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A single daemon thread runs manifest imports one after another, and it does not keep the JVM
     * alive at shutdown.
     */
    private static final ExecutorService IMPORT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "goeticlegacy-platform-manifest-import");
        thread.setDaemon(true);
        return thread;
    });

    private PersonalCourtPlatforms() {
    }

    static UUID blueprintId(UUID playerId, int level) {
        return PersonalCourtDeploymentIds.platformBlueprint(playerId, level);
    }

    /**
     * Stops at the first level that is not DEPLOYED and returns deployLevel's result for it.
     * Returns ALREADY_COMMITTED only after every level from 0 to the requested level is DEPLOYED.
     */
    public static DeployResult ensureAllLevels(ServerPlayer player, ServerLevel level) {
        PersonalCourtSavedData saved = PersonalCourtSavedData.get(level);
        PersonalCourtSavedData.PlotEntry entry = saved.allocate(player.m_20148_());
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        for (int platform = 0; platform <= entry.requestedLevel(); platform++) {
            UUID id = blueprintId(player.m_20148_(), platform);
            BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(id);
            // The registry may not yet show a platform whose job finished. Asking the runtime to
            // reconcile the journal first avoids submitting a duplicate deployment, and when it
            // reports true the record is read again.
            if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                if (runtime != null) {
                    try {
                        if (runtime.reconcileCompletedPersonalCourtPlatform(
                                level, player.m_20148_(), platform)) {
                            record = BlueprintRegistrySavedData.get(level).get(id);
                        }
                    } catch (IOException | RuntimeException journalFailure) {
                        LOGGER.error("[PersonalCourt] platform L{} journal reconciliation failed", platform, journalFailure);
                        // A journal failure stops the whole walk. Higher levels are not tried
                        // until the retry queue calls back in.
                        saved.markExpansionRetryable(player.m_20148_(), journalFailure.getMessage());
                        scheduleRetry(player);
                        return DeployResult.RETRYABLE_FAILURE;
                    }
                }
            }
            // The pad is laid again on every pass while level 0 is not deployed.
            if (platform == 0 && (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED)) {
                placeLandingPad(level, player.m_20148_(), entry);
            }
            if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                return deployLevel(player, level, entry, platform);
            }
            // A level can be DEPLOYED but not yet committed, for example when the commit callback
            // was missed. commitExpansion advances the committed level, the entry is re-read so
            // later comparisons use the new level, and the owner gets the sky event and a sync.
            if (platform > entry.level() && saved.commitExpansion(player.m_20148_(), platform)) {
                entry = saved.get(player.m_20148_());
                syncPendingSkyEvent(player, entry);
                PersonalCourtSyncEvents.sync(player);
                LOGGER.info("[PersonalCourt] reconciled deployed platform L{} for {}", platform, player.m_20148_());
            }
        }
        return DeployResult.ALREADY_COMMITTED;
    }

    /**
     * Places a finite landing pad floor around the plot center.
     */
    private static void placeLandingPad(ServerLevel level, UUID ownerId, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos center = PersonalCourtSavedData.center(entry);
        ArrayList<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>();
        // The bounds are half-open. For PAD_RADIUS 3, dx and dz each run from -3 to 2, which gives
        // 36 positions one block off-center toward negative x and z.
        for (int dx = -PAD_RADIUS; dx < PAD_RADIUS; dx++) {
            for (int dz = -PAD_RADIUS; dz < PAD_RADIUS; dz++) {
                mutations.add(new PrefabWorldMutator.BlockMutation(
                        center.m_7918_(dx, 0, dz), null, PAD_STATE, null));
            }
        }
        // The mutations are attributed to the level 0 blueprint id. Conflicts are only logged, so
        // deployment continues even when the pad was only partly placed.
        PrefabWorldMutator.BatchResult result =
                PrefabWorldMutator.apply(level, blueprintId(ownerId, 0), mutations);
        if (!result.successful()) {
            LOGGER.warn("[PersonalCourt] landing pad placement conflicts: {}", result.conflicts().size());
        }
    }

    /**
     * Registers the platform manifest as a blueprint and submits a system
     * {@link DeployRequest} for it.
     */
    public static DeployResult deployLevel(ServerPlayer player, ServerLevel level,
                                           PersonalCourtSavedData.PlotEntry entry, int platform) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            LOGGER.warn("[PersonalCourt] prefab runtime unavailable");
            scheduleRetry(player);
            return DeployResult.RETRYABLE_FAILURE;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        UUID blueprintId = blueprintId(player.m_20148_(), platform);
        BlueprintRecord record = registry.get(blueprintId);
        // Here the caller reached a level that is already deployed, so it only needs committing.
        if (record != null && record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            PersonalCourtSavedData.get(level).commitExpansion(player.m_20148_(), platform);
            return DeployResult.ALREADY_COMMITTED;
        }
        try {
            if (record == null) {
                // A null manifest means the background import is still running. The player is
                // queued for retry, but unlike the failure paths below, the expansion is not
                // marked retryable.
                StructureRef.Manifest immutable = platformManifest(runtime, player.m_20194_(), platform);
                if (immutable == null) {
                    synchronized (RETRIES) {
                        RETRIES.computeIfAbsent(player.m_20194_(), ignored -> new HashSet<>())
                                .add(player.m_20148_());
                    }
                    return DeployResult.RETRYABLE_FAILURE;
                }
                registry.create(new BlueprintRecord(blueprintId, BlueprintLifecycle.READY, immutable,
                        "Personal Court Platform L" + platform, player.m_20148_(), null, 0L, null, BlueprintTraits.system()));
                record = registry.get(blueprintId);
            }
            // READY records that still hold a single legacy blob are re-imported as a manifest and
            // swapped in by revision compare-and-set. If another writer won, the re-read record is
            // judged by the check below.
            if (record != null && record.lifecycle() == BlueprintLifecycle.READY
                    && record.structure() instanceof StructureRef.Blob legacyBlob) {
                CompoundTag legacy = runtime.blobs().get(legacyBlob);
                if (legacy == null) {
                    throw new IOException("Missing legacy platform blob " + legacyBlob.blobId());
                }
                StructureRef.Manifest migrated =
                        importCached(runtime, legacy, "personal-court/legacy-l" + platform);
                registry.compareAndSet(record.revision(), record.withReadyStructure(migrated));
                record = registry.get(blueprintId);
            }
            // After migration only a READY manifest can be deployed. Records in other lifecycles
            // or with another structure kind are reported as retryable without queueing a retry.
            if (record == null || record.lifecycle() != BlueprintLifecycle.READY
                    || !(record.structure() instanceof StructureRef.Manifest manifest)) {
                LOGGER.warn("[PersonalCourt] platform L{} is not a READY manifest: {}",
                        platform,
                        record == null ? "missing" : record.lifecycle());
                PersonalCourtSavedData.get(level).markExpansionRetryable(player.m_20148_(),
                        "Platform blueprint is " + (record == null ? "missing" : record.lifecycle()));
                return DeployResult.RETRYABLE_FAILURE;
            }
            // The operation key includes the blueprint revision, so each revision gets its own
            // deploy operation, for example personal_court/<player>/platform_l2/revision_4.
            String operationKey = "personal_court/" + player.m_20148_()
                    + "/platform_l" + platform
                    + "/revision_" + record.revision();
            DeploymentOperationRecord prior = runtime.operations().getByKey(operationKey);
            // A finished operation with a READY blueprint means either an inconsistency, when it
            // completed, or a failure or cancellation. In the second case the record is rewritten
            // with the same manifest to move the revision on, which yields a new operation key so
            // a fresh deployment can be submitted.
            if (prior != null && prior.phase().terminal()) {
                if (prior.phase() == DeploymentOperationPhase.COMPLETED
                        || prior.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS) {
                    throw new IOException("Completed platform operation has a READY blueprint: " + prior.operationId());
                }
                if (!registry.compareAndSet(record.revision(), record.withReadyStructure(manifest))) {
                    throw new IOException("Platform blueprint changed during terminal-operation recovery");
                }
                LOGGER.warn("[PersonalCourt] retrying terminal platform operation {} with blueprint revision {}",
                        prior.operationId(), record.revision() + 1L);
                record = registry.get(blueprintId);
                operationKey = "personal_court/" + player.m_20148_()
                        + "/platform_l" + platform + "/revision_" + record.revision();
            }
            // The structure is loaded only to read its size. The x extent is used to center the
            // structure on both x and z.
            Vec3i size = new StructureBundleImporter(runtime.blobs()).load(manifest).size();
            int half = size.m_123341_() / 2;
            BlockPos center = PersonalCourtSavedData.center(entry);
            int floorY = PersonalCourtMasterTemplate.floorY(player.m_20194_());
            // Integer halving and the floor offset place the template's floor row at y 64. For a
            // size x of 33 and a floorY of 3, half is 16 and the origin is (cx - 16, 61, cz - 16).
            BlockPos origin = new BlockPos(center.m_123341_() - half, 64 - floorY, center.m_123343_() - half);
            // The request id is built from the player, blueprint, revision, dimension and level,
            // so a bumped revision produces a different id.
            UUID requestId = PrefabRequestIdentity.stable(
                    "personal-court", player.m_20148_(), blueprintId, record.revision(),
                    level.m_46472_().m_135782_(), "platform_l" + platform);
            DeployRequest request = new DeployRequest(
                    new PrefabRequestContext(
                            requestId,
                            player.m_20148_(),
                            level.m_46472_().m_135782_(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy", "personal_court_system")),
                    blueprintId, record.revision(), origin,
                    Rotation.NONE, Rotation.NONE, BlockPlacementPolicy.FORCE_OVERWRITE,
                    JobExecutionProfile.systemPlatform(),
                    new SoulSettlement(UUID.nameUUIDFromBytes(("personal-court/"
                            + player.m_20148_() + "/" + platform).getBytes(StandardCharsets.UTF_8)), 0),
                    false, "personal_court_expansion", operationKey);
            DeploymentOperationRecord operation = new PrefabRequestDispatcher(runtime)
                    .submitSystem(player, level, request);
            // A submission that comes back already terminal has started no work, so it is treated
            // as a failure and retried.
            if (operation.phase().terminal()) {
                throw new IOException("Platform submission returned terminal operation "
                        + operation.operationId() + " (" + operation.phase() + ")");
            }
            LOGGER.info("[PersonalCourt] manifest operation {} accepted through request {}",
                    operation.operationId(), requestId);
            return DeployResult.ACCEPTED;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[PersonalCourt] platform L{} submission failed", platform, e);
            PersonalCourtSavedData.get(level).markExpansionRetryable(player.m_20148_(), e.getMessage());
            scheduleRetry(player);
            return DeployResult.RETRYABLE_FAILURE;
        }
    }

    private static void scheduleRetry(ServerPlayer player) {
        synchronized (RETRIES) {
            RETRIES.computeIfAbsent(player.m_20194_(), ignored -> new HashSet<>())
                    .add(player.m_20148_());
        }
    }

    /** Commits a deployed platform level and resyncs the owner when online. */
    public static void onManifestCommitted(ServerLevel level, UUID ownerId, int committedLevel) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(level);
        // commitExpansion refuses commits that skip a level. Such a commit is only logged, and the
        // owner is still synced.
        boolean committedAdvanced = data.commitExpansion(ownerId, committedLevel);
        if (!committedAdvanced) {
            LOGGER.warn("[PersonalCourt] refused out-of-order platform commit L{} for {}", committedLevel, ownerId);
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner != null) {
            // Re-entering ensureAllLevels submits the next level, so completing one level chains
            // on to deploying the next.
            ensureAllLevels(owner, level);
            // The sky event is sent only when this call moved the committed level forward, and not
            // for repeated commits.
            if (committedAdvanced) {
                syncPendingSkyEvent(owner, data.get(ownerId));
            }
            PersonalCourtSyncEvents.sync(owner);
        }
    }

    /**
     * Sends the sky event for the highest committed level (capped at 2) that
     * the player has not yet seen.
     */
    public static void syncPendingSkyEvent(ServerPlayer player, PersonalCourtSavedData.PlotEntry entry) {
        // For a committed level of 3 with a stored value of 1, the level is capped to 2, 2 is
        // stored and event 2 is sent. At level 0 nothing is sent.
        int completed = Math.min(entry.level(), 2);
        if (completed < 1) return;
        CompoundTag persistent = player.getPersistentData();
        int seen = persistent.m_128451_(SKY_EVENT_SEEN_TAG);
        if (seen >= completed) return;
        persistent.m_128405_(SKY_EVENT_SEEN_TAG, completed);
        PacketPersonalCourtSkyEvent.send(player, completed);
    }

    /**
     * Starts background imports of the level 0..5 platform manifests off the server tick.
     */
    public static void preload(PrefabJobRuntime runtime, MinecraftServer server) {
        synchronized (PRELOADS) {
            Map<Integer, CompletableFuture<StructureRef.Manifest>> futures =
                    PRELOADS.computeIfAbsent(server, ignored -> new HashMap<>());
            // computeIfAbsent keeps existing futures, so calling this again does not restart
            // imports that are running or have finished.
            for (int level = 0; level <= 5; level++) {
                int finalLevel = level;
                futures.computeIfAbsent(level, ignored -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return platformManifestDirect(runtime, server, finalLevel);
                    } catch (IOException exception) {
                        // The checked exception is wrapped so the future fails with it.
                        // tickPreloads and platformManifest unwrap it through getCause.
                        throw new CompletionException(exception);
                    }
                }, IMPORT_EXECUTOR));
            }
        }
    }

    public static void stopPreloads(MinecraftServer server) {
        synchronized (PRELOADS) {
            Map<Integer, CompletableFuture<StructureRef.Manifest>> futures = PRELOADS.remove(server);
            // Running imports are cancelled with interruption. The retry queue and the manifest
            // cache for this server are then dropped as well.
            if (futures != null) for (CompletableFuture<StructureRef.Manifest> future : futures.values()) {
                future.cancel(true);
            }
        }
        synchronized (RETRIES) {
            RETRIES.remove(server);
        }
        synchronized (MANIFEST_CACHE) {
            MANIFEST_CACHE.remove(server);
        }
    }

    public static void tickPreloads() {
        synchronized (PRELOADS) {
            for (Map.Entry<MinecraftServer, Map<Integer, CompletableFuture<StructureRef.Manifest>>> serverEntry
                    : new ArrayList<>(PRELOADS.entrySet())) {
                MinecraftServer server = serverEntry.getKey();
                for (Map.Entry<Integer, CompletableFuture<StructureRef.Manifest>> entry
                        : serverEntry.getValue().entrySet()) {
                    CompletableFuture<StructureRef.Manifest> future = entry.getValue();
                    if (!future.isDone()) continue;
                    try {
                        // Finished futures stay in the map, so their manifests are written to the
                        // cache again on each call.
                        StructureRef.Manifest manifest = future.join();
                        synchronized (MANIFEST_CACHE) {
                            MANIFEST_CACHE.computeIfAbsent(server, ignored -> new HashMap<>())
                                    .put(entry.getKey(), manifest);
                        }
                    } catch (CompletionException exception) {
                        LOGGER.error("[PersonalCourt] background platform L{} import failed; retrying",
                                entry.getKey(), exception.getCause());
                        int level = entry.getKey();
                        // A failed import is replaced right away with a new attempt that uses the
                        // runtime active at that moment. A template that keeps failing is
                        // therefore retried and logged on each call.
                        entry.setValue(CompletableFuture.supplyAsync(() -> {
                            try {
                                return platformManifestDirect(PrefabJobRuntime.active(), server, level);
                            } catch (IOException retryFailure) {
                                throw new CompletionException(retryFailure);
                            }
                        }, IMPORT_EXECUTOR));
                    }
                }
                // Retries are drained only when m_129921_() is a multiple of 100. This keeps many
                // calls from each re-running ensureAllLevels.
                if (server.m_129921_() % 100 != 0) continue;
                Set<UUID> retry;
                synchronized (RETRIES) {
                    // The set is removed before the loop. Owners queued again by ensureAllLevels
                    // go into a new set for the next batch instead of into this loop.
                    retry = RETRIES.remove(server);
                }
                if (retry == null) continue;
                for (UUID owner : retry) {
                    ServerPlayer player = server.m_6846_().m_11259_(owner);
                    ServerLevel court = server.m_129880_(PersonalCourtSavedData.LEVEL_KEY);
                    // Owners who are offline, or who have no court level, are dropped from the
                    // queue here and are not kept for later.
                    if (player != null && court != null) ensureAllLevels(player, court);
                }
            }
        }
    }

    @Nullable
    private static StructureRef.Manifest platformManifest(PrefabJobRuntime runtime, MinecraftServer server, int level)
            throws IOException {
        synchronized (MANIFEST_CACHE) {
            StructureRef.Manifest cached = MANIFEST_CACHE
                    .computeIfAbsent(server, ignored -> new HashMap<>()).get(level);
            if (cached != null) return cached;
        }
        synchronized (PRELOADS) {
            CompletableFuture<StructureRef.Manifest> future = PRELOADS
                    .computeIfAbsent(server, ignored -> new HashMap<>()).get(level);
            if (future != null) {
                // While the preload is unfinished this returns null, and the caller queues a retry
                // instead of blocking. A failed preload surfaces as an IOException.
                if (!future.isDone()) return null;
                try {
                    return future.join();
                } catch (CompletionException failure) {
                    throw new IOException("platform manifest preload failed", failure.getCause());
                }
            }
        }
        // Without a preload for this server the import runs synchronously on the calling thread.
        return platformManifestDirect(runtime, server, level);
    }

    @Nullable
    private static StructureRef.Manifest platformManifestDirect(PrefabJobRuntime runtime,
                                                                MinecraftServer server, int level)
            throws IOException {
        CompoundTag source = loadRingTemplate(server, level);
        if (source == null) return null;
        StructureRef.Manifest imported = importCached(runtime, source, "personal-court/platform-l" + level);
        synchronized (MANIFEST_CACHE) {
            MANIFEST_CACHE.computeIfAbsent(server, ignored -> new HashMap<>()).put(level, imported);
        }
        return imported;
    }

    /**
     * Reuses an indexed manifest whose blobs still load; otherwise reimports
     * the structure and records the new manifest in the index.
     */
    private static StructureRef.Manifest importCached(PrefabJobRuntime runtime, CompoundTag source,
                                                      String namespace) throws IOException {
        String fingerprint = StructureImportIndex.sourceFingerprint(source);
        // The key combines the namespace, splitter version, 32-block split size and source
        // fingerprint, so a changed template or splitter version leads to a new import.
        String key = namespace + "/split-v" + PLATFORM_SPLITTER_VERSION
                + "/32x32x32/" + fingerprint;
        // The import index is a structure_imports directory next to the blob store directory.
        StructureImportIndex index = new StructureImportIndex(
                runtime.blobs().directory().getParent().resolve("structure_imports"));
        StructureBundleImporter importer = new StructureBundleImporter(runtime.blobs());
        StructureRef.Manifest cached = index.load(key);
        if (cached != null) {
            try {
                // A cached manifest is reused only if its blobs can still be loaded. If loading
                // fails, the structure is split again and the index entry is overwritten.
                importer.load(cached);
                return cached;
            } catch (IOException stale) {
                LOGGER.warn("[PersonalCourt] cached manifest {} is incomplete; rebuilding", cached.blobId());
            }
        }
        StructureRef.Manifest imported = importer.importStructure(source, new Vec3i(32, 32, 32)).reference();
        index.save(key, imported);
        return imported;
    }

    /**
     * Loads the ring from the master template, falling back to the bundled
     * platform structure NBT.
     */
    @Nullable
    private static CompoundTag loadRingTemplate(MinecraftServer server, int level) throws IOException {
        // A ring from the master template takes precedence. The bundled file is read only when the
        // master template yields no ring for this level.
        CompoundTag masterRing = PersonalCourtMasterTemplate.ring(server, level);
        if (masterRing != null) return masterRing;
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", TEMPLATE_PREFIX + level + ".nbt");
        Optional<Resource> resource = server.m_177941_().m_213713_(path);
        if (resource.isEmpty()) throw new IOException("Missing platform template: " + path);
        try (InputStream input = resource.get().m_215507_()) {
            CompoundTag nbt = NbtIo.m_128939_(input);
            // A missing resource or an empty read is raised as IOException, so this method never
            // returns null on the bundled-file path.
            if (nbt == null) throw new IOException("Template NBT is empty: " + path);
            return nbt;
        }
    }
}
