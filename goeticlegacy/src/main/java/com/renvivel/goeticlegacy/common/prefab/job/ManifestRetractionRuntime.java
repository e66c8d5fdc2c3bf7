/*
 * Undoes a prefab deployment in bounded steps, one call at a time, and saves each step's progress
 * to the retraction store so that a later call or a restart resumes from the saved record. The
 * retraction's mode and the deployment's phase pick one of three paths. An encounter-owned
 * retraction hands each top-down step to the OwnedRetraction adapter. A rolling-back deployment
 * restores snapshot blocks task by task under chunk leases. Any other deployment runs capture
 * tasks through CurrentWorldRetractionEngine, then builds a captured manifest one task per call
 * and publishes it before COMMITTING. When a step fails or has to wait, the retraction is
 * suspended, which drops its leases, its capture-task hold and its in-memory assembly.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationCodec;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ManifestRetractionRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManifestRetractionRuntime.class);
    private final ManifestRetractionStore retractions;
    private final DeploymentOperationStore operations;
    private final ChunkTaskStore tasks;
    private final StructureBlobStore blobs;
    private final PieceNbtCache pieces;
    /**
     * Chunk leases for the rollback path and for per-deployment current-world capture. A rollback
     * lease stays held across calls until its task finishes or the retraction is suspended.
     */
    private final ChunkLeaseManager leases = new ChunkLeaseManager(5);
    /**
     * Kept apart from leases so that whole-box capture, which leases a border neighborhood under
     * the retraction's own id, is counted and cleared on its own.
     */
    private final ChunkLeaseManager wholeBoxLeases = new ChunkLeaseManager(5);
    private final VisualSink visuals;
    private final ScopeBaselineStore scopeBaselines;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore results;
    private final CurrentWorldRetractionEngine currentWorld;
    private final OwnedRetraction ownedRetraction;
    /**
     * Partly built captured manifests, keyed by retraction id. They live only in memory, so
     * close() or a new runtime starts assembly again from the first capture task.
     */
    private final Map<UUID, AssemblyState> assemblies =
            new HashMap<>();

    /**
     * Runtime with no visual publication and no current-world or owned-retraction support. Only
     * the rollback path can run with it.
     */
    public ManifestRetractionRuntime(ManifestRetractionStore retractions,
            DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs,
            PieceNbtCache pieces) {
        this(retractions, operations, tasks, blobs, pieces, VisualSink.NONE);
    }

    public ManifestRetractionRuntime(ManifestRetractionStore retractions,
            DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs,
            PieceNbtCache pieces, VisualSink visuals) {
        this(retractions, operations, tasks, blobs, pieces, visuals, null, null, null);
    }

    /**
     * Without an OwnedRetraction adapter, any ENCOUNTER_OWNED_TOP_DOWN retraction fails with an
     * IOException on its first advance.
     */
    public ManifestRetractionRuntime(ManifestRetractionStore retractions,
            DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs,
            PieceNbtCache pieces, VisualSink visuals, ScopeBaselineStore scopeBaselines,
            CaptureChunkTaskStore captureTasks, RetractionResultStore results) {
        this(retractions, operations, tasks, blobs, pieces, visuals, scopeBaselines, captureTasks,
                results, null);
    }

    public ManifestRetractionRuntime(ManifestRetractionStore retractions,
            DeploymentOperationStore operations, ChunkTaskStore tasks, StructureBlobStore blobs,
            PieceNbtCache pieces, VisualSink visuals, ScopeBaselineStore scopeBaselines,
            CaptureChunkTaskStore captureTasks, RetractionResultStore results,
            OwnedRetraction ownedRetraction) {
        this.retractions = retractions;
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.pieces = pieces;
        this.visuals = visuals;
        this.scopeBaselines = scopeBaselines;
        this.captureTasks = captureTasks;
        this.results = results;
        // The current-world engine is built only when baseline storage is given. Without it,
        // tickCurrentWorld throws, so non-rollback, non-owned retractions cannot run.
        currentWorld = scopeBaselines == null ? null : new CurrentWorldRetractionEngine(captureTasks,
                scopeBaselines, blobs, pieces, tasks);
        this.ownedRetraction = ownedRetraction;
    }

    /**
     * Synchronous entry point with the world permit granted. Owned steps go through
     * OwnedRetraction.tick, and only the updated record is returned. Any failure suspends the
     * retraction before the same throwable is rethrown.
     */
    public ManifestRetractionRecord tick(ServerLevel level, ManifestRetractionRecord retraction,
            int budget) throws IOException {
        try {
            return advanceInternal(level, retraction, budget, true, true).record();
        } catch (IOException | RuntimeException | Error failure) {
            suspendAfterFailure(retraction, failure);
            throw failure;
        }
    }

    AdvanceResult advance(ServerLevel level, ManifestRetractionRecord retraction, int budget)
            throws IOException {
        return advance(level, retraction, budget, true);
    }

    /**
     * With worldPermit false, only an owned retraction already in APPLYING makes progress. Every
     * other case returns the record unchanged and reports no work.
     */
    AdvanceResult advance(ServerLevel level, ManifestRetractionRecord retraction, int budget,
            boolean worldPermit) throws IOException {
        try {
            return advanceInternal(level, retraction, budget, worldPermit, false);
        } catch (IOException | RuntimeException | Error failure) {
            suspendAfterFailure(retraction, failure);
            throw failure;
        }
    }

    /**
     * Cleanup is best effort. A RuntimeException or Error thrown by suspend is attached as
     * suppressed to the original failure, unless it is the same object, because addSuppressed
     * rejects self-suppression.
     */
    void suspendAfterFailure(ManifestRetractionRecord retraction, Throwable failure) {
        try {
            suspend(retraction);
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private AdvanceResult advanceInternal(ServerLevel level, ManifestRetractionRecord retraction,
            int budget, boolean worldPermit, boolean synchronous) throws IOException {
        // A terminal retraction only drops any cached assembly and reports no work, so repeated
        // ticks after completion are harmless.
        if (retraction.phase().terminal()) {
            discardAssembly(retraction.retractionId());
            return new AdvanceResult(retraction, false);
        }
        if (!worldPermit && retraction.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            return new AdvanceResult(retraction, false);
        }
        // The PREPARED to APPLYING move is saved before any world work, and it needs the world
        // permit, so a permit-less advance never starts a retraction.
        if (retraction.phase() == ManifestRetractionPhase.PREPARED) {
            if (!worldPermit) {
                return new AdvanceResult(retraction, false);
            }
            retraction = retraction.phase(ManifestRetractionPhase.APPLYING);
            retractions.save(retraction);
            LOGGER.info("Manifest retraction entered APPLYING: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, taskCount={}, budget={}",
                    retraction.retractionId(), retraction.deploymentOperationId(),
                    retraction.blueprintId(), retraction.actorId(), retraction.dimension(),
                    retraction.taskCount(), budget);
        }
        UUID deploymentId = retraction.deploymentOperationId();
        // Finds the deployment by a linear scan over every stored operation. A missing journal
        // entry is a hard failure that suspends the retraction through the callers.
        DeploymentOperationRecord deploy = operations.all().stream().filter(x -> x.operationId().equals(deploymentId))
                .findFirst().orElseThrow(() -> new IOException("deployment journal missing"));
        if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            discardAssembly(retraction.retractionId());
            if (ownedRetraction == null) {
                throw new IOException("Encounter retraction adapter unavailable");
            }
            // An owned retraction already in COMMITTING is left for whatever finishes the commit.
            // Advancing it again would call the adapter twice for the same placements.
            if (retraction.phase() == ManifestRetractionPhase.COMMITTING) {
                return new AdvanceResult(retraction, false);
            }
            // Ownership is checked before the adapter runs, before visuals are published, and
            // again in the compare-and-save. A concurrent change to the owned cleanup control
            // aborts the step instead of overwriting it.
            if (!retractions.matchesCurrentOwned(retraction)) {
                throw new IOException("Owned cleanup control changed before advance");
            }
            OwnedRetractionStep step = synchronous
                    ? ownedRetraction.tick(level, deploy, retraction, budget)
                    : ownedRetraction.advance(level, deploy, retraction, budget, worldPermit);
            // A not-ready step carries no progress (OwnedRetractionStep enforces this), so the
            // record is returned unsaved and only the world-work flag is passed on.
            if (!step.ready()) {
                return new AdvanceResult(retraction, false, step.worldWorkPerformed());
            }
            if (!retractions.matchesCurrentOwned(retraction)) {
                throw new IOException("Owned cleanup control changed before visual publication");
            }
            if (!step.removed().isEmpty()) {
                visuals.retracted(level, deploy, retraction, step.removed());
            }
            // A complete step jumps taskIndex to taskCount. Otherwise the task index stays and the
            // cursor accumulates processed placements, for example a cursor of 40 plus 16
            // processed gives 56. addExact turns an overflow into an ArithmeticException, which
            // suspends the retraction.
            ManifestRetractionRecord next = retraction.progress(step.complete()
                    ? retraction.taskCount()
                    : retraction.taskIndex(),
                    Math.addExact(retraction.cursor(), step.processed()));
            if (step.complete()) {
                next = next.phase(ManifestRetractionPhase.COMMITTING);
            }
            if (!retractions.saveOwnedStepIfCurrent(retraction, next)) {
                throw new IOException("Owned cleanup control changed during visual publication");
            }
            // Runs only after the step is saved, so the adapter sees the same record the store now
            // holds.
            ownedRetraction.published(retraction);
            // After an asynchronous step that is still APPLYING, the adapter is called again with
            // worldAllowed false. The default advance then returns a waiting step without touching
            // the world. The returned step is not used here.
            if (!synchronous && next.phase() == ManifestRetractionPhase.APPLYING) {
                ownedRetraction.advance(level, deploy, next, budget, false);
            }
            return new AdvanceResult(next, false, step.worldWorkPerformed());
        }
        // Encounter deployments may only be undone through the owned top-down mode, never through
        // snapshot rollback or current-world capture.
        if (EncounterPrefabService.isEncounterOperation(deploy)) {
            throw new IOException("Encounter deployment cannot use current-world capture or rollback");
        }
        // Snapshot rollback applies only while the deployment is ROLLING_BACK or ROLLED_BACK.
        // Every other deployment phase goes through current-world capture.
        boolean rollback = deploy.phase() == DeploymentOperationPhase.ROLLING_BACK
                || deploy.phase() == DeploymentOperationPhase.ROLLED_BACK;
        if (!rollback) return tickCurrentWorld(level, retraction, deploy, budget);
        discardAssembly(retraction.retractionId());
        // Once every deployment task has been processed, the retraction moves to COMMITTING with
        // no world work.
        if (retraction.taskIndex() >= retraction.taskCount()) {
            retraction = retraction.phase(ManifestRetractionPhase.COMMITTING);
            retractions.save(retraction);
            return new AdvanceResult(retraction, false);
        }
        ChunkTaskRecord task = tasks.load(deploy.operationId(), retraction.taskIndex());
        if (task == null) throw new IOException("deployment task journal missing");
        // A task with no snapshot has nothing to restore and is skipped with the cursor reset to
        // 0. The same reset to 0 happens every time the task index moves forward.
        if (task.snapshot() == null) {
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
            retractions.save(retraction);
            return new AdvanceResult(retraction, false);
        }
        // When the placement policy needs full-box protection, rollback acts on the actor's
        // behalf. The operation's player must be online and in this level, otherwise the
        // retraction is suspended with a wait reason.
        boolean ordinaryRollback = deploy.blockPlacementPolicy().requiresFullBoxProtection();
        if (ordinaryRollback) {
            ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(retraction.actorId());
            if (actor == null) return rollbackWait(retraction, "player: Operation player is offline");
            if (actor.m_284548_() != level) {
                return rollbackWait(retraction, "player: A connected player in the operation dimension is required");
            }
        }
        // Failing to lease or finding the primary chunk unloaded returns the record unchanged
        // without suspending, so the next call just tries again. Ordinary rollback leases the
        // border neighborhood instead of the single chunk.
        if (!(ordinaryRollback
                ? leases.acquireBorderNeighborhood(level, task)
                : leases.acquire(level, task))
                || !level.m_7232_(task.primaryChunk().f_45578_, task.primaryChunk().f_45579_)) {
            return new AdvanceResult(retraction, false);
        }
        // Ordinary rollback also needs the four horizontally adjacent chunks loaded, because its
        // boundary updates and neighbor permission checks reach one block past the task's chunk.
        if (ordinaryRollback) {
            ChunkPos center = task.primaryChunk();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (!level.m_7232_(center.f_45578_ + direction.m_122429_(),
                        center.f_45579_ + direction.m_122431_())) {
                    return new AdvanceResult(retraction, false);
                }
            }
        }
        // The manifest and the compiled block list are rebuilt on every call. A piece index the
        // manifest lacks throws NoSuchElementException from orElseThrow.
        StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
        List<PlannedBlock> blocks = new ArrayList<>();
        for (int index : task.pieceIndexes()) {
            StructurePiece piece = manifest.pieces().stream().filter(x -> x.index() == index).findFirst()
                    .orElseThrow();
            var nbt = pieces.get(piece.content(), blobs::get);
            blocks.addAll(PiecePlanCompiler.compileBlocks(nbt, piece,
                    level.m_9598_().m_255025_(Registries.f_256747_),
                    deploy.transform(), task.primaryChunk()));
        }
        blocks.removeIf(block -> !deploy.blockPlacementPolicy().includesBlock(block));
        // The list is sorted by Y in a stable sort. Restore entries are built from this same
        // sorted plan, and both loops below pair blocks.get(i) with restore.get(i), so the two
        // lists must stay in the same order.
        blocks.sort(Comparator.comparingInt(x -> x.worldPos().m_123342_()));
        // A task whose pieces place no blocks under the policy still has its tagged entities
        // removed before the task index advances.
        if (blocks.isEmpty()) {
            if (ordinaryRollback) {
                EntityRemovalStep removal = removeOrdinarySpawnedEntities(
                        level, deploy.jobId(), task, retraction.actorId());
                if (!removal.waitReason().isEmpty()) {
                    return rollbackWait(retraction, removal.waitReason(), removal.wrote());
                }
                leases.release(task);
                retraction = retraction.progress(retraction.taskIndex() + 1, 0);
                retractions.save(retraction);
                return new AdvanceResult(retraction, false, removal.wrote());
            }
            removeSpawnedEntities(level, deploy.jobId(), task);
            leases.release(task);
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
            retractions.save(retraction);
            return new AdvanceResult(retraction, false);
        }
        PlacementPlan plan = PiecePlanCompiler.taskPlan(blocks, task.primaryChunk());
        CompoundTag snapshot = blobs.get(task.snapshot());
        if (snapshot == null) throw new IOException("snapshot missing");
        List<PredeploymentSnapshot.RestoreEntry> restore =
                PredeploymentSnapshot.restoreEntries(snapshot, plan,
                        level.m_9598_().m_255025_(Registries.f_256747_));
        // Once a task is SEALED, FINALIZING or APPLIED, every planned block was written. Before
        // that, only the first task.cursor() entries were placed, so only those are restored. For
        // example, a cursor of 30 with 100 entries gives a limit of 30.
        int writtenLimit = task.phase() == ChunkTaskPhase.SEALED
                || task.phase() == ChunkTaskPhase.FINALIZING || task.phase() == ChunkTaskPhase.APPLIED
                ? restore.size() : Math.min(task.cursor(), restore.size());
        if (ordinaryRollback) {
            return rollbackOrdinary(level, retraction, deploy, task, blocks, restore,
                    writtenLimit, budget);
        }
        // Positions whose source index is recorded as a deployment conflict are left untouched, so
        // blocks the deployment did not place are not restored.
        Set<Integer> skippedSourceIndexes = new HashSet<>();
        for (ChunkConflict conflict : task.conflicts()) {
            skippedSourceIndexes.add(conflict.sourceIndex());
        }
        // Each call restores at most budget entries from the saved cursor. For example, cursor 20,
        // budget 64 and limit 50 give an end of 50, which finishes the task in this call.
        int end = Math.min(writtenLimit, retraction.cursor() + budget);
        List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>();
        for (int i = retraction.cursor(); i < end; i++) {
            PredeploymentSnapshot.RestoreEntry old = restore.get(i);
            PlannedBlock target = blocks.get(i);
            if (!skippedSourceIndexes.contains(target.sourceIndex())) {
                mutations.add(new PrefabWorldMutator.BlockMutation(old.position(), target.state(),
                        old.state(), old.blockEntityNbt()));
            }
        }
        PrefabWorldMutator.BatchResult result =
                PrefabWorldMutator.apply(level, retraction.retractionId(), mutations);
        // On a failed batch, the lease is released and the retraction records the first conflict's
        // reason. Its cursor is not advanced.
        if (!result.successful()) {
            leases.release(task);
            retraction = retraction.conflict(result.conflicts().get(0).reason());
            retractions.save(retraction);
            return new AdvanceResult(retraction, false);
        }
        // The task is finished only when end reaches the written limit. Otherwise the cursor is
        // saved at end and the lease stays held for the next call.
        if (end == writtenLimit) {
            sealChunkBoundary(level, restore.subList(0, writtenLimit));
            removeSpawnedEntities(level, deploy.jobId(), task);
            leases.release(task);
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
        } else {
            retraction = retraction.progress(retraction.taskIndex(), end);
        }
        retractions.save(retraction);
        return new AdvanceResult(retraction, false);
    }

    /**
     * Restores entries one at a time, saving the cursor after each position, including skipped
     * ones. A wait or a crash resumes at the exact entry, not at the start of the batch. The
     * returned world-work flag reports whether any block or entity was actually touched.
     */
    private AdvanceResult rollbackOrdinary(ServerLevel level,
            ManifestRetractionRecord retraction, DeploymentOperationRecord deploy,
            ChunkTaskRecord task, List<PlannedBlock> blocks,
            List<PredeploymentSnapshot.RestoreEntry> restore, int writtenLimit,
            int budget) throws IOException {
        var skipped = new HashSet<Integer>();
        for (ChunkConflict conflict : task.conflicts()) skipped.add(conflict.sourceIndex());
        // A negative budget is clamped to 0, so end never falls below the cursor.
        int end = Math.min(writtenLimit, retraction.cursor() + Math.max(0, budget));
        boolean wrote = false;
        for (int i = retraction.cursor(); i < end; i++) {
            var old = restore.get(i);
            PlannedBlock target = blocks.get(i);
            if (skipped.contains(target.sourceIndex())) {
                retraction = retraction.progress(retraction.taskIndex(), i + 1);
                retractions.save(retraction);
                continue;
            }
            // Each write is checked first for world bounds, chunk loading and claim permission,
            // both at the position and at its six neighbors. The first denial suspends the
            // retraction with that reason.
            String wait = rollbackPositionWait(level, retraction.actorId(), old.position(),
                    old.state(), old.blockEntityNbt() != null);
            if (!wait.isEmpty()) {
                return rollbackWait(retraction, wait, wrote);
            }
            var result = PrefabWorldMutator.apply(level, retraction.retractionId(),
                    List.of(new PrefabWorldMutator.BlockMutation(old.position(), target.state(),
                            old.state(), old.blockEntityNbt())));
            wrote = true;
            if (!result.successful()) {
                leases.release(task);
                retraction = retraction.conflict(result.conflicts().get(0).reason());
                retractions.save(retraction);
                return new AdvanceResult(retraction, false, wrote);
            }
            retraction = retraction.progress(retraction.taskIndex(), i + 1);
            retractions.save(retraction);
        }
        // The boundary pass runs only once every written entry is restored. If it waits partway,
        // the saved cursor is already at the limit, so re-entry repeats the whole pass, which only
        // refreshes blocks again.
        if (retraction.cursor() == writtenLimit) {
            for (var entry : restore.subList(0, writtenLimit)) {
                BlockPos pos = entry.position();
                // Local coordinates 0 or 15 mark the edge columns of the chunk. For example, x =
                // -17 gives floorMod 15, so that position counts as an edge.
                int x = Math.floorMod(pos.m_123341_(), 16), z = Math.floorMod(pos.m_123343_(), 16);
                if (x != 0 && x != 15 && z != 0 && z != 15) continue;
                String wait = rollbackPositionWait(level, retraction.actorId(), pos,
                        level.m_8055_(pos), false);
                if (!wait.isEmpty()) return rollbackWait(retraction, wait, wrote);
                wrote = true;
                // Refreshes the block now at the edge position and its lighting, so neighboring
                // chunks notice the restored state.
                level.m_46672_(pos, level.m_8055_(pos).m_60734_());
                level.m_7726_().m_7827_().m_7174_(pos);
            }
            EntityRemovalStep removal = removeOrdinarySpawnedEntities(
                    level, deploy.jobId(), task, retraction.actorId());
            // Entity removal may wait partway through, with some entities already discarded. Those
            // writes are merged into the flag so the caller still sees world work.
            wrote |= removal.wrote();
            if (!removal.waitReason().isEmpty()) {
                return rollbackWait(retraction, removal.waitReason(), wrote);
            }
            leases.release(task);
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
            retractions.save(retraction);
        }
        return new AdvanceResult(retraction, false, wrote);
    }

    private AdvanceResult rollbackWait(ManifestRetractionRecord retraction, String reason) {
        return rollbackWait(retraction, reason, false);
    }

    /**
     * Suspends, dropping the leases so another operation can use the chunks, and returns the
     * record as it stands, leaving its saved phase unchanged.
     */
    private AdvanceResult rollbackWait(ManifestRetractionRecord retraction, String reason,
            boolean worldWorkPerformed) {
        suspend(retraction);
        return new AdvanceResult(retraction, false, worldWorkPerformed, reason);
    }

    /**
     * Returns an empty string when the write may proceed. Otherwise it returns "provider: detail"
     * for the first failing check. Neighbors above or below the build height are skipped, but a
     * neighbor in an unloaded chunk makes the caller wait.
     */
    private static String rollbackPositionWait(ServerLevel level, java.util.UUID actor, BlockPos pos,
            BlockState target, boolean writesNbt) {
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
            return "minecraft: rollback position outside world bounds";
        }
        if (!level.m_46805_(pos)) return "minecraft: waiting for rollback chunk";
        PrefabClaimProtection.Decision own = PrefabClaimProtection.checkDeploymentWrite(
                actor, level, pos, target, writesNbt);
        if (!own.allowed()) return own.provider() + ": " + own.detail();
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            if (level.m_151570_(neighbor)) continue;
            if (!level.m_46805_(neighbor)) return "minecraft: waiting for rollback neighbor chunk";
            PrefabClaimProtection.Decision permission =
                    PrefabClaimProtection.checkAreaPosition(actor, level, neighbor);
            if (!permission.allowed()) return permission.provider() + ": " + permission.detail();
        }
        return "";
    }

    private static EntityRemovalStep removeOrdinarySpawnedEntities(
            ServerLevel level, UUID deploymentJob, ChunkTaskRecord task, java.util.UUID actor) {
        // The search box is the task's whole chunk column from the level's minimum to maximum
        // build height, inflated by one block on every side to catch entities straddling the edge.
        AABB bounds = new AABB(task.primaryChunk().m_45604_(), level.m_141937_(),
                task.primaryChunk().m_45605_(), task.primaryChunk().m_45608_() + 1.0,
                level.m_151558_(), task.primaryChunk().m_45609_() + 1.0).m_82400_(1.0);
        boolean wrote = false;
        // Only entities whose persistent data holds this job id as a string match. getString
        // yields an empty string for a missing key, so untagged entities never match.
        for (Entity entity : level.m_6249_(null, bounds,
                candidate -> deploymentJob.toString().equals(candidate.getPersistentData()
                        .m_128461_("GoeticLegacyPrefabJobId")))) {
            PrefabClaimProtection.Decision permission =
                    PrefabClaimProtection.checkEntityRemoval(actor, level, entity);
            // Stops at the first entity the actor may not remove. Entities discarded earlier in
            // the loop stay gone and are reported through wrote.
            if (!permission.allowed()) {
                return new EntityRemovalStep(
                        permission.provider() + ": " + permission.detail(), wrote);
            }
            wrote = true;
            PrefabEntityCapture.discardTree(entity);
        }
        return new EntityRemovalStep("", wrote);
    }

    /**
     * Same edge-column refresh as the ordinary rollback pass, without permission or loading
     * checks. The non-ordinary rollback path calls it after its last batch.
     */
    private static void sealChunkBoundary(ServerLevel level, List<PredeploymentSnapshot.RestoreEntry> entries) {
        for (PredeploymentSnapshot.RestoreEntry entry : entries) {
            BlockPos pos = entry.position();
            int localX = Math.floorMod(pos.m_123341_(), 16);
            int localZ = Math.floorMod(pos.m_123343_(), 16);
            if (localX != 0 && localX != 15 && localZ != 0 && localZ != 15) continue;
            level.m_46672_(pos, level.m_8055_(pos).m_60734_());
            level.m_7726_().m_7827_().m_7174_(pos);
        }
    }

    /**
     * Permission-free variant of removeOrdinarySpawnedEntities with the same search box and tag
     * match, used when the policy needs no full-box protection.
     */
    private static void removeSpawnedEntities(ServerLevel level, UUID deploymentJob, ChunkTaskRecord task) {
        AABB bounds = new AABB(task.primaryChunk().m_45604_(), level.m_141937_(), task.primaryChunk().m_45605_(),
                task.primaryChunk().m_45608_() + 1.0, level.m_151558_(), task.primaryChunk().m_45609_() + 1.0)
                .m_82400_(1.0);
        for (Entity entity : level.m_6249_(null, bounds,
                candidate -> deploymentJob.toString()
                        .equals(candidate.getPersistentData().m_128461_("GoeticLegacyPrefabJobId")))) {
            PrefabEntityCapture.discardTree(entity);
        }
    }

    private record EntityRemovalStep(String waitReason, boolean wrote) {
    }

    /**
     * Clears only in-memory state: the assemblies, both lease managers and the piece cache. Stored
     * records are not touched.
     */
    public void close() {
        clearAssemblies();
        leases.clear();
        wholeBoxLeases.clear();
        pieces.clear();
    }

    /** Counted over both lease managers. */
    public long leaseAcquisitions() {
        return leases.acquisitions() + wholeBoxLeases.acquisitions();
    }

    public int activeLeases() {
        return leases.size() + wholeBoxLeases.size();
    }

    /**
     * Called on every path that is not assembling, so a stale partial manifest never survives a
     * switch to rollback, owned cleanup or capture stepping.
     */
    void discardAssembly(UUID retractionId) {
        assemblies.remove(retractionId);
    }

    void clearAssemblies() {
        assemblies.clear();
    }

    /**
     * A non-empty waitReason means the retraction was suspended and needs an outside condition
     * before it can go on. assemblyWorkPerformed is true only when a capture piece was built or a
     * manifest published.
     */
    record AdvanceResult(ManifestRetractionRecord record, boolean assemblyWorkPerformed,
            boolean worldWorkPerformed, String waitReason) {
        AdvanceResult(ManifestRetractionRecord record, boolean assemblyWorkPerformed,
                boolean worldWorkPerformed) {
            this(record, assemblyWorkPerformed, worldWorkPerformed, "");
        }

        AdvanceResult(ManifestRetractionRecord record, boolean assemblyWorkPerformed) {
            this(record, assemblyWorkPerformed, false);
        }
    }

    /**
     * Encounter cleanup adapter: removes world placements top-down within
     * {@code maxPlacements} and returns the removed blocks for visual publication.
     */
    @FunctionalInterface
    public interface OwnedRetraction {
        /**
         * Receives the deployment, the current record and the caller's budget as maxPlacements.
         * The returned step decides whether the retraction saves progress, publishes removed
         * blocks or moves to COMMITTING.
         */
        OwnedRetractionStep tick(ServerLevel level, DeploymentOperationRecord deployment,
                ManifestRetractionRecord retraction, int maxPlacements) throws IOException;

        /**
         * By default a call without the world allowed does nothing and reports a not-ready step
         * with no world work.
         */
        default OwnedRetractionStep advance(ServerLevel level, DeploymentOperationRecord deployment,
                ManifestRetractionRecord retraction, int maxPlacements, boolean worldAllowed)
                throws IOException {
            return worldAllowed ? tick(level, deployment, retraction, maxPlacements)
                    : OwnedRetractionStep.waiting(false);
        }

        /**
         * Called after the parent retraction step has been saved.
         */
        default void published(ManifestRetractionRecord retraction) throws IOException {
        }

        /**
         * Invoked from the runtime's suspend for owned retractions, before leases and capture
         * tasks are released.
         */
        default void suspend(ManifestRetractionRecord retraction) {
        }
    }

    public record OwnedRetractionStep(int processed, List<PlannedBlock> removed,
            boolean complete, boolean ready, boolean worldWorkPerformed) {
        /**
         * The removed list is copied, so later changes by the caller do not affect the step. A
         * not-ready step must report zero processed, no removed blocks and not complete, and
         * processed is never negative. A violation throws IllegalArgumentException.
         */
        public OwnedRetractionStep {
            removed = List.copyOf(removed);
            if (processed < 0 || !ready
                    && (processed != 0 || !removed.isEmpty() || complete)) {
                throw new IllegalArgumentException("Invalid owned cleanup step");
            }
        }

        /**
         * Ready step that counts as world work exactly when at least one placement was processed.
         */
        public OwnedRetractionStep(int processed, List<PlannedBlock> removed,
                boolean complete) {
            this(processed, removed, complete, true, processed > 0);
        }

        /**
         * Not-ready step with no progress. The caller may still flag world work done while
         * waiting.
         */
        public static OwnedRetractionStep waiting(boolean worldWorkPerformed) {
            return new OwnedRetractionStep(0, List.of(), false, false, worldWorkPerformed);
        }
    }

    /**
     * Releases leases held under both the deployment id and the retraction id. The capture-task
     * hold is released in finally, so it is dropped even if a lease release throws.
     */
    public void suspend(ManifestRetractionRecord retraction) {
        discardAssembly(retraction.retractionId());
        if (ownedRetraction != null
                && retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
            ownedRetraction.suspend(retraction);
        }
        try {
            leases.releaseOperation(retraction.deploymentOperationId());
            leases.releaseOperation(retraction.retractionId());
            wholeBoxLeases.releaseOperation(retraction.retractionId());
        } finally {
            if (captureTasks != null) captureTasks.releaseOperation(retraction.retractionId());
        }
    }

    private AdvanceResult tickCurrentWorld(ServerLevel level, ManifestRetractionRecord retraction,
            DeploymentOperationRecord deploy, int budget) throws IOException {
        // Sets up or checks the capture graph, then looks at every task's entity payload. Only
        // after that does it either assemble the result or step the first unfinished task under a
        // lease.
        if (currentWorld == null) throw new IOException("current-world retraction stores unavailable");
        ensureCaptureGraph(level, retraction, deploy);
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(retraction.retractionId());
        // Check every task's entity payload before any world mutation.
        for (CaptureChunkTaskRecord task : all) {
            String wait = currentWorld.entityPayloadWait(task, retraction.captureDecorativeEntities());
            if (!wait.isEmpty()) {
                // Suspending here also clears the piece cache, so blob content is loaded fresh
                // when the retraction resumes.
                suspend(retraction);
                pieces.clear();
                return new AdvanceResult(retraction, false, false, wait);
            }
        }
        // The first task in stored order that is not DONE is stepped, so capture moves through
        // tasks in index order.
        CaptureChunkTaskRecord pending = all.stream()
                .filter(t -> t.phase() != CaptureChunkPhase.DONE).findFirst().orElse(null);
        if (pending == null) {
            // Assemble the captured manifest one task per tick, then publish it.
            RetractionResultStore.Intent intent = results.load(retraction.retractionId());
            // The result intent must already exist for this retraction. A record under another id
            // counts as corruption, not as a reason to wait.
            if (intent == null) throw new IOException("retraction result intent missing");
            if (!intent.retractionId().equals(retraction.retractionId())) {
                throw new IOException("retraction result identity changed");
            }
            boolean assemblyWorkPerformed = false;
            if (intent.result() == null) {
                // Whole-box retractions may have a different task count from the deployment. Every
                // mode still needs exactly the retraction's taskCount of capture tasks.
                if ((retraction.mode() != ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        && all.size() != deploy.taskCount())
                        || all.size() != retraction.taskCount()) {
                    throw new IOException("completed capture task graph incomplete");
                }
                List<CaptureTaskKey> graph = new ArrayList<>();
                // Tasks must carry this retraction's id and be numbered 0..n-1 in order, because
                // assembly walks them by list position.
                for (int index = 0; index < all.size(); index++) {
                    CaptureChunkTaskRecord task = all.get(index);
                    if (!task.operationId().equals(retraction.retractionId())
                            || task.taskIndex() != index) {
                        throw new IOException("completed capture task identity changed");
                    }
                    graph.add(CaptureTaskKey.of(task));
                }
                // The key captures the full retraction record, the encoded deployment, the
                // expected revision and every task field. Any change discards the partial
                // manifest. A revision change is treated as an error rather than a restart.
                AssemblyKey key = new AssemblyKey(retraction, DeploymentOperationCodec.write(deploy),
                        intent.expectedRevision(), List.copyOf(graph));
                AssemblyState assembly = assemblies.get(retraction.retractionId());
                if (assembly != null && !assembly.key.equals(key)) {
                    discardAssembly(retraction.retractionId());
                    if (assembly.key.expectedRevision() != intent.expectedRevision()) {
                        throw new IOException("retraction result revision changed during assembly");
                    }
                    assembly = null;
                }
                if (assembly == null) {
                    assembly = new AssemblyState(key,
                            DeploymentOperationCodec.read(key.deployment()).transform());
                    assemblies.put(retraction.retractionId(), assembly);
                }
                // Builds one piece per call and returns an unsaved APPLYING record. A task that
                // yields no piece still advances nextTask. Passing output.size() as the index
                // keeps piece indexes dense, for example 0, 1, 2 after one empty task.
                if (assembly.nextTask < all.size()) {
                    StructurePiece piece = currentWorld.buildCapturedPiece(assembly.transform,
                            all.get(assembly.nextTask), assembly.output.size());
                    if (piece != null) assembly.output.add(piece);
                    assembly.nextTask++;
                    return new AdvanceResult(
                            retraction.phase(ManifestRetractionPhase.APPLYING), true);
                }
                StructureRef.Manifest manifest = currentWorld.writeCapturedManifest(
                        assembly.transform, assembly.output);
                discardAssembly(retraction.retractionId());
                results.publish(retraction.retractionId(), manifest);
                assemblyWorkPerformed = true;
            } else discardAssembly(retraction.retractionId());
            ManifestRetractionRecord next = retraction.phase(ManifestRetractionPhase.COMMITTING);
            retractions.save(next);
            int includedParts = all.stream()
                    .mapToInt(capture -> capture.includedParts().size()).sum();
            int skippedSafe = all.stream().mapToInt(CaptureChunkTaskRecord::skippedSafe).sum();
            LOGGER.info("Manifest retraction entered COMMITTING after all capture tasks reached DONE: retraction={}, deployment={}, blueprint={}, tasks={}, includedParts={}, skippedSafe={}",
                    retraction.retractionId(), deploy.operationId(),
                    retraction.blueprintId(), all.size(), includedParts, skippedSafe);
            // Capture tasks are released only after the COMMITTING record is saved.
            captureTasks.releaseOperation(retraction.retractionId());
            return new AdvanceResult(next, assemblyWorkPerformed);
        }
        discardAssembly(retraction.retractionId());
        // Whole-box capture has no deployment chunk task, so it builds a placeholder one under the
        // retraction id at the pending task's chunk, only so that it can be leased.
        ChunkTaskRecord leaseOwner = retraction.mode()
                == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                ? new ChunkTaskRecord(retraction.retractionId(), pending.taskIndex(),
                pending.chunk(), List.of(), ChunkTaskPhase.PENDING, null, 0, 0, "")
                : tasks.load(deploy.operationId(), pending.taskIndex());
        if (leaseOwner == null) throw new IOException("deployment task journal missing");
        boolean wholeBox = retraction.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD;
        var activeLeases = wholeBox ? wholeBoxLeases : leases;
        if (wholeBox) {
            // Whole-box cleanup leases the border neighborhood and needs the center
            // chunk and its orthogonal neighbors loaded.
            if (!activeLeases.acquireBorderNeighborhood(level, leaseOwner)) {
                return new AdvanceResult(retraction, false);
            }
            ChunkPos center = pending.chunk();
            for (ChunkPos neighbor : List.of(center,
                    new ChunkPos(center.f_45578_ + 1, center.f_45579_),
                    new ChunkPos(center.f_45578_ - 1, center.f_45579_),
                    new ChunkPos(center.f_45578_, center.f_45579_ + 1),
                    new ChunkPos(center.f_45578_, center.f_45579_ - 1))) {
                if (!level.m_7232_(neighbor.f_45578_, neighbor.f_45579_)) {
                    return new AdvanceResult(retraction, false);
                }
            }
        } else if (!activeLeases.acquire(level, leaseOwner)
                || !level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_)) {
            return new AdvanceResult(retraction, false);
        }
        CurrentWorldRetractionEngine.StepResult stepped;
        // Unlike rollback, current-world leases are held only for one engine step and are released
        // even if the step throws.
        try {
            stepped = retraction.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    ? currentWorld.stepWholeBox(level, pending, budget,
                    retraction.captureAllEntities(),
                    retraction.captureDecorativeEntities(), retraction.actorId())
                    : currentWorld.step(level, deploy, pending, budget, retraction.captureAllEntities(),
                    retraction.captureDecorativeEntities(), retraction.actorId());
        } finally {
            activeLeases.release(leaseOwner);
        }
        // A waiting step saves its progress and suspends the retraction.
        if (!stepped.waitReason().isEmpty()) {
            var task = stepped.task();
            // The saved cursor is the scan cursor while DISCOVERING and the candidate entry index
            // in later phases. The next-task path below uses the same mapping.
            ManifestRetractionRecord next = retraction.progress(task.taskIndex(),
                    task.phase() == CaptureChunkPhase.DISCOVERING
                            ? task.scanCursor() : task.candidateEntryIndex());
            retractions.saveProgress(retraction, next);
            suspend(next);
            pieces.clear();
            // World work is reported from the engine's mutation count, since a waiting step may
            // already have changed blocks.
            return new AdvanceResult(next, false, stepped.mutations() > 0, stepped.waitReason());
        }
        if (!stepped.removedBlocks().isEmpty()) {
            // Publish only the blocks the step reports as removed.
            List<PlannedBlock> committed = new ArrayList<>(stepped.removedBlocks().size());
            int sourceIndex = 0;
            for (CurrentWorldRetractionEngine.CommittedRemovedBlock block
                    : stepped.removedBlocks()) {
                // Source indexes are renumbered from 0 within this step and carry no block-entity
                // data. Only position and state are published.
                committed.add(new PlannedBlock(sourceIndex++, block.pos(), block.state(), null));
            }
            visuals.retracted(level, deploy, retraction, committed);
        }
        CaptureChunkTaskRecord nextTask = stepped.task();
        // Logs only when a task changes phase, not on every step.
        if (nextTask.phase() != pending.phase()) {
            LOGGER.debug("Manifest retraction capture task phase transition: retraction={}, deployment={}, task={}, chunk={}, {}->{}, scan={}/{}, candidate={}:{}, cleanup={}:{}, includedParts={}, skippedSafe={}, mutations={}",
                    retraction.retractionId(), deploy.operationId(), nextTask.taskIndex(),
                    nextTask.chunk(), pending.phase(), nextTask.phase(),
                    nextTask.scanCursor(), nextTask.totalPositions(),
                    nextTask.candidatePartIndex(), nextTask.candidateEntryIndex(),
                    nextTask.cleanupPartIndex(), nextTask.cleanupEntryIndex(),
                    nextTask.includedParts().size(), nextTask.skippedSafe(), stepped.mutations());
        }
        ManifestRetractionRecord next = retraction.progress(nextTask.taskIndex(),
                nextTask.phase() == CaptureChunkPhase.DISCOVERING
                        ? nextTask.scanCursor() : nextTask.candidateEntryIndex());
        retractions.saveProgress(retraction, next);
        return new AdvanceResult(next, false);
    }

    /**
     * Compared by value to decide whether a cached assembly still matches the stored state.
     */
    private record AssemblyKey(ManifestRetractionRecord retraction, CompoundTag deployment,
            long expectedRevision, List<CaptureTaskKey> graph) {
    }

    /**
     * Snapshot of every capture task field. The chunk is kept as its packed long, and the bounds
     * as six ints in min x, y, z then max x, y, z order, so records compare by content.
     */
    private record CaptureTaskKey(java.util.UUID operationId, int taskIndex, long chunk,
            List<Integer> bounds, int scanCursor, int totalPositions,
            List<StructureRef.Blob> candidateParts, int candidatePartIndex,
            int candidateEntryIndex, StructureRef.Blob pendingPart,
            List<StructureRef.Blob> includedParts, int cleanupPartIndex,
            int cleanupEntryIndex, int skippedSafe, CaptureChunkPhase phase,
            String lastError) {
        private static CaptureTaskKey of(CaptureChunkTaskRecord task) {
            BoundingBox bounds = task.bounds();
            return new CaptureTaskKey(task.operationId(), task.taskIndex(), task.chunk().m_45588_(),
                    List.of(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                            bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()),
                    task.scanCursor(), task.totalPositions(), task.candidateParts(),
                    task.candidatePartIndex(), task.candidateEntryIndex(), task.pendingPart(),
                    task.includedParts(), task.cleanupPartIndex(), task.cleanupEntryIndex(),
                    task.skippedSafe(), task.phase(), task.lastError());
        }
    }

    /**
     * Holds assembly progress: nextTask counts the tasks consumed so far. The output can be
     * shorter than nextTask because empty captures add no piece.
     */
    private static final class AssemblyState {
        private final AssemblyKey key;
        private final StructureTransform transform;
        private final List<StructurePiece> output = new ArrayList<>();
        private int nextTask;

        private AssemblyState(AssemblyKey key, StructureTransform transform) {
            this.key = key;
            this.transform = transform;
        }
    }

    private void ensureCaptureGraph(ServerLevel level, ManifestRetractionRecord retraction,
            DeploymentOperationRecord deploy) throws IOException {
        // Whole-box capture graphs are prepared elsewhere. Here they are only validated against
        // the transformed bounds and the expected task count.
        if (retraction.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD) {
            WholeBoxRetractionScopes.validate(retraction.retractionId(),
                    StructureBounds.transformed(deploy.transform()),
                    retraction.taskCount(), captureTasks.loadOperation(retraction.retractionId()));
            return;
        }
        // Prepares the graph only once. Existing capture tasks mean a prepared graph is being
        // resumed.
        if (!captureTasks.loadOperation(retraction.retractionId()).isEmpty()) return;
        List<ScopeBaselineRecord> scopes;
        if (deploy.captureScopeBaseline()) {
            scopes = scopeBaselines.loadOperation(deploy.operationId());
            // A stored baseline must cover every deployment task, otherwise the capture cannot
            // match the deployment's scope.
            if (scopes.size() != deploy.taskCount()) throw new IOException("deployment scope baseline missing");
        } else {
            BoundingBox bounds = StructureBounds.transformed(deploy.transform());
            scopes = new ArrayList<>();
            for (ChunkTaskRecord task : tasks.loadOperation(deploy.operationId())) {
                ChunkPos chunk = task.primaryChunk();
                // Without a baseline, each scope is the transformed structure box clipped to the
                // task chunk's X and Z. Y is left unclipped. For example, x 10..40 clipped to
                // chunk 16..31 gives 16..31.
                BoundingBox clipped = new BoundingBox(Math.max(bounds.m_162395_(), chunk.m_45604_()),
                        bounds.m_162396_(), Math.max(bounds.m_162398_(), chunk.m_45605_()),
                        Math.min(bounds.m_162399_(), chunk.m_45608_()),
                        bounds.m_162400_(), Math.min(bounds.m_162401_(), chunk.m_45609_()));
                // Inclusive span product, for example 16 × 16 × 6 = 1536 positions. toIntExact
                // throws if the volume does not fit in an int.
                int total = Math.toIntExact((long) clipped.m_71056_() * clipped.m_71057_() * clipped.m_71058_());
                scopes.add(new ScopeBaselineRecord(deploy.operationId(), task.taskIndex(),
                        chunk, clipped, total, total, List.of()));
            }
        }
        captureTasks.prepare(retraction.retractionId(), scopes);
        LOGGER.info("Manifest retraction prepared capture graph: retraction={}, deployment={}, dimension={}, tasks={}, baselineMode={}, recoveredCursor={}:{}",
                retraction.retractionId(), deploy.operationId(), level.m_46472_().m_135782_(), scopes.size(),
                deploy.captureScopeBaseline(), retraction.taskIndex(), retraction.cursor());
        // Seed blocks already removed by earlier progress into the capture tasks.
        if (retraction.taskIndex() > 0 || retraction.cursor() > 0) {
            for (ChunkTaskRecord deployTask : tasks.loadOperation(deploy.operationId())) {
                int limit = deployTask.taskIndex() < retraction.taskIndex()
                        ? Integer.MAX_VALUE : deployTask.taskIndex() == retraction.taskIndex()
                                ? retraction.cursor() : 0;
                if (limit <= 0) continue;
                var seeded = currentWorld.legacyRemovedPrefix(level, deploy, deployTask, limit);
                if (seeded != null) {
                    var capture = captureTasks.load(retraction.retractionId(), deployTask.taskIndex());
                    captureTasks.save(capture.seedIncluded(seeded));
                }
            }
        }
    }

    /**
     * Receives removed blocks from owned steps and from current-world steps. The rollback path
     * never calls it. NONE discards every call.
     */
    public interface VisualSink {
        VisualSink NONE = (level, operation, retraction, blocks) -> {
        };
        void retracted(ServerLevel level, DeploymentOperationRecord deployment,
                ManifestRetractionRecord retraction, List<PlannedBlock> blocks);
    }
}
