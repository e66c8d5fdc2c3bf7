package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs prefab capture-remove jobs and manifest retractions for one server. Public entry points are
 * synchronized, so the journals and the in-memory maps below are changed under this instance's
 * lock.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final MinecraftServer server;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore retractionResults;
    private final CurrentWorldRetractionEngine captureEngine;
    private final ManifestRetractionStore manifestRetractions;
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    /**
     * Job ids whose capture-remove has fully finished, including the registry commit and completed
     * sync.
     */
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    /**
     * Jobs in either of these two sets tick without create visuals. finishChunkCaptureRemove
     * checks only recoveredJobs before sending the end visual.
     */
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();

    /**
     * Per-job stall tracking, kept only in memory. It restarts empty with each new instance.
     */
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();

    /**
     * Holds the last progress fingerprint, when it last changed, when a stall warning was last
     * logged, and the last logged wait reason.
     */
    private record CaptureProgressWatch(
            long fingerprint, long lastProgressNanos, long lastWarningNanos, String waitReason) {
        /**
         * A fresh watch has no wait reason, so the next non-empty reason always counts as a
         * change.
         */
        CaptureProgressWatch(long fingerprint, long progress, long warning) {
            this(fingerprint, progress, warning, "");
        }
    }

    /**
     * Idempotent on jobId. A repeat request must match the stored type, blueprint, actor and
     * dimension, or it throws. A match rebuilds the chunk scopes and reserves the result intent
     * again, then returns the stored record. Validation and the overlap check run only for new
     * ids.
     */
    public synchronized PrefabJobRecord beginChunkCaptureRemove(ServerLevel level, UUID jobId, UUID blueprintId,
            UUID actorId, String captureId, String displayName, BlockPos min, BlockPos max,
            SoulSettlement settlement, JobExecutionProfile profile, boolean captureAllEntities,
            boolean captureDecorativeEntities)
            throws IOException {
        PrefabJobRecord duplicate = coordinator.get(jobId);
        if (duplicate != null) {
            if (duplicate.type() != JobType.CAPTURE_REMOVE || !duplicate.blueprintId().equals(blueprintId)
                    || !duplicate.actorId().equals(actorId)
                    || !duplicate.dimension().equals(level.m_46472_().m_135782_())) {
                throw new IOException("request id collides with a different prefab Job");
            }
            List<ScopeBaselineRecord> repairScopes = new ArrayList<>();
            int repairIndex = 0;
            // The arithmetic shift floors toward negative infinity, so x = -1 falls in chunk -1.
            // Each scope is the request clipped to one chunk column, with the full requested y
            // range. For example, min.x 10 and max.x 20 give chunk 0 (x 10..15) and chunk 1 (x
            // 16..20).
            for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
                for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                            Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                            max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                    // The product is taken in long and narrowed exactly, so an oversized scope
                    // throws ArithmeticException instead of wrapping. For example, 6 x 5 x 16
                    // gives 480, which is passed for both count fields.
                    int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                    repairScopes.add(new ScopeBaselineRecord(jobId, repairIndex++, chunk, bounds, total, total,
                            List.of()));
                }
            }
            captureTasks.prepare(jobId, repairScopes);
            retractionResults.beginOrGet(jobId, 0L);
            return duplicate;
        }
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox requestedBounds = new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_(), max.m_123342_(), max.m_123343_());
        if (overlapsManifestRetraction(level.m_46472_().m_135782_(), requestedBounds)) {
            throw new IOException("capture region overlaps an active manifest retraction");
        }
        // Bounds are inclusive, so min 0 and max 15 give a size of 16. This assumes min <= max on
        // every axis.
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        // Intent blob used as the job's source: capture size, capture id and display name.
        CompoundTag intent = new CompoundTag();
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.m_128679_(sx));
        sizeTag.add(IntTag.m_128679_(sy));
        sizeTag.add(IntTag.m_128679_(sz));
        intent.m_128365_("size", sizeTag);
        intent.m_128359_("GoeticLegacyCaptureId", captureId);
        intent.m_128359_("GoeticLegacyDisplayName", displayName);
        StructureRef.Blob intentRef = blobs.put(intent);
        StructureTransform transform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE,
                new Vec3i(sx, sy, sz));
        PrefabJobRecord record = new PrefabJobRecord(jobId, blueprintId, actorId, JobType.CAPTURE_REMOVE,
                JobPhase.PREPARED, level.m_46472_().m_135782_(), requestedBounds, intentRef, null, transform, 0L,
                0, 0, profile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement, List.of(),
                captureAllEntities, captureDecorativeEntities);
        // Chunk scopes and the result intent are written only after the coordinator accepts the
        // job. A rejected begin throws before touching captureTasks.
        PrefabJobCoordinator.BeginResult begun = coordinator.begin(record);
        if (!begun.started()) throw new IOException("capture removal rejected: " + begun.reason());
        List<ScopeBaselineRecord> scopes = new ArrayList<>();
        int index = 0;
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                        Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                        max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                scopes.add(new ScopeBaselineRecord(jobId, index++, chunk, bounds, total, total, List.of()));
            }
        }
        captureTasks.prepare(jobId, scopes);
        retractionResults.beginOrGet(jobId, 0L);
        return record;
    }

    /**
     * Handles at most one pending chunk step per call. The job is re-read from the coordinator
     * because the passed record may be stale. A COMMITTING job resumes straight into finish.
     */
    private void tickChunkCaptureRemove(ServerLevel level, PrefabJobRecord input, int callerBudget)
            throws IOException {
        PrefabJobRecord job = coordinator.get(input.jobId());
        if (job == null) return;
        boolean visualsEnabled = job.executionProfile().effectsEnabled()
                && !recoveredJobs.contains(job.jobId()) && !suppressedVisualJobs.contains(job.jobId());
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        if (job.phase() == JobPhase.COMMITTING) {
            finishChunkCaptureRemove(level, job);
            return;
        }
        if (job.phase() != JobPhase.APPLYING) return;
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(job.jobId());
        // Any task still waiting on its entity payload blocks the whole job for this tick. The
        // operation is released and the read cache cleared before returning, so the next tick
        // reloads.
        for (CaptureChunkTaskRecord task : all) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.clearReadCache();
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        if (visualsEnabled) manifestVisuals.beginCreate(level, job, all.size());
        // Tasks are stepped in load order. Only the first one that isn't DONE is touched.
        CaptureChunkTaskRecord pending = all.stream()
                .filter(t -> t.phase() != CaptureChunkPhase.DONE).findFirst().orElse(null);
        if (pending == null) {
            RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
            if (intent == null) throw new IOException("capture intent missing");
            // The manifest is published only once. A retry after a crash between publish and
            // transition reuses the stored result.
            if (intent.result() == null) {
                retractionResults.publish(job.jobId(), captureEngine.buildCreateManifest(job.transform(), all));
            }
            job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
            finishChunkCaptureRemove(level, job);
            return;
        }
        // If this check on the pending chunk's coordinates fails, nothing happens this tick and
        // the same task is retried later.
        if (!level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)) return;
        // The caller budget is raised to at least 1, so a zero or negative budget still makes
        // progress.
        CurrentWorldRetractionEngine.StepResult stepped = captureEngine.stepCreate(level, pending,
                manifestBlockBudget(Math.max(1, callerBudget), job.executionProfile()),
                job.captureAllEntities(), job.captureDecorativeEntities(), job.actorId());
        if (!stepped.waitReason().isEmpty()) {
            captureTasks.releaseOperation(job.jobId());
            captureEngine.clearReadCache();
            observeCaptureWait(job, stepped.task(), stepped.waitReason());
            return;
        }
        if (visualsEnabled) manifestVisuals.created(level, job, pending, stepped.removedBlocks(), all.size());
        observeCaptureProgress(job, stepped.task());
    }

    /**
     * May run more than once for the same job. A missing blueprint is created. An existing one
     * counts as committed only if it is READY with the same published structure, otherwise this
     * throws. The move to COMPLETED happens only from COMMITTING.
     */
    private void finishChunkCaptureRemove(ServerLevel level, PrefabJobRecord job) throws IOException {
        for (CaptureChunkTaskRecord task : captureTasks.loadOperation(job.jobId())) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.clearReadCache();
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
        if (intent == null || intent.result() == null) {
            throw new IOException("capture result missing");
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(job.blueprintId());
        // Display name and other metadata come from the intent blob written at begin. A source
        // that isn't a blob is treated as missing.
        CompoundTag metadata = job.source() instanceof StructureRef.Blob ref ? blobs.get(ref) : null;
        if (metadata == null) throw new IOException("capture metadata missing");
        boolean committed;
        if (current == null) {
            committed = registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
                    intent.result(), metadata.m_128461_("GoeticLegacyDisplayName"), job.actorId(), null, 0L));
        } else {
            committed = current.lifecycle() == BlueprintLifecycle.READY
                    && current.structure().equals(intent.result());
        }
        if (!committed) throw new IOException("capture blueprint commit changed");
        LOGGER.info("[PrefabBlueprintSync] CREATE authority committed: playerUuid={}, jobId={}, blueprintId={}, structureType={}, displayName={}, jobPhase={}",
                job.actorId(), job.jobId(), job.blueprintId(), intent.result().getClass().getSimpleName(),
                metadata.m_128461_("GoeticLegacyDisplayName"), job.phase());
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        if (job.executionProfile().effectsEnabled() && !recoveredJobs.contains(job.jobId())) {
            manifestVisuals.end(level, job.jobId(), job.bounds().m_162394_(),
                    PacketPrefabVisualEnd.Result.COMPLETED);
        }
        captureTasks.releaseOperation(job.jobId());
        syncCompletedCaptureRemove(level, job, metadata);
        reconciledTerminalJobs.add(job.jobId());
    }

    /**
     * Logs a legacy wait when the job's position changes, the reason changes, or 60 s have passed
     * since the last log. For example, phase ordinal 2, quarantine cursor 3 and cursor 5 give
     * (2<<48)^(3<<24)^5. XOR lets large cursors overlap bits, so this only detects change.
     */
    private void observeLegacyWait(PrefabJobRecord job, String reason) {
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        long signature = ((long) job.phase().ordinal() << 48) ^ ((long) job.quarantineCursor() << 24)
                ^ job.cursor();
        if (previous == null || previous.fingerprint() != signature
                || !previous.waitReason().equals(reason)
                || now - previous.lastWarningNanos() >= 60_000_000_000L) {
            LOGGER.info("Legacy prefab {} waiting at {}/{}: {}", job.jobId(),
                    job.quarantineCursor(), job.cursor(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(signature, now, now, reason));
        }
    }

    /**
     * Progress is recorded first, because a new fingerprint resets the stored reason to empty.
     * That makes the first wait after any progress always logged. A repeated identical reason
     * isn't logged again.
     */
    private void observeCaptureWait(PrefabJobRecord job, CaptureChunkTaskRecord task, String reason) {
        observeCaptureProgress(job, task);
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        if (previous != null && !previous.waitReason().equals(reason)) {
            LOGGER.info("Capture/remove {} waiting: {}", job.jobId(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(previous.fingerprint(),
                    previous.lastProgressNanos(), previous.lastWarningNanos(), reason));
        }
    }

    private void observeCaptureProgress(PrefabJobRecord job, CaptureChunkTaskRecord task) {
        // Packs task phase, index, scan cursor and entry indexes into one long by shift and XOR.
        // The fields can overlap, so two states may collide. Part indexes are not included.
        long fingerprint = ((long) task.phase().ordinal() << 56) ^ ((long) task.taskIndex() << 40)
                ^ ((long) task.scanCursor() << 16) ^ task.candidateEntryIndex()
                ^ ((long) task.cleanupEntryIndex() << 24);
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        // Any fingerprint change counts as progress and resets both timestamps.
        if (previous == null || previous.fingerprint() != fingerprint) {
            captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint, now, now));
            return;
        }
        // A job with no progress warns at most once per 60 s. The stall time is counted from the
        // last fingerprint change.
        if (now - previous.lastWarningNanos() < 60_000_000_000L) return;
        LOGGER.warn("Capture/remove {} stalled for {}s; jobPhase={}, task={}, chunk={}, taskPhase={}, scan={}/{}, candidate={}:{}, cleanup={}:{}, skippedSafe={}, lastError={}",
                job.jobId(), (now - previous.lastProgressNanos()) / 1_000_000_000L, job.phase(),
                task.taskIndex(), task.chunk(), task.phase(), task.scanCursor(), task.totalPositions(),
                task.candidatePartIndex(), task.candidateEntryIndex(), task.cleanupPartIndex(),
                task.cleanupEntryIndex(), task.skippedSafe(), task.lastError());
        captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint,
                previous.lastProgressNanos(), now, previous.waitReason()));
    }

    /**
     * Defaults: no all-entity capture, decorative entities captured, per-deployment rather than
     * whole-box tasks.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement,
            JobExecutionProfile executionProfile) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile, false);
    }

    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile,
                captureAllEntities, true);
    }

    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, settlement, executionProfile,
                captureAllEntities, captureDecorativeEntities, false);
    }

    public synchronized ManifestRetractionRecord beginManifestRetraction(DeploymentOperationRecord deployment,
            UUID retractionId, UUID actorId, SoulSettlement settlement, JobExecutionProfile executionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities, boolean captureWholeBox) throws IOException {
        if (EncounterPrefabService.isEncounterOperation(deployment)) {
            throw new IOException("Encounter source requires owned retraction adapter");
        }
        // A deployment that is rolling back or rolled back must pass requireSafeClearRollback
        // before any retraction is considered.
        if (deployment.phase() == DeploymentOperationPhase.ROLLING_BACK
                || deployment.phase() == DeploymentOperationPhase.ROLLED_BACK) {
            requireSafeClearRollback(deployment);
        }
        // The first match in iteration order wins. The same retraction id must belong to the same
        // deployment and actor. A FAILED or CONFLICTED whole-box retraction of this deployment
        // blocks a new one. Any non-terminal retraction of the deployment is returned instead of
        // creating a second, even under a different id.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)) {
                if (!existing.deploymentOperationId().equals(deployment.operationId())
                        || !existing.actorId().equals(actorId)) {
                    throw new IOException("request id collides with a different retraction");
                }
                ensureRetractionIntent(existing);
                return existing;
            }
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && existing.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    && (existing.phase() == ManifestRetractionPhase.FAILED
                    || existing.phase() == ManifestRetractionPhase.CONFLICTED)) {
                throw new IOException("Previous whole-box retraction requires reconciliation: "
                        + existing.retractionId());
            }
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && !existing.phase().terminal()) {
                ensureRetractionIntent(existing);
                return existing;
            }
        }
        // Checked only after the idempotent returns above, so repeats of an existing retraction
        // skip it.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException(
                    "all-entity capture requires entity capture enabled");
        }
        BoundingBox requestedBounds = StructureBounds.transformed(deployment.transform());
        int scopeTasks = captureWholeBox ? WholeBoxRetractionScopes.taskCount(requestedBounds)
                : deployment.taskCount();
        // Refuses regions held by a prefab job lock in the same dimension.
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), requestedBounds)) {
                throw new IOException("retraction region overlaps active prefab Job "
                        + lock.jobId());
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), requestedBounds)) {
            throw new IOException("retraction region overlaps another active retraction");
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, deployment.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(deployment.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        // The visual tier gets the box volume as a long, so large boxes don't overflow int.
        ManifestRetractionRecord created = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), actorId,
                deployment.dimension(), 0, 0, scopeTasks, settlement,
                ManifestRetractionPhase.PREPARED, "", executionProfile,
                PrefabVisualTier.forRetraction(blueprint.traits().origin(), deployment.visualTier(),
                        (long) requestedBounds.m_71056_() * requestedBounds.m_71057_()
                                * requestedBounds.m_71058_(), scopeTasks),
                captureAllEntities,
                captureWholeBox ? ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        : ManifestRetractionMode.CURRENT_WORLD,
                captureDecorativeEntities);
        // A published whole-box result with no saved record means an earlier attempt got past
        // publishing without its journal. That is refused rather than overwritten. Existing tasks
        // are validated before any new plan is written.
        if (captureWholeBox) {
            RetractionResultStore.Intent priorResult =
                    retractionResults.load(retractionId);
            if (priorResult != null && priorResult.result() != null) {
                throw new IOException("Whole-box result exists without its retraction journal");
            }
            WholeBoxRetractionScopes.validateInitialization(retractionId,
                    requestedBounds, captureTasks.loadOperation(retractionId));
        }
        // The result intent is reserved before the retraction record is saved.
        retractionResults.beginOrGet(created.retractionId(), blueprint.revision());
        // Tasks are planned and validated before the record is saved. A validation failure leaves
        // no saved record, and a crash before save is caught by the checks above on retry.
        if (captureWholeBox) {
            captureTasks.prepare(retractionId, WholeBoxRetractionScopes.plan(
                    retractionId, requestedBounds));
            WholeBoxRetractionScopes.validate(retractionId, requestedBounds, scopeTasks,
                    captureTasks.loadOperation(retractionId));
        }
        // Saved last, so a stored retraction always has its result intent and, for whole-box, a
        // validated task plan.
        manifestRetractions.save(created);
        LOGGER.info("Manifest retraction created: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, bounds=[{},{},{} -> {},{},{}], tasks={}, profile={}, visualTier={}",
                created.retractionId(), created.deploymentOperationId(), created.blueprintId(),
                created.actorId(), created.dimension(), requestedBounds.m_162395_(),
                requestedBounds.m_162396_(), requestedBounds.m_162398_(), requestedBounds.m_162399_(),
                requestedBounds.m_162400_(), requestedBounds.m_162401_(), created.taskCount(),
                created.executionProfile(), created.visualTier());
        return created;
    }
}
