/*
 * Builds each player's personal court platform one level at a time, and deploys each level as a
 * prefab blueprint. ensureAllLevels places a landing pad while level 0 is not deployed. It then
 * sends the lowest undeployed level, up to the requested one, to deployLevel. deployLevel turns a
 * ring template into a chunked manifest, registers a READY blueprint and submits a system deploy
 * request. onManifestCommitted records a finished level and calls ensureAllLevels again, so the
 * levels advance in order. Manifests come from a per-server cache, from background futures that
 * tickPreloads polls, or from a direct import; owners who had to wait wait in RETRIES until the
 * next tick.
 */
package com.renvivel.goeticlegacy.common.personal;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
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

public final class PersonalCourtPlatforms {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalCourtPlatforms.class);
    /**
     * The level number and ".nbt" are appended, so level 2 reads
     * "structures/personal_court/platform_l2.nbt" in the goeticlegacy namespace; it is used only
     * when the master template has no ring for that level.
     */
    private static final String TEMPLATE_PREFIX = "structures/personal_court/platform_l";
    private static final BlockState PAD_STATE = Blocks.f_152555_.m_49966_();
    /**
     * The pad loops run from -PAD_RADIUS up to PAD_RADIUS - 1 on both axes, so it covers a square
     * of 2 * PAD_RADIUS columns on each side.
     */
    private static final int PAD_RADIUS = PersonalCourtSavedData.LEVEL_RADII[0];
    /**
     * This is part of every import index key; raising it makes earlier saved entries unreachable,
     * so every platform is split again.
     */
    private static final int PLATFORM_SPLITTER_VERSION = 1;

    /**
     * The player's persistent data holds the highest sky event level already sent here, so each
     * event is sent only once per player.
     */
    private static final String SKY_EVENT_SEEN_TAG = "GoeticLegacyPersonalCourtSkyEventSeen";

    /**
     * These are weak maps keyed by server, so a stopped server can still be collected. The inner
     * HashMaps are not thread safe, so every compound read or update holds the outer map's lock
     * through synchronized blocks.
     */
    private static final Map<MinecraftServer, Map<Integer, StructureRef.Manifest>> MANIFEST_CACHE = Collections
            .synchronizedMap(new WeakHashMap<>());
    /**
     * This holds one future per level. A finished future stays here, and tickPreloads copies its
     * result into MANIFEST_CACHE on every pass.
     */
    private static final Map<MinecraftServer, Map<Integer, CompletableFuture<StructureRef.Manifest>>> PRELOADS = Collections
            .synchronizedMap(new WeakHashMap<>());
    /**
     * Owners whose deployment had to wait for a preload that was still running; tickPreloads
     * removes the whole set each pass and retries them.
     */
    private static final Map<MinecraftServer, Set<UUID>> RETRIES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A single daemon thread runs the imports one after another and does not keep the JVM alive at
     * shutdown.
     */
    private static final ExecutorService IMPORT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "goeticlegacy-platform-manifest-import");
        thread.setDaemon(true);
        return thread;
    });

    private PersonalCourtPlatforms() {
    }

    /**
     * Every registry lookup and deployment for a level derives its id through this, keyed by the
     * owner UUID and the level.
     */
    static UUID blueprintId(UUID owner, int level) {
        return PersonalCourtDeploymentIds.platformBlueprint(owner, level);
    }

    /**
     * The loop returns after the first undeployed level, so each call submits at most one level.
     * For example, with requestedLevel 2 and levels 0 and 1 deployed, only level 2 is submitted.
     * When every level is already deployed, nothing happens; later levels wait for
     * onManifestCommitted to call back in.
     */
    public static void ensureAllLevels(ServerPlayer player, ServerLevel courtLevel) {
        PersonalCourtSavedData.PlotEntry entry = PersonalCourtSavedData.get(courtLevel).allocate(player.m_20148_());
        UUID l0Id = blueprintId(player.m_20148_(), 0);
        BlueprintRecord l0 = BlueprintRegistrySavedData.get(courtLevel).get(l0Id);
        // The pad is applied again on every call until the level 0 blueprint reaches DEPLOYED.
        if (l0 == null || l0.lifecycle() != BlueprintLifecycle.DEPLOYED) {
            placeLandingPad(courtLevel, player.m_20148_(), entry);
        }
        for (int level = 0; level <= entry.requestedLevel(); level++) {
            UUID id = blueprintId(player.m_20148_(), level);
            BlueprintRecord existing = BlueprintRegistrySavedData.get(courtLevel).get(id);
            if (existing == null || existing.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                deployLevel(player, courtLevel, entry, level);
                return;
            }
        }
    }

    /**
     * Adds one mutation per column at the plot center's height, 4 * PAD_RADIUS² in all (radius 8
     * gives 256). The mutations are applied under the level 0 blueprint id; conflicts are only
     * counted and logged, and the method does not retry.
     */
    private static void placeLandingPad(ServerLevel level, UUID owner, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos center = PersonalCourtSavedData.center(entry);
        ArrayList<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>();
        for (int dx = -PAD_RADIUS; dx < PAD_RADIUS; dx++) {
            for (int dz = -PAD_RADIUS; dz < PAD_RADIUS; dz++) {
                mutations.add(new PrefabWorldMutator.BlockMutation(
                        center.m_7918_(dx, 0, dz), null, PAD_STATE, null));
            }
        }
        PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, blueprintId(owner, 0), mutations);
        if (!result.successful()) {
            LOGGER.warn("[PersonalCourt] landing pad placement conflicts: {}", result.conflicts().size());
        }
    }

    /**
     * Returns ACCEPTED once the request has been submitted, not once the blocks are placed.
     * Completion arrives later through onManifestCommitted.
     */
    public static DeployResult deployLevel(ServerPlayer player, ServerLevel courtLevel,
                                           PersonalCourtSavedData.PlotEntry entry, int level) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            LOGGER.warn("[PersonalCourt] prefab runtime unavailable");
            return DeployResult.RETRYABLE_FAILURE;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(courtLevel);
        UUID blueprintId = blueprintId(player.m_20148_(), level);
        BlueprintRecord record = registry.get(blueprintId);
        // An already deployed level is committed again, so the plot's saved level catches up even
        // if an earlier commit was lost.
        if (record != null && record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            PersonalCourtSavedData.get(courtLevel).commitExpansion(player.m_20148_(), level);
            return DeployResult.ALREADY_COMMITTED;
        }
        try {
            // A null manifest means the level's preload is still running. The owner is queued for
            // tickPreloads, and no record is created, so the next attempt starts from scratch.
            if (record == null) {
                StructureRef.Manifest manifest = platformManifest(runtime, player.m_20194_(), level);
                if (manifest == null) {
                    synchronized (RETRIES) {
                        RETRIES.computeIfAbsent(player.m_20194_(), ignored -> new HashSet<>()).add(player.m_20148_());
                    }
                    return DeployResult.RETRYABLE_FAILURE;
                }
                registry.create(new BlueprintRecord(
                        blueprintId,
                        BlueprintLifecycle.READY,
                        manifest,
                        "Personal Court Platform L" + level,
                        player.m_20148_(),
                        null,
                        0L,
                        null,
                        BlueprintTraits.system()));
                // The record is read back to pick up the revision the registry assigned to it.
                record = registry.get(blueprintId);
            }
            // A READY record that still holds a single blob is split into a manifest under a
            // legacy namespace. compareAndSet on the old revision keeps a concurrent change from
            // being overwritten. If that swap fails, the re-read record still holds the blob and
            // the next check returns RETRYABLE_FAILURE.
            if (record != null && record.lifecycle() == BlueprintLifecycle.READY
                    && record.structure() instanceof StructureRef.Blob legacyBlob) {
                CompoundTag legacy = runtime.blobs().get(legacyBlob);
                if (legacy == null) {
                    throw new IOException("Missing legacy platform blob " + legacyBlob.blobId());
                }
                StructureRef.Manifest migrated = importCached(runtime, legacy,
                        "personal-court/legacy-l" + level);
                registry.compareAndSet(record.revision(), record.withReadyStructure(migrated));
                record = registry.get(blueprintId);
            }
            // Besides the type check, this binds the manifest used below; any other lifecycle or
            // structure type is treated as retryable.
            if (record == null || record.lifecycle() != BlueprintLifecycle.READY
                    || !(record.structure() instanceof StructureRef.Manifest manifest)) {
                LOGGER.warn("[PersonalCourt] platform L{} is not a READY manifest", level);
                return DeployResult.RETRYABLE_FAILURE;
            }
            // The origin centers the structure on the plot, using the X size for both axes. For
            // example, size X 33 gives half 16, and center (100, y, 200) gives origin X 84, Z 184.
            // The origin Y is 64 minus floorY, so floorY 3 gives 61.
            Vec3i size = new StructureBundleImporter(runtime.blobs()).load(manifest).size();
            int half = size.m_123341_() / 2;
            BlockPos center = PersonalCourtSavedData.center(entry);
            int floorY = PersonalCourtMasterTemplate.floorY(player.m_20194_());
            BlockPos origin = new BlockPos(center.m_123341_() - half, 64 - floorY, center.m_123343_() - half);
            // The revision is part of both the operation key and the stable request id. Submitting
            // the same revision again reproduces both, while a new revision gets distinct ones.
            String operationKey = "personal_court/" + player.m_20148_() + "/platform_l" + level
                    + "/revision_" + record.revision();
            UUID requestId = PrefabRequestIdentity.stable("personal-court", player.m_20148_(),
                    blueprintId, record.revision(), courtLevel.m_46472_().m_135782_(),
                    "platform_l" + level);
            // Platforms overwrite whatever is already in place. The settlement id is a name-based
            // UUID built from the owner and the level, so it is the same on every attempt at that
            // level.
            DeployRequest request = new DeployRequest(
                    new PrefabRequestContext(requestId, player.m_20148_(),
                            courtLevel.m_46472_().m_135782_(), ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy", "personal_court_system")),
                    blueprintId,
                    record.revision(),
                    origin,
                    Rotation.NONE,
                    Rotation.NONE,
                    BlockPlacementPolicy.FORCE_OVERWRITE,
                    JobExecutionProfile.systemPlatform(),
                    new SoulSettlement(UUID.nameUUIDFromBytes(
                            ("personal-court/" + player.m_20148_() + "/" + level)
                                    .getBytes(StandardCharsets.UTF_8)), 0),
                    false,
                    "personal_court_expansion",
                    operationKey);
            DeploymentOperationRecord operation = new PrefabRequestDispatcher(runtime)
                    .submitSystem(player, courtLevel, request);
            LOGGER.info("[PersonalCourt] manifest operation {} accepted through request {}",
                    operation.operationId(), requestId);
            return DeployResult.ACCEPTED;
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("[PersonalCourt] platform L{} submission failed", level, failure);
            PersonalCourtSavedData.get(courtLevel).markExpansionRetryable(
                    player.m_20148_(), failure.getMessage());
            return DeployResult.RETRYABLE_FAILURE;
        }
    }

    /**
     * A commit that does not advance is logged, but an online player still goes through
     * ensureAllLevels and a sync. The sky event is sent only after a real advance; for an offline
     * owner, only the saved data changes.
     */
    public static void onManifestCommitted(ServerLevel courtLevel, UUID owner, int level) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(courtLevel);
        boolean advanced = data.commitExpansion(owner, level);
        if (!advanced) {
            LOGGER.warn("[PersonalCourt] refused out-of-order platform commit L{} for {}", level, owner);
        }
        ServerPlayer player = courtLevel.m_7654_().m_6846_().m_11259_(owner);
        if (player != null) {
            ensureAllLevels(player, courtLevel);
            if (advanced) {
                syncPendingSkyEvent(player, data.get(owner));
            }
            PersonalCourtSyncEvents.sync(player);
        }
    }

    /**
     * completed is capped at 2. For example, entry level 5 with seen 1 stores 2 and then sends 2.
     * Level 0 sends nothing, and seen 2 blocks every repeat. The tag is written before the packet
     * is sent.
     */
    public static void syncPendingSkyEvent(ServerPlayer player, PersonalCourtSavedData.PlotEntry entry) {
        int completed = Math.min(entry.level(), 2);
        if (completed < 1) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        int seen = persistent.m_128451_(SKY_EVENT_SEEN_TAG);
        if (seen >= completed) {
            return;
        }
        persistent.m_128405_(SKY_EVENT_SEEN_TAG, completed);
        PacketPersonalCourtSkyEvent.send(player, completed);
    }

    /**
     * ACCEPTED means submitted, ALREADY_COMMITTED means the blueprint was already deployed, and
     * RETRYABLE_FAILURE covers every case where a later call may succeed.
     */
    public enum DeployResult {ACCEPTED, ALREADY_COMMITTED, RETRYABLE_FAILURE}

    /**
     * Starts imports for levels 0 through 5 on the import thread. computeIfAbsent keeps any future
     * that already exists, so calling this again starts no duplicates. An IOException is wrapped
     * in a CompletionException so that join surfaces it.
     */
    public static void preload(PrefabJobRuntime runtime, MinecraftServer server) {
        synchronized (PRELOADS) {
            Map<Integer, CompletableFuture<StructureRef.Manifest>> perServer = PRELOADS.computeIfAbsent(server,
                    ignored -> new HashMap<>());
            for (int level = 0; level <= 5; level++) {
                int requested = level;
                perServer.computeIfAbsent(level, ignored -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return platformManifestDirect(runtime, server, requested);
                    } catch (IOException failure) {
                        throw new CompletionException(failure);
                    }
                }, IMPORT_EXECUTOR));
            }
        }
    }

    /**
     * cancel(true) on a CompletableFuture only completes it as cancelled; an import that is
     * already running keeps going on its thread. The three maps are cleared one after another,
     * each under its own lock.
     */
    public static void stopPreloads(MinecraftServer server) {
        synchronized (PRELOADS) {
            Map<Integer, CompletableFuture<StructureRef.Manifest>> futures = PRELOADS.remove(server);
            if (futures != null) {
                for (CompletableFuture<StructureRef.Manifest> future : futures.values()) {
                    future.cancel(true);
                }
            }
        }
        synchronized (RETRIES) {
            RETRIES.remove(server);
        }
        synchronized (MANIFEST_CACHE) {
            MANIFEST_CACHE.remove(server);
        }
    }

    /**
     * Iterates over a copy of the server entries while holding the PRELOADS lock. A failed future
     * is replaced in place with a new import that uses the runtime active at that moment.
     * Unfinished futures are skipped until a later pass.
     */
    public static void tickPreloads() {
        synchronized (PRELOADS) {
            for (Map.Entry<MinecraftServer, Map<Integer, CompletableFuture<StructureRef.Manifest>>> serverEntry : new ArrayList<>(PRELOADS.entrySet())) {
                MinecraftServer server = serverEntry.getKey();
                for (Map.Entry<Integer, CompletableFuture<StructureRef.Manifest>> entry : serverEntry.getValue().entrySet()) {
                    CompletableFuture<StructureRef.Manifest> future = entry.getValue();
                    if (!future.isDone()) {
                        continue;
                    }
                    try {
                        StructureRef.Manifest manifest = future.join();
                        synchronized (MANIFEST_CACHE) {
                            MANIFEST_CACHE.computeIfAbsent(server, ignored -> new HashMap<>()).put(entry.getKey(), manifest);
                        }
                    } catch (CompletionException failure) {
                        LOGGER.error("[PersonalCourt] background platform L{} import failed; retrying", entry.getKey(), failure.getCause());
                        int requested = entry.getKey();
                        entry.setValue(CompletableFuture.supplyAsync(() -> {
                            try {
                                return platformManifestDirect(PrefabJobRuntime.active(), server, requested);
                            } catch (IOException retryFailure) {
                                throw new CompletionException(retryFailure);
                            }
                        }, IMPORT_EXECUTOR));
                    }
                }
                // The queue is taken before the retries run, so a deployLevel that still has to
                // wait adds the owner to a fresh set for the next pass. Owners who are offline, or
                // whose court level is not loaded, are dropped.
                Set<UUID> retry;
                synchronized (RETRIES) {
                    retry = RETRIES.remove(server);
                }
                if (retry == null) {
                    continue;
                }
                for (UUID owner : retry) {
                    ServerPlayer player = server.m_6846_().m_11259_(owner);
                    ServerLevel court = server.m_129880_(PersonalCourtSavedData.LEVEL_KEY);
                    if (player != null && court != null) {
                        ensureAllLevels(player, court);
                    }
                }
            }
        }
    }

    /**
     * Looks up the cache first, then the level's preload future. A future that is still running
     * yields null so the caller waits. A failed future becomes an IOException, and a finished one
     * returns its manifest. With no future at all, the import runs synchronously on the caller's
     * thread.
     */
    @Nullable
    private static StructureRef.Manifest platformManifest(PrefabJobRuntime runtime, MinecraftServer server, int level)
            throws IOException {
        // computeIfAbsent also creates the empty inner map for a server the first time it is seen.
        synchronized (MANIFEST_CACHE) {
            StructureRef.Manifest cached = MANIFEST_CACHE.computeIfAbsent(server, ignored -> new HashMap<>()).get(level);
            if (cached != null) {
                return cached;
            }
        }
        synchronized (PRELOADS) {
            CompletableFuture<StructureRef.Manifest> future = PRELOADS.computeIfAbsent(server, ignored -> new HashMap<>()).get(level);
            if (future != null) {
                if (!future.isDone()) {
                    return null;
                }
                try {
                    return future.join();
                } catch (CompletionException failure) {
                    throw new IOException("platform manifest preload failed", failure.getCause());
                }
            }
        }
        return platformManifestDirect(runtime, server, level);
    }

    /**
     * Returns null only when loadRingTemplate does; in every other case the imported manifest is
     * also stored in MANIFEST_CACHE for this server and level.
     */
    @Nullable
    private static StructureRef.Manifest platformManifestDirect(PrefabJobRuntime runtime, MinecraftServer server,
                                                                int level) throws IOException {
        CompoundTag source = loadRingTemplate(server, level);
        if (source == null) {
            return null;
        }
        StructureRef.Manifest imported = importCached(runtime, source, "personal-court/platform-l" + level);
        synchronized (MANIFEST_CACHE) {
            MANIFEST_CACHE.computeIfAbsent(server, ignored -> new HashMap<>()).put(level, imported);
        }
        return imported;
    }

    /**
     * The key combines the namespace, the splitter version, the 32-block cell size and the source
     * fingerprint, for example "personal-court/platform-l3/split-v1/32x32x32/" followed by the
     * fingerprint. The index is stored in a structure_imports folder next to the blob directory.
     */
    private static StructureRef.Manifest importCached(PrefabJobRuntime runtime, CompoundTag source,
                                                      String namespace) throws IOException {
        String fingerprint = StructureImportIndex.sourceFingerprint(source);
        String key = namespace + "/split-v" + PLATFORM_SPLITTER_VERSION + "/32x32x32/" + fingerprint;
        StructureImportIndex index = new StructureImportIndex(runtime.blobs().directory().getParent()
                .resolve("structure_imports"));
        StructureBundleImporter importer = new StructureBundleImporter(runtime.blobs());
        StructureRef.Manifest cached = index.load(key);
        // A saved manifest is reused only if every part of it can still be loaded; an IOException
        // causes a fresh import that replaces the index entry.
        if (cached != null) {
            try {
                importer.load(cached);
                return cached;
            } catch (IOException stale) {
                LOGGER.warn("[PersonalCourt] cached manifest {} is incomplete; rebuilding", cached.blobId());
            }
        }
        // Splits the source into 32×32×32 cells and saves the result under the key, so identical
        // sources are imported only once.
        StructureRef.Manifest imported = importer.importStructure(source, new Vec3i(32, 32, 32)).reference();
        index.save(key, imported);
        return imported;
    }

    /**
     * A ring from the master template takes priority. Otherwise the bundled NBT resource is read,
     * and a missing or empty resource raises an IOException; the stream is closed by
     * try-with-resources.
     */
    @Nullable
    private static CompoundTag loadRingTemplate(MinecraftServer server, int level) throws IOException {
        CompoundTag masterRing = PersonalCourtMasterTemplate.ring(server, level);
        if (masterRing != null) {
            return masterRing;
        }
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                TEMPLATE_PREFIX + level + ".nbt");
        Optional<Resource> optional = server.m_177941_().m_213713_(path);
        if (optional.isEmpty()) {
            throw new IOException("Missing platform template: " + path);
        }
        try (InputStream input = optional.get().m_215507_()) {
            CompoundTag nbt = NbtIo.m_128939_(input);
            if (nbt == null) {
                throw new IOException("Template NBT is empty: " + path);
            }
            return nbt;
        }
    }
}
