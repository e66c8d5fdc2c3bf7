package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore retractionResults;

    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();

    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    private final Map<UUID, CaptureProgressWatch> captureProgress = new HashMap<>();

    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName,
                min, max, settlement, profile, false);
    }

    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile,
            boolean captureAllEntities) throws IOException {
        return beginChunkCaptureRemove(level, jobId, blueprintId, actorId, captureId, displayName,
                min, max, settlement, profile, captureAllEntities, true);
    }

    public synchronized PrefabJobRecord beginChunkCaptureRemove(
            ServerLevel level, UUID jobId, UUID blueprintId, UUID actorId, String captureId, String displayName,
            BlockPos min, BlockPos max, SoulSettlement settlement, JobExecutionProfile profile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        // The run check comes before the duplicate lookup, so a repeated request for a job that
        // may not run fails instead of getting back its existing record.
        requireRunnable(jobId);
        PrefabJobRecord duplicate = coordinator.get(jobId);
        // A reused job id is accepted only when type, blueprint, actor and dimension all match.
        // Any other reuse throws rather than handing back someone else's job.
        if (duplicate != null) {
            if (duplicate.type() != JobType.CAPTURE_REMOVE || !duplicate.blueprintId().equals(blueprintId)
                    || !duplicate.actorId().equals(actorId)
                    || !duplicate.dimension().equals(level.m_46472_().m_135782_())) {
                throw new IOException("request id collides with a different prefab Job");
            }
            // Same request seen again: re-prepare the per-chunk task rows and the result intent.
            List<ScopeBaselineRecord> repairScopes = new ArrayList<>();
            int repairIndex = 0;
            // Shifting a block coordinate right by 4 gives its 16-wide chunk index. The shift
            // floors negative values, so -1 >> 4 is -1 and 17 >> 4 is 1.
            for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
                for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    // The request is clipped to this chunk's edges. For example, a request from 10
                    // to 40 yields pieces 10..15, 16..31 and 32..40 along that axis.
                    BoundingBox bounds = new BoundingBox(Math.max(min.m_123341_(), chunk.m_45604_()), min.m_123342_(),
                            Math.max(min.m_123343_(), chunk.m_45605_()), Math.min(max.m_123341_(), chunk.m_45608_()),
                            max.m_123342_(), Math.min(max.m_123343_(), chunk.m_45609_()));
                    // The product is computed in long, so an oversized volume makes toIntExact
                    // throw ArithmeticException instead of wrapping. A full 16 by 16 column 64
                    // high gives 16384.
                    int total = Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_());
                    repairScopes.add(new ScopeBaselineRecord(jobId, repairIndex++, chunk, bounds,
                            total, total, List.of()));
                }
            }
            captureTasks.prepare(jobId, repairScopes);
            retractionResults.beginOrGet(jobId, 0L);
            return duplicate;
        }
        // All-entity capture is only valid together with decorative entity capture.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox requestedBounds = new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_(), max.m_123342_(), max.m_123343_());
        // The region checks run before anything is written. A rejected request therefore leaves no
        // job record and no task rows.
        if (overlapsManifestRetraction(level.m_46472_().m_135782_(), requestedBounds)) {
            throw new IOException("capture region overlaps an active manifest retraction");
        }
        if (hasActiveDeployment(blueprintId, actorId)) {
            throw new IOException("Another prefab task is active");
        }
        requireRegionAvailable(level.m_46472_().m_135782_(), requestedBounds, null);
        // Bounds are inclusive, so min 10 and max 12 give a size of 3.
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        CompoundTag intent = new CompoundTag();
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.m_128679_(sx));
        sizeTag.add(IntTag.m_128679_(sy));
        sizeTag.add(IntTag.m_128679_(sz));
        intent.m_128365_("size", sizeTag);
        intent.m_128359_("GoeticLegacyCaptureId", captureId);
        intent.m_128359_("GoeticLegacyDisplayName", displayName);
        // The intent blob holds the display name that finishChunkCaptureRemove later reads back.
        // The job's source refers to it.
        StructureRef.Blob intentRef = blobs.put(intent);
        StructureTransform transform = StructureTransform.centered(
                min, Rotation.NONE, Rotation.NONE,
                new Vec3i(sx, sy, sz));
        PrefabJobRecord record = new PrefabJobRecord(jobId, blueprintId, actorId, JobType.CAPTURE_REMOVE,
                JobPhase.PREPARED, level.m_46472_().m_135782_(), requestedBounds, intentRef, null, transform, 0L, 0, 0,
                profile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement, List.of(),
                captureAllEntities, captureDecorativeEntities);
        // Task rows and the result intent are created only after the coordinator has accepted the
        // job.
        PrefabJobCoordinator.BeginResult begun = coordinator.begin(record);
        if (!begun.started()) {
            throw new IOException("capture removal rejected: " + begun.reason());
        }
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

    private void tickChunkCaptureRemove(ServerLevel level, PrefabJobRecord input, int callerBudget) throws IOException {
        // The job is reloaded from the coordinator because the caller's copy may have an outdated
        // phase.
        PrefabJobRecord job = coordinator.get(input.jobId());
        if (job == null) {
            return;
        }
        // Visuals only when the profile allows effects and the Job is neither
        // recovered nor suppressed.
        final boolean visualsEnabled = job.executionProfile().effectsEnabled()
                && !recoveredJobs.contains(job.jobId())
                && !suppressedVisualJobs.contains(job.jobId());

        // A job still in PREPARED moves to APPLYING and starts work in this same tick.
        if (job.phase() == JobPhase.PREPARED) {
            job = coordinator.transition(job.jobId(), JobPhase.APPLYING);
        }
        // A job left in COMMITTING, for example one resumed after a restart, goes straight to
        // finishing without stepping any chunk.
        if (job.phase() == JobPhase.COMMITTING) {
            finishChunkCaptureRemove(level, job);
            return;
        }
        if (job.phase() != JobPhase.APPLYING) {
            return;
        }
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(job.jobId());
        // If any task is still waiting on an entity payload, the whole job pauses. The operation
        // and read context are released first so they are not held while waiting.
        for (CaptureChunkTaskRecord task : all) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.releaseReadContext(job.jobId());
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        if (visualsEnabled) {
            manifestVisuals.beginCreate(level, job, all.size());
        }
        // Tasks are taken in stored order, and at most one chunk is stepped per tick.
        CaptureChunkTaskRecord pending = all.stream()
                .filter(t -> t.phase() != CaptureChunkPhase.DONE)
                .findFirst().orElse(null);
        if (pending == null) {
            RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
            if (intent == null) {
                throw new IOException("capture intent missing");
            }
            // The manifest is published only once. A job that reaches this point again keeps the
            // result it already has.
            if (intent.result() == null) {
                retractionResults.publish(job.jobId(),
                        captureEngine.buildCreateManifest(job.transform(), all));
            }
            job = coordinator.transition(job.jobId(), JobPhase.COMMITTING);
            finishChunkCaptureRemove(level, job);
            return;
        }
        // If this check fails, the tick ends without work and the same task is tried again on the
        // next tick.
        if (!level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)) {
            return;
        }
        CurrentWorldRetractionEngine.StepResult stepped = captureEngine.stepCreate(
                level, pending,
                manifestBlockBudget(Math.max(1, callerBudget), job.executionProfile()),
                job.captureAllEntities(), job.captureDecorativeEntities(), job.actorId());
        if (!stepped.waitReason().isEmpty()) {
            captureTasks.releaseOperation(job.jobId());
            captureEngine.releaseReadContext(job.jobId());
            observeCaptureWait(job, stepped.task(), stepped.waitReason());
            return;
        }
        if (visualsEnabled) {
            manifestVisuals.created(level, job, pending, stepped.removedBlocks(), all.size());
        }
        observeCaptureProgress(job, stepped.task());
    }

    private void finishChunkCaptureRemove(ServerLevel level, PrefabJobRecord job) throws IOException {
        for (CaptureChunkTaskRecord task : captureTasks.loadOperation(job.jobId())) {
            String wait = captureEngine.entityPayloadWait(task, job.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                captureTasks.releaseOperation(job.jobId());
                captureEngine.releaseReadContext(job.jobId());
                observeCaptureWait(job, task, wait);
                return;
            }
        }
        // The finishing stage re-checks entity waits and needs a published result. It can be
        // re-entered any number of times before the job completes.
        RetractionResultStore.Intent intent = retractionResults.load(job.jobId());
        if (intent == null || intent.result() == null) {
            throw new IOException("capture result missing");
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(job.blueprintId());
        CompoundTag metadata =
                job.source() instanceof StructureRef.Blob ref ? blobs.get(ref) : null;
        if (metadata == null) {
            throw new IOException("capture metadata missing");
        }
        // A blueprint that already exists counts as committed only if it is READY with the
        // identical structure. This lets a repeated finish succeed after an earlier commit.
        boolean committed = current == null
                ? registry.create(new BlueprintRecord(job.blueprintId(), BlueprintLifecycle.READY,
                        intent.result(), metadata.m_128461_("GoeticLegacyDisplayName"),
                        job.actorId(), null, 0L))
                : current.lifecycle() == BlueprintLifecycle.READY && current.structure().equals(intent.result());
        if (!committed) {
            throw new IOException("capture blueprint commit changed");
        }
        LOGGER.info("[PrefabBlueprintSync] CREATE authority committed: playerUuid={}, jobId={}, " +
                "blueprintId={}, structureType={}, displayName={}, jobPhase={}",
                job.actorId(), job.jobId(), job.blueprintId(),
                intent.result().getClass().getSimpleName(),
                metadata.m_128461_("GoeticLegacyDisplayName"), job.phase());
        // The job moves to COMPLETED only from COMMITTING. A job that is already further along
        // keeps its phase.
        if (job.phase() == JobPhase.COMMITTING) {
            job = coordinator.transition(job.jobId(), JobPhase.COMPLETED);
        }
        quarantines.release(job.jobId());
        jobWaitReasons.remove(job.jobId());
        if (job.executionProfile().effectsEnabled() && !recoveredJobs.contains(job.jobId())) {
            manifestVisuals.end(level, job.jobId(), job.bounds().m_162394_(), PacketPrefabVisualEnd.Result.COMPLETED);
        }
        captureTasks.releaseOperation(job.jobId());
        captureEngine.releaseReadContext(job.jobId());
        syncCompletedCaptureRemove(level, job, metadata);
        // The job is marked as reconciled only after every release and sync step above has
        // returned without throwing.
        reconciledTerminalJobs.add(job.jobId());
    }

    private final CurrentWorldRetractionEngine captureEngine;
    private final RetractQuarantineManager quarantines;

    /**
     * The fingerprint is only ever compared for equality. The timestamps come from System.nanoTime
     * and are meaningful only as differences.
     */
    private record CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos,
            String waitReason) {
        /**
         * A new watch starts with no wait reason, so the first real wait reason always counts as a
         * change.
         */
        CaptureProgressWatch(long fingerprint, long progressNanos, long warningNanos) {
            this(fingerprint, progressNanos, warningNanos, "");
        }
    }

    private void observeLegacyWait(PrefabJobRecord job, String reason) {
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        long signature = (((long) job.phase().ordinal()) << 48)
                ^ (((long) job.quarantineCursor()) << 24)
                ^ job.cursor();
        // A log line is written when the phase or cursors change, when the reason changes, or once
        // 60 seconds have passed since the last line.
        if (previous == null || previous.fingerprint() != signature
                || !previous.waitReason().equals(reason)
                || now - previous.lastWarningNanos() >= 60_000_000_000L) {
            LOGGER.info("Legacy prefab {} waiting at {}/{}: {}",
                    job.jobId(), job.quarantineCursor(), job.cursor(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(signature, now, now, reason));
        }
    }

    private void observeCaptureWait(PrefabJobRecord job, CaptureChunkTaskRecord task, String reason) {
        // Progress is recorded first, which guarantees a watch entry exists below. Only a change
        // of reason is logged, so a repeated identical wait stays quiet.
        observeCaptureProgress(job, task);
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        if (previous != null && !previous.waitReason().equals(reason)) {
            LOGGER.info("Capture/remove {} waiting: {}", job.jobId(), reason);
            captureProgress.put(job.jobId(), new CaptureProgressWatch(previous.fingerprint(),
                    previous.lastProgressNanos(), previous.lastWarningNanos(), reason));
        }
    }

    private void observeCaptureProgress(PrefabJobRecord job, CaptureChunkTaskRecord task) {
        // The fields are XOR-folded into one long, which serves only as a signal that something
        // changed.
        long fingerprint = (((long) task.phase().ordinal()) << 56)
                ^ (((long) task.taskIndex()) << 40)
                ^ (((long) task.scanCursor()) << 16)
                ^ task.candidateEntryIndex()
                ^ (((long) task.cleanupEntryIndex()) << 24);
        long now = System.nanoTime();
        CaptureProgressWatch previous = captureProgress.get(job.jobId());
        // When the fingerprint changes, the stall and warning timers restart and the stored wait
        // reason is cleared.
        if (previous == null || previous.fingerprint() != fingerprint) {
            captureProgress.put(job.jobId(), new CaptureProgressWatch(fingerprint, now, now));
            return;
        }
        // 60_000_000_000 nanoseconds is 60 seconds, so an unchanged task warns at most once a
        // minute.
        if (now - previous.lastWarningNanos() < 60_000_000_000L) {
            return;
        }
        LOGGER.warn("Capture/remove {} stalled for {}s; jobPhase={}, task={}, chunk={}, taskPhase={}, " +
                        "scan={}/{}, candidate={}:{}, cleanup={}:{}, skippedSafe={}, lastError={}",
                job.jobId(), (now - previous.lastProgressNanos()) / 1_000_000_000L, job.phase(),
                task.taskIndex(), task.chunk(), task.phase(), task.scanCursor(), task.totalPositions(),
                task.candidatePartIndex(), task.candidateEntryIndex(), task.cleanupPartIndex(),
                task.cleanupEntryIndex(), task.skippedSafe(), task.lastError());
        // The last progress time is kept while the warning time moves forward, so each later
        // warning reports the full stall length.
        captureProgress.put(job.jobId(), new CaptureProgressWatch(
                fingerprint, previous.lastProgressNanos(), now, previous.waitReason()));
    }

}
