/*
 * Builds and tracks each player's personal-court platform rings, one prefab deployment per ring,
 * and commits each level into the plot's saved data once its platform is deployed.
 * `ensureAllLevels` walks rings from 0 upward and hands the first undeployed ring to
 * `deployLevel`. `deployLevel` turns a ring template into a READY blueprint manifest and submits
 * one system deploy request. `onManifestCommitted` commits the finished level and calls
 * `ensureAllLevels` again, so rings advance one per completed operation. Manifest imports run on
 * one background worker per server, kept in `IMPORTS`. Failed or not-yet-ready attempts put the
 * owner in a retry set that `tickPreloads` drains.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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

public final class PersonalCourtPlatforms {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalCourtPlatforms.class);
    /**
     * Path prefix for the fallback ring templates; the ring level and ".nbt" are appended, so
     * level 2 reads "goeticlegacy:structures/personal_court/platform_l2.nbt".
     */
    private static final String TEMPLATE_PREFIX = "structures/personal_court/platform_l";
    /**
     * Block state written by the landing pad at every position of its square that passes the state
     * check in `placeLandingPad`.
     */
    private static final BlockState PAD_STATE = Blocks.f_152555_.m_49966_();
    /**
     * The pad's half-width is the first entry of the level radii table, so the pad is sized like
     * ring 0.
     */
    private static final int PAD_RADIUS = PersonalCourtSavedData.LEVEL_RADII[0];
    /** Version of the platform splitting scheme, part of the import cache key. */
    private static final int PLATFORM_SPLITTER_VERSION = 1;

    /**
     * Cache key for manifest imports; the same ring level under two layouts gives two separate
     * imports.
     */
    private record RingKey(PersonalCourtLayout layout, int level) {}

    /** Persistent player tag holding the highest sky event already sent. */
    private static final String SKY_EVENT_SEEN_TAG =
        "GoeticLegacyPersonalCourtSkyEventSeen";

    /** Per-server platform manifest imports and pending deployment retries. */
    private static final class PlatformImports {
        /**
         * Template source consulted before the bundled resource files, and also used for the
         * platform floor offset in `deployLevel`.
         */
        private final PersonalCourtMasterTemplate templates =
            new PersonalCourtMasterTemplate();
        /**
         * One import future per ring, filled on first request; a future that failed is removed in
         * `platformManifest` so the next request submits a fresh import.
         */
        private final Map<RingKey, Future<StructureRef.Manifest>> manifests = new HashMap<>();
        /**
         * Owners whose deployment must be attempted again; drained by `tickPreloads`.
         */
        private final Set<UUID> retries = new HashSet<>();
        /**
         * Single daemon thread with an unbounded queue, so imports run one at a time in submission
         * order and do not keep the JVM alive.
         */
        private final ExecutorService worker;

        private PlatformImports(MinecraftServer server) {
            this.worker = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "goeticlegacy-platform-manifest-import");
                    thread.setDaemon(true);
                    return thread;
                }) {
                    @Override
                    protected void terminated() {
                        // Once the worker has fully stopped, this holder drops itself from
                        // `IMPORTS`; the two-argument remove only deletes the entry if it still
                        // maps to this exact instance.
                        IMPORTS.remove(server, PlatformImports.this);
                    }
                };
        }

        /**
         * Returns the existing future for the ring or queues a new import, so repeated calls
         * during one import never queue duplicate work.
         */
        Future<StructureRef.Manifest> request(PrefabJobRuntime runtime, MinecraftServer server,
            RingKey key) {
            return this.manifests.computeIfAbsent(key, ring -> this.worker.submit(() -> {
                long startedAt = System.nanoTime();
                CompoundTag source = loadRingTemplate(this.templates, server, ring);
                // Legacy rings keep their original cache namespace; every other layout uses the v2
                // namespace, keeping cache keys from colliding across layouts.
                String namespace = ring.layout() == PersonalCourtLayout.LEGACY
                    ? "personal-court/platform-l" : "personal-court/v2/platform-l";
                StructureRef.Manifest manifest =
                    importCached(runtime, source, namespace + ring.level());
                LOGGER.info("[PersonalCourt] {} L{} manifest ready in {} ms", ring.layout(),
                    ring.level(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
                return manifest;
            }));
        }
    }
    /**
     * Keyed by server instance, so each server keeps its own worker, manifest cache and retry set.
     */
    private static final Map<MinecraftServer, PlatformImports> IMPORTS =
        new ConcurrentHashMap<>();

    /**
     * ACCEPTED means a deployment was just submitted; ALREADY_COMMITTED means nothing was
     * submitted because the work was done or was only a commit; RETRYABLE_FAILURE means the plot
     * was left retryable.
     */
    public enum DeployResult {
        ACCEPTED,
        ALREADY_COMMITTED,
        RETRYABLE_FAILURE
    }

    private PersonalCourtPlatforms() {}

    /**
     * Blueprint ids are derived from owner and level, so a given ring always maps to the same
     * registry record.
     */
    static UUID blueprintId(UUID owner, int level) {
        return PersonalCourtDeploymentIds.platformBlueprint(owner, level);
    }

    /**
     * Submits at most one ring per call: the loop returns at the first undeployed ring, and
     * `onManifestCommitted` calls back in to move on to the next.
     */
    public static DeployResult ensureAllLevels(ServerPlayer player, ServerLevel level) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(level);
        PersonalCourtSavedData.PlotEntry entry = data.get(player.m_20148_());
        if (entry == null) return DeployResult.RETRYABLE_FAILURE;
        // Chunk-generated layouts need no prefab deployment, so requested levels are committed in
        // order, starting one above the current level; the first refused commit stops the walk.
        if (entry.layout().chunkGenerated()) {
            for (int next = entry.level() + 1;
                    next <= entry.requestedLevel(); next++) {
                if (!data.commitExpansion(player.m_20148_(), next)) {
                    return DeployResult.RETRYABLE_FAILURE;
                }
            }
            // Re-reads the entry so the sky event uses the level reached after the commits above.
            syncPendingSkyEvent(player, data.get(player.m_20148_()));
            return DeployResult.ALREADY_COMMITTED;
        }
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Rings are checked from 0 even when lower levels are committed, so a missing lower
        // platform is redeployed before any higher one.
        for (int ringLevel = 0; ringLevel <= entry.requestedLevel(); ringLevel++) {
            UUID blueprint = blueprintId(player.m_20148_(), ringLevel);
            BlueprintRecord existing = BlueprintRegistrySavedData
                .get(level).get(blueprint);
            boolean deployed = existing != null
                && existing.lifecycle() == BlueprintLifecycle.DEPLOYED;
            // A ring that is not marked DEPLOYED may have finished in the runtime journal without
            // reaching the registry; reconciliation may update the record, so it is read again.
            if (!deployed && runtime != null) try {
                if (runtime.reconcileCompletedPersonalCourtPlatform(
                        level, player.m_20148_(), ringLevel)) {
                    existing = BlueprintRegistrySavedData
                        .get(level).get(blueprint);
                    deployed = existing != null
                        && existing.lifecycle() == BlueprintLifecycle.DEPLOYED;
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("[PersonalCourt] platform L{} journal reconciliation failed",
                    ringLevel, e);
                data.markExpansionRetryable(
                    player.m_20148_(), e.getMessage());
                scheduleRetry(player);
                return DeployResult.RETRYABLE_FAILURE;
            }
            // The landing pad is placed only while ring 0 has no blueprint record, before its
            // first deployment is started.
            if (ringLevel == 0 && existing == null) {
                placeLandingPad(level, player.m_20148_(), entry);
            }
            // The first undeployed ring ends the walk; higher rings wait until this one commits.
            if (!deployed) {
                return deployLevel(player, level, entry, ringLevel);
            }
            // A ring that is deployed but above the committed level, for example after
            // reconciliation, is committed here, and the client is synced.
            if (ringLevel > entry.level()
                    && data.commitExpansion(player.m_20148_(), ringLevel)) {
                entry = data.get(player.m_20148_());
                syncPendingSkyEvent(player, entry);
                PersonalCourtSyncEvents.sync(player);
                LOGGER.info("[PersonalCourt] reconciled deployed platform L{} for {}",
                    ringLevel, player.m_20148_());
            }
        }
        return DeployResult.ALREADY_COMMITTED;
    }

    /**
     * Fills a 2R by 2R square around the plot center at the center's height, writing only
     * positions whose current state passes the check; with R = 8 that is up to 256 blocks,
     * recorded under ring 0's blueprint id.
     */
    private static void placeLandingPad(
            ServerLevel level, UUID owner, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos center = PersonalCourtSavedData.center(entry);
        ArrayList<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>();
        for (int dx = -PAD_RADIUS; dx < PAD_RADIUS; dx++) {
            for (int dz = -PAD_RADIUS; dz < PAD_RADIUS; dz++) {
                BlockPos pos = center.m_7918_(dx, 0, dz);
                BlockState current = level.m_8055_(pos);
                if (current.m_60795_()) {
                    mutations.add(new PrefabWorldMutator.BlockMutation(
                        pos, current, PAD_STATE, null));
                }
            }
        }
        // Nothing qualifies, for example on a second call, so no batch is applied.
        if (mutations.isEmpty()) {
            return;
        }
        PrefabWorldMutator.BatchResult result =
            PrefabWorldMutator.apply(level, blueprintId(owner, 0), mutations);
        // Conflicts are only logged; ring 0's deployment still runs afterwards.
        if (!result.successful()) {
            LOGGER.warn("[PersonalCourt] landing pad placement conflicts: {}",
                result.conflicts().size());
        }
    }

    /**
     * Moves one ring through blueprint creation, legacy migration and stale-operation recovery,
     * then submits one deploy request. Every failure is caught, marks the plot retryable and
     * schedules a retry.
     */
    public static DeployResult deployLevel(ServerPlayer player, ServerLevel level,
                                           PersonalCourtSavedData.PlotEntry entry, int platformLevel) {
        // Chunk-generated layouts go back to `ensureAllLevels`, which only commits them and never
        // calls here for those layouts, so this cannot loop.
        if (entry.layout().chunkGenerated()) return ensureAllLevels(player, level);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            LOGGER.warn("[PersonalCourt] prefab runtime unavailable");
            scheduleRetry(player);
            return DeployResult.RETRYABLE_FAILURE;
        }
        BlueprintRegistrySavedData blueprints = BlueprintRegistrySavedData.get(level);
        UUID blueprintId = blueprintId(player.m_20148_(), platformLevel);
        BlueprintRecord current = blueprints.get(blueprintId);
        // The platform is already in the world, so only the level commit is applied, and its
        // result is ignored.
        if (current != null && current.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            PersonalCourtSavedData.get(level).commitExpansion(player.m_20148_(), platformLevel);
            return DeployResult.ALREADY_COMMITTED;
        }

        try {
            MinecraftServer server = level.m_7654_();
            PlatformImports imports = IMPORTS.get(server);
            // No holder means `preload` has not run for this server, and a shut-down worker means
            // `stopPreloads` has run; both surface as a retryable failure.
            if (imports == null || imports.worker.isShutdown()) {
                throw new IOException("Personal court imports unavailable");
            }
            // First attempt for this ring: the blueprint is created only once its manifest import
            // has finished.
            if (current == null) {
                StructureRef.Manifest manifest = platformManifest(
                    imports, runtime, server, new RingKey(entry.layout(), platformLevel));
                // The import is still running; the retry set brings this owner back on a later
                // check in `tickPreloads`.
                if (manifest == null) {
                    scheduleRetry(player);
                    return DeployResult.RETRYABLE_FAILURE;
                }
                blueprints.create(new BlueprintRecord(blueprintId, BlueprintLifecycle.READY,
                    manifest, "Personal Court Platform L" + platformLevel,
                    player.m_20148_(), null, 0L, null, BlueprintTraits.system()));
                current = blueprints.get(blueprintId);
            }
            // A READY blueprint that still points at a single legacy blob is re-imported as a
            // split manifest before it is deployed.
            if (current != null
                    && current.lifecycle() == BlueprintLifecycle.READY
                    && current.structure() instanceof StructureRef.Blob legacyRef) {
                CompoundTag legacy = runtime.blobs().get(legacyRef);
                if (legacy == null) {
                    throw new IOException("Missing legacy platform blob "
                        + legacyRef.blobId());
                }
                StructureRef.Manifest migrated = importCached(
                    runtime, legacy, "personal-court/legacy-l" + platformLevel);
                // The compare-and-set result is ignored; the record is read again, so a lost race
                // still ends in the READY-manifest check below.
                blueprints.compareAndSet(current.revision(),
                    current.withReadyStructure(migrated));
                current = blueprints.get(blueprintId);
            }
            // Deployment continues only with a READY record holding a manifest; any other
            // lifecycle marks the plot retryable without scheduling a retry.
            if (current == null || current.lifecycle() != BlueprintLifecycle.READY
                    || !(current.structure()
                        instanceof StructureRef.Manifest manifest)) {
                LOGGER.warn("[PersonalCourt] platform L{} is not a READY manifest: {}",
                    platformLevel, current == null ? "missing" : current.lifecycle());
                PersonalCourtSavedData.get(level).markExpansionRetryable(
                    player.m_20148_(), "Platform blueprint is "
                        + (current == null ? "missing" : current.lifecycle()));
                return DeployResult.RETRYABLE_FAILURE;
            }
            // Operation keys include the blueprint revision, for example
            // "personal_court/<owner>/platform_l2/revision_5", so a new revision yields a new
            // operation.
            String operationKey = "personal_court/" + player.m_20148_()
                + "/platform_l" + platformLevel + "/revision_" + current.revision();
            DeploymentOperationRecord operation = runtime.operations()
                .getByKey(operationKey);
            // An operation that is still running under this key is not recovered here; it goes
            // into the new request under the same key.
            if (operation != null && operation.phase().terminal()) {
                // A failed terminal operation under a READY blueprint: bump the blueprint
                // revision so the retry runs under a fresh operation key.
                if (operation.phase() == DeploymentOperationPhase.COMPLETED
                        || operation.phase()
                            == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS) {
                    throw new IOException("Completed platform operation has a READY blueprint: "
                        + operation.operationId());
                }
                // Rewriting the same manifest bumps the revision; a compare-and-set failure means
                // another writer changed the record, and that is reported as a failure.
                if (!blueprints.compareAndSet(
                        current.revision(), current.withReadyStructure(manifest))) {
                    throw new IOException(
                        "Platform blueprint changed during terminal-operation recovery");
                }
                LOGGER.warn("[PersonalCourt] retrying terminal platform operation {} "
                    + "with blueprint revision {}", operation.operationId(),
                    current.revision() + 1);
                current = blueprints.get(blueprintId);
                operationKey = "personal_court/" + player.m_20148_()
                    + "/platform_l" + platformLevel + "/revision_" + current.revision();
            }

            StructureBundleImporter importer = new StructureBundleImporter(runtime.blobs());
            // The manifest is loaded only to read its size; its first component, halved, shifts
            // the origin.
            Vec3i dimensions = importer.load(manifest).size();
            int half = dimensions.m_123341_() / 2;
            BlockPos c = PersonalCourtSavedData.center(entry);
            int platformFloorY = imports.templates.floorY(server, entry.layout());
            // The first and third coordinates are moved back by half of the first size component,
            // for example 65 / 2 = 32, and the second by the template floor offset.
            BlockPos origin = new BlockPos(
                c.m_123341_() - half, c.m_123342_() - platformFloorY,
                c.m_123343_() - half);
            // The request id is built from the owner, blueprint id, revision, dimension and ring
            // label, so a revision bump also gives a new request id.
            UUID request = PrefabRequestIdentity.stable(
                "personal-court", player.m_20148_(), blueprintId, current.revision(), level.m_46472_().m_135782_(),
                "platform_l" + platformLevel);
            DeployRequest deployment = new DeployRequest(
                new PrefabRequestContext(request, player.m_20148_(),
                    level.m_46472_().m_135782_(), ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy", "personal_court_system")),
                blueprintId, current.revision(), origin, Rotation.NONE, Rotation.NONE,
                BlockPlacementPolicy.FORCE_OVERWRITE,
                JobExecutionProfile.systemPlatform(),
                new SoulSettlement(UUID.nameUUIDFromBytes(("personal-court/"
                    + player.m_20148_() + "/" + platformLevel).getBytes(StandardCharsets.UTF_8)), 0),
                false, "personal_court_expansion", operationKey);
            long startedAt = System.nanoTime();
            operation = new PrefabRequestDispatcher(runtime)
                .submitSystem(player, level, deployment);
            if (operation.phase().terminal()) {
                // Keep the plot retryable; a terminal operation is not success
                // evidence when the durable blueprint is still READY.
                throw new IOException("Platform submission returned terminal operation "
                    + operation.operationId() + " (" + operation.phase() + ")");
            }
            LOGGER.info("[PersonalCourt] {} L{} manifest operation {} accepted through request {} in {} ms",
                entry.layout(), platformLevel, operation.operationId(), request,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
            return DeployResult.ACCEPTED;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[PersonalCourt] platform L{} submission failed", platformLevel, e);
            PersonalCourtSavedData.get(level).markExpansionRetryable(player.m_20148_(), e.getMessage());
            scheduleRetry(player);
            return DeployResult.RETRYABLE_FAILURE;
        }
    }

    /**
     * Retries are only kept while the server has an import holder; otherwise the request is
     * dropped.
     */
    private static void scheduleRetry(ServerPlayer player) {
        PlatformImports imports = IMPORTS.get(player.m_20194_());
        if (imports != null) {
            imports.retries.add(player.m_20148_());
        }
    }

    /**
     * Called when a ring's deployment completes; the level commit is attempted first, and a
     * refused out-of-order commit is logged rather than thrown.
     */
    public static void onManifestCommitted(ServerLevel level, UUID owner, int completedLevel) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(level);
        boolean accepted = data.commitExpansion(owner, completedLevel);
        if (!accepted) {
            LOGGER.warn("[PersonalCourt] refused out-of-order platform commit L{} for {}",
                completedLevel, owner);
        }
        // Further rings and client sync only happen if the owner lookup finds a player; offline
        // owners continue when `ensureAllLevels` next runs for them.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player != null) {
            // Continue with any further requested levels for an online owner.
            ensureAllLevels(player, level);
            if (accepted) {
                syncPendingSkyEvent(
                    player, data.get(owner));
            }
            PersonalCourtSyncEvents.sync(player);
        }
    }

    /**
     * Sends the sky event for the highest completed ring (capped at 2) unless
     * the player has already seen it.
     */
    public static void syncPendingSkyEvent(ServerPlayer player,
            PersonalCourtSavedData.PlotEntry entry) {
        // Only levels 1 and 2 have sky events; level 5 sends event 2, and level 0 sends nothing.
        int committed = Math.min(entry.level(), 2);
        if (committed < 1) return;
        CompoundTag persisted = player.getPersistentData();
        int seen = persisted.m_128451_(SKY_EVENT_SEEN_TAG);
        // The seen value is stored before the packet is sent, so each event goes out at most once
        // per player; with seen = 1 and level 3, event 2 is sent and stored.
        if (seen >= committed) return;
        persisted.m_128405_(SKY_EVENT_SEEN_TAG, committed);
        PacketPersonalCourtSkyEvent.send(player, committed);
    }

    /**
     * Creates the server's import holder and queues the LEGACY ring imports from level 0 to
     * MAX_LEVEL; other layouts are imported on first demand.
     */
    public static void preload(PrefabJobRuntime runtime, MinecraftServer server) {
        PlatformImports imports = IMPORTS.computeIfAbsent(server, PlatformImports::new);
        for (int level = 0; level <= PersonalCourtSavedData.MAX_LEVEL; level++) {
            imports.request(runtime, server, new RingKey(PersonalCourtLayout.LEGACY, level));
        }
    }

    /**
     * Cancels queued imports, interrupts the worker and waits up to 5 seconds; the `terminated`
     * hook then removes the holder, after which deployments report imports as unavailable.
     */
    public static void stopPreloads(MinecraftServer server) {
        PlatformImports imports = IMPORTS.get(server);
        if (imports == null) {
            return;
        }
        // Cancelling first keeps queued imports from starting on the worker while it is being shut
        // down.
        imports.manifests.values().forEach(future -> future.cancel(true));
        imports.worker.shutdownNow();
        try {
            if (!imports.worker.awaitTermination(5L, TimeUnit.SECONDS)) {
                LOGGER.error("[PersonalCourt] platform import worker exceeded its stop deadline");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller after the wait is cut short.
            Thread.currentThread().interrupt();
        }
    }

    public static void tickPreloads(MinecraftServer server) {
        PlatformImports imports = IMPORTS.get(server);
        // Runs only when the retry set is non-empty and the value read from the server is a
        // multiple of 100, limiting how often retries fire.
        if (imports == null || imports.retries.isEmpty() || server.m_129921_() % 100 != 0) return;
        ServerLevel level = server.m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (level == null) return;
        // The set is copied and cleared before the loop because `ensureAllLevels` can add owners
        // back through `scheduleRetry`, which would otherwise change the set while it is being
        // iterated; owners who are not found are dropped.
        Set<UUID> retry = Set.copyOf(imports.retries);
        imports.retries.clear();
        for (UUID owner : retry) {
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            if (player != null) {
                ensureAllLevels(player, level);
            }
        }
    }

    /**
     * Never blocks: returns null while the import runs and the finished manifest once done. A
     * failed import is removed from the map and rethrown as `IOException`.
     */
    @Nullable
    private static StructureRef.Manifest platformManifest(PlatformImports imports,
            PrefabJobRuntime runtime, MinecraftServer server, RingKey key) throws IOException {
        Future<StructureRef.Manifest> future = imports.request(runtime, server, key);
        if (!future.isDone()) {
            return null;
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Removing with the failed future as the expected value means the next request
            // resubmits the import, without deleting a newer future.
            imports.manifests.remove(key, future);
            throw new IOException("Platform manifest import failed for " + key, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted reading platform manifest for " + key, e);
        }
    }

    /**
     * Reuses an earlier split of the same source when its cached bundle still loads, and otherwise
     * splits the source into 32x32x32 pieces and records the result.
     */
    private static StructureRef.Manifest importCached(PrefabJobRuntime runtime, CompoundTag source,
                                                      String cacheNamespace) throws IOException {
        String fingerprint = StructureImportIndex.sourceFingerprint(source);
        // The key joins namespace, splitter version, piece size and source fingerprint, for
        // example "personal-court/platform-l3/split-v1/32x32x32/<fingerprint>", so a changed
        // template or splitter version misses the cache.
        String cacheKey = cacheNamespace + "/split-v" + PLATFORM_SPLITTER_VERSION
            + "/32x32x32/" + fingerprint;
        // The import index lives next to the blob store directory.
        StructureImportIndex index = new StructureImportIndex(
            runtime.blobs().directory().getParent().resolve("structure_imports"));
        StructureBundleImporter importer = new StructureBundleImporter(runtime.blobs());
        StructureRef.Manifest cached = index.load(cacheKey);
        if (cached != null) {
            try {
                // Loading validates the cached bundle; an incomplete one is rebuilt.
                importer.load(cached);
                return cached;
            } catch (IOException stale) {
                LOGGER.warn("[PersonalCourt] cached manifest {} is incomplete; rebuilding",
                    cached.blobId());
            }
        }
        // Reached on a cache miss or a stale entry; saving overwrites the entry under the same
        // key.
        StructureRef.Manifest imported =
            importer.importStructure(source, new Vec3i(32, 32, 32)).reference();
        index.save(cacheKey, imported);
        return imported;
    }

    /**
     * The master template wins whenever it has the ring; otherwise the bundled file for that level
     * is used, and that fallback does not depend on the layout.
     */
    private static CompoundTag loadRingTemplate(PersonalCourtMasterTemplate templates,
            MinecraftServer server, RingKey key) throws IOException {
        CompoundTag masterRing =
            templates.ring(server, key.layout(), key.level());
        if (masterRing != null) {
            return masterRing;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", TEMPLATE_PREFIX + key.level() + ".nbt");
        Optional<Resource> resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) {
            throw new IOException("Missing platform template: " + id);
        }
        try (InputStream input = resource.get().m_215507_()) {
            CompoundTag source = NbtIo.m_128939_(input);
            // A missing resource and a null read both throw, so callers never receive a null
            // template.
            if (source == null) {
                throw new IOException("Template NBT is empty: " + id);
            }
            return source;
        }
    }
}
