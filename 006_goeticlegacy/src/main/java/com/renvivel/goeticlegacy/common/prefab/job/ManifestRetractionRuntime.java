/*
 * Advances a manifest retraction by one bounded step per call and persists the updated record
 * after every state change, so a restart resumes from the saved task index and cursor. When the
 * referenced deployment is rolling back or rolled back, each deployment chunk task is undone by
 * writing its pre-deployment snapshot entries back in batches, limited to the prefix the
 * deployment actually wrote. Otherwise a per-chunk capture task graph is built once and stepped
 * through a current-world engine until every capture task is DONE, after which a result manifest
 * is published. Both paths gate chunk work on a shared lease manager, and callers pass the
 * returned record into the next tick.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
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
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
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
     * Shared by both paths: the rollback path keeps a task's lease across ticks until that task
     * finishes or conflicts, while the current-world path holds it only for one step; suspend and
     * close release what is left.
     */
    private final ChunkLeaseManager leases = new ChunkLeaseManager(2);
    private final VisualSink visuals;
    /**
     * May be null via the shorter constructors; then currentWorld is also null and any tick that
     * takes the current-world path fails with an IOException.
     */
    private final ScopeBaselineStore scopeBaselines;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore results;
    private final CurrentWorldRetractionEngine currentWorld;

    public ManifestRetractionRuntime(ManifestRetractionStore retractions, DeploymentOperationStore operations,
                                     ChunkTaskStore tasks, StructureBlobStore blobs, PieceNbtCache pieces) {
        // Uses the no-op sink and no current-world stores, so only the rollback path can run.
        this(retractions, operations, tasks, blobs, pieces, VisualSink.NONE);
    }

    public ManifestRetractionRuntime(ManifestRetractionStore retractions, DeploymentOperationStore operations,
                                     ChunkTaskStore tasks, StructureBlobStore blobs, PieceNbtCache pieces,
                                     VisualSink visuals) {
        this(retractions, operations, tasks, blobs, pieces, visuals, null, null, null);
    }

    public ManifestRetractionRuntime(ManifestRetractionStore retractions, DeploymentOperationStore operations,
                                     ChunkTaskStore tasks, StructureBlobStore blobs, PieceNbtCache pieces,
                                     VisualSink visuals, ScopeBaselineStore scopeBaselines,
                                     CaptureChunkTaskStore captureTasks, RetractionResultStore results) {
        this.retractions = retractions;
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.pieces = pieces;
        this.visuals = visuals;
        this.scopeBaselines = scopeBaselines;
        this.captureTasks = captureTasks;
        this.results = results;
        // The current-world engine exists only when a scope baseline store is supplied.
        this.currentWorld = scopeBaselines == null ? null
                : new CurrentWorldRetractionEngine(captureTasks, scopeBaselines, blobs, pieces, tasks);
    }

    /**
     * Returns the record to use on the next call; terminal records come back untouched, and a
     * record returned unchanged means the chunk lease or chunk check failed and the step should be
     * retried.
     */
    public ManifestRetractionRecord tick(ServerLevel level, ManifestRetractionRecord retraction, int budget) throws IOException {
        if (retraction.phase().terminal()) return retraction;
        // PREPARED is promoted and saved before any work, so a crash afterwards resumes in
        // APPLYING rather than re-entering preparation.
        if (retraction.phase() == ManifestRetractionPhase.PREPARED) {
            retraction = retraction.phase(ManifestRetractionPhase.APPLYING);
            retractions.save(retraction);
            LOGGER.info("Manifest retraction entered APPLYING: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, taskCount={}, budget={}",
                    retraction.retractionId(), retraction.deploymentOperationId(), retraction.blueprintId(),
                    retraction.actorId(), retraction.dimension(), retraction.taskCount(), budget);
        }
        UUID deploymentId = retraction.deploymentOperationId();
        // The deployment is found by a linear scan over every journaled operation; without it
        // neither path can run.
        DeploymentOperationRecord deploy = operations.all().stream()
                .filter(x -> x.operationId().equals(deploymentId)).findFirst().orElseThrow(() -> new IOException("deployment journal missing"));
        boolean rollback = deploy.phase() == DeploymentOperationPhase.ROLLING_BACK
                || deploy.phase() == DeploymentOperationPhase.ROLLED_BACK;
        // Any deployment phase other than the two rollback phases uses current-world removal.
        if (!rollback) return tickCurrentWorld(level, retraction, deploy, budget);
        // With every task index consumed, the retraction moves to COMMITTING; later ticks keep
        // returning that record because the check runs first.
        if (retraction.taskIndex() >= retraction.taskCount()) {
            retraction = retraction.phase(ManifestRetractionPhase.COMMITTING);
            retractions.save(retraction);
            return retraction;
        }
        ChunkTaskRecord task = tasks.load(deploy.operationId(), retraction.taskIndex());
        if (task == null) throw new IOException("deployment task journal missing");
        // A task without a snapshot has nothing to restore and is skipped with the cursor reset to
        // zero.
        if (task.snapshot() == null) {
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
            retractions.save(retraction);
            return retraction;
        }
        // If the lease is refused or the chunk check fails, nothing is written and the same record
        // is returned.
        if (!leases.acquire(level, task) || !level.m_7232_(task.primaryChunk().f_45578_, task.primaryChunk().f_45579_)) return retraction;
        StructureManifest manifest = new StructureBundleImporter(blobs).load(deploy.manifest());
        List<PlannedBlock> blocks = new ArrayList<>();
        for (int index : task.pieceIndexes()) {
            StructurePiece piece = manifest.pieces().stream().filter(x -> x.index() == index).findFirst().orElseThrow();
            CompoundTag nbt = pieces.get(piece.content(), blobs::get);
            blocks.addAll(PiecePlanCompiler.compileBlocks(nbt, piece, level.m_9598_().m_255025_(Registries.f_256747_), deploy.transform(), task.primaryChunk()));
        }
        // The loop below pairs restore.get(i) with blocks.get(i), so both lists rely on this
        // single sort order to keep cursor positions stable across ticks.
        blocks.sort(Comparator.comparingInt(x -> x.worldPos().m_123342_()));
        // An empty block list still clears spawned entities and releases the lease before
        // advancing to the next task.
        if (blocks.isEmpty()) {
            removeSpawnedEntities(level, deploy.jobId(), task);
            leases.release(task);
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
            retractions.save(retraction);
            return retraction;
        }
        PlacementPlan plan = PiecePlanCompiler.taskPlan(blocks, task.primaryChunk());
        CompoundTag snapshot = blobs.get(task.snapshot());
        if (snapshot == null) throw new IOException("snapshot missing");
        List<PredeploymentSnapshot.RestoreEntry> restore = PredeploymentSnapshot.restoreEntries(snapshot, plan, level.m_9598_().m_255025_(Registries.f_256747_));
        // Finished deployment task phases mean every entry was written; otherwise only the first
        // task.cursor() entries reached the world. For example, cursor 40 with 100 entries gives a
        // limit of 40.
        int writtenLimit = task.phase() == ChunkTaskPhase.SEALED || task.phase() == ChunkTaskPhase.FINALIZING
                || task.phase() == ChunkTaskPhase.APPLIED ? restore.size() : Math.min(task.cursor(), restore.size());
        // Blocks whose source index has a recorded chunk conflict are skipped.
        Set<Integer> skippedSourceIndexes = new HashSet<>();
        for (ChunkConflict conflict : task.conflicts()) skippedSourceIndexes.add(conflict.sourceIndex());
        // The batch covers at most budget entries from the saved cursor. For example, cursor 30,
        // budget 64 and limit 40 give end 40, which finishes the task this tick.
        int end = Math.min(writtenLimit, retraction.cursor() + budget);
        List<PrefabWorldMutator.BlockMutation> mutations = new ArrayList<>();
        for (int i = retraction.cursor(); i < end; i++) {
            PredeploymentSnapshot.RestoreEntry old = restore.get(i);
            PlannedBlock target = blocks.get(i);
            // Outside a rollback, air targets are left alone.
            if (skippedSourceIndexes.contains(target.sourceIndex()) || (!rollback && target.state().m_60795_())) continue;
            if (rollback) {
                // Expects the deployed target state at the position and writes back the snapshot
                // state with its block-entity data.
                mutations.add(new PrefabWorldMutator.BlockMutation(old.position(), target.state(), old.state(), old.blockEntityNbt()));
            } else {
                BlockState current = level.m_8055_(old.position());
                // A replaceable current state is expected as it is; otherwise the placed target state.
                BlockState expected = current.m_247087_() ? current : target.state();
                // Clear the position to air.
                mutations.add(new PrefabWorldMutator.BlockMutation(old.position(), expected,
                        Blocks.f_50016_.m_49966_(), null));
            }
        }
        PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, retraction.retractionId(), mutations);
        // On failure the lease is released and only the first conflict's reason is kept on the
        // record.
        if (!result.successful()) {
            leases.release(task);
            retraction = retraction.conflict(result.conflicts().get(0).reason());
            retractions.save(retraction);
            return retraction;
        }
        // Reaching the written limit finishes the task: edge columns get updates, tagged entities
        // are removed, the lease is freed and the cursor resets for the next task index; otherwise
        // the lease stays held and the cursor moves to end.
        if (end == writtenLimit) {
            sealChunkBoundary(level, restore.subList(0, writtenLimit));
            removeSpawnedEntities(level, deploy.jobId(), task);
            leases.release(task);
            retraction = retraction.progress(retraction.taskIndex() + 1, 0);
        } else retraction = retraction.progress(retraction.taskIndex(), end);
        retractions.save(retraction);
        return retraction;
    }

    /**
     * Drops every held lease and the cached piece NBT.
     */
    public void close() { leases.clear(); pieces.clear(); }
    /**
     * Leases are keyed by the deployment id, while capture task claims are keyed by the retraction
     * id.
     */
    public void suspend(ManifestRetractionRecord retraction) {
        leases.releaseOperation(retraction.deploymentOperationId());
        if (captureTasks != null) captureTasks.releaseOperation(retraction.retractionId());
    }

    /**
     * Each call either finishes the retraction, returns the record unchanged when the lease is
     * refused, or advances one capture task by one engine step.
     */
    private ManifestRetractionRecord tickCurrentWorld(ServerLevel level, ManifestRetractionRecord retraction,
                                                     DeploymentOperationRecord deploy, int budget) throws IOException {
        if (currentWorld == null) throw new IOException("current-world retraction stores unavailable");
        ensureCaptureGraph(level, retraction, deploy);
        List<CaptureChunkTaskRecord> all = captureTasks.loadOperation(retraction.retractionId());
        // Capture tasks are taken in load order, and the first one not DONE is the only one
        // stepped.
        CaptureChunkTaskRecord pending = all.stream().filter(t -> t.phase() != CaptureChunkPhase.DONE)
                .findFirst().orElse(null);
        if (pending == null) {
            RetractionResultStore.Intent intent = results.load(retraction.retractionId());
            if (intent == null) throw new IOException("retraction result intent missing");
            // Publishing only when the stored intent has no result keeps a repeated tick after a
            // crash from rebuilding a published manifest.
            if (intent.result() == null) results.publish(retraction.retractionId(), currentWorld.buildManifest(deploy, all));
            ManifestRetractionRecord next = retraction.phase(ManifestRetractionPhase.COMMITTING);
            retractions.save(next);
            int includedParts = all.stream().mapToInt(task -> task.includedParts().size()).sum();
            int skippedSafe = all.stream().mapToInt(CaptureChunkTaskRecord::skippedSafe).sum();
            LOGGER.info("Manifest retraction entered COMMITTING after all capture tasks reached DONE: retraction={}, deployment={}, blueprint={}, tasks={}, includedParts={}, skippedSafe={}",
                    retraction.retractionId(), deploy.operationId(), retraction.blueprintId(), all.size(),
                    includedParts, skippedSafe);
            captureTasks.releaseOperation(retraction.retractionId());
            return next;
        }
        // The capture task reuses the deployment chunk task with the same index as the lease
        // owner, so both paths contend for the same chunk lease.
        ChunkTaskRecord leaseOwner = tasks.load(deploy.operationId(), pending.taskIndex());
        if (leaseOwner == null) throw new IOException("deployment task journal missing");
        if (!leases.acquire(level, leaseOwner) || !level.m_7232_(pending.chunk().f_45578_, pending.chunk().f_45579_))
            return retraction;
        CurrentWorldRetractionEngine.StepResult stepped;
        // The finally block returns the lease even when the engine step throws.
        try {
            stepped = currentWorld.step(level, deploy, pending, budget);
        } finally {
            leases.release(leaseOwner);
        }
        if (!stepped.removedBlocks().isEmpty()) {
            List<PlannedBlock> committed = new ArrayList<>(stepped.removedBlocks().size());
            // The sink receives removed blocks renumbered 0, 1, 2 and so on in engine order, with
            // no block-entity NBT.
            int sourceIndex = 0;
            for (CurrentWorldRetractionEngine.CommittedRemovedBlock block : stepped.removedBlocks())
                committed.add(new PlannedBlock(sourceIndex++, block.pos(), block.state(), null));
            visuals.retracted(level, deploy, retraction, committed);
        }
        CaptureChunkTaskRecord nextTask = stepped.task();
        if (nextTask.phase() != pending.phase()) {
            LOGGER.debug("Manifest retraction capture task phase transition: retraction={}, deployment={}, task={}, chunk={}, {}->{}, scan={}/{}, candidate={}:{}, cleanup={}:{}, includedParts={}, skippedSafe={}, mutations={}",
                    retraction.retractionId(), deploy.operationId(), nextTask.taskIndex(), nextTask.chunk(),
                    pending.phase(), nextTask.phase(), nextTask.scanCursor(), nextTask.totalPositions(),
                    nextTask.candidatePartIndex(), nextTask.candidateEntryIndex(), nextTask.cleanupPartIndex(),
                    nextTask.cleanupEntryIndex(), nextTask.includedParts().size(), nextTask.skippedSafe(),
                    stepped.mutations());
        }
        // The record mirrors the capture task: its cursor is the scan position while discovering,
        // otherwise the candidate entry index.
        ManifestRetractionRecord next = retraction.progress(nextTask.taskIndex(),
                nextTask.phase() == CaptureChunkPhase.DISCOVERING ? nextTask.scanCursor() : nextTask.candidateEntryIndex());
        retractions.save(next);
        return next;
    }

    /**
     * Builds the capture graph only when none exists yet for this retraction, so later calls
     * return at once.
     */
    private void ensureCaptureGraph(ServerLevel level, ManifestRetractionRecord retraction,
                                    DeploymentOperationRecord deploy) throws IOException {
        if (!captureTasks.loadOperation(retraction.retractionId()).isEmpty()) return;
        List<ScopeBaselineRecord> scopes;
        if (deploy.captureScopeBaseline()) {
            scopes = scopeBaselines.loadOperation(deploy.operationId());
            // A recorded baseline must cover exactly one scope per deployment task.
            if (scopes.size() != deploy.taskCount()) throw new IOException("deployment scope baseline missing");
        } else {
            // Without a recorded baseline, each task scope is the transformed structure bounds
            // clipped to the task chunk on X and Z, keeping the full Y range.
            BoundingBox bounds = StructureBounds.transformed(deploy.transform());
            scopes = new ArrayList<>();
            for (ChunkTaskRecord task : tasks.loadOperation(deploy.operationId())) {
                ChunkPos chunk = task.primaryChunk();
                BoundingBox clipped = new BoundingBox(
                        Math.max(bounds.m_162395_(), chunk.m_45604_()), bounds.m_162396_(),
                        Math.max(bounds.m_162398_(), chunk.m_45605_()), Math.min(bounds.m_162399_(), chunk.m_45608_()),
                        bounds.m_162400_(), Math.min(bounds.m_162401_(), chunk.m_45609_()));
                // The long product of the three spans guards overflow, so toIntExact throws
                // instead of wrapping. For example, spans of 16, 10 and 16 give 2560.
                int total = Math.toIntExact((long) clipped.m_71056_() * clipped.m_71057_() * clipped.m_71058_());
                scopes.add(new ScopeBaselineRecord(deploy.operationId(), task.taskIndex(), chunk, clipped,
                        total, total, List.of()));
            }
        }
        captureTasks.prepare(retraction.retractionId(), scopes);
        LOGGER.info("Manifest retraction prepared capture graph: retraction={}, deployment={}, dimension={}, tasks={}, baselineMode={}, recoveredCursor={}:{}",
                retraction.retractionId(), deploy.operationId(), level.m_46472_().m_135782_(), scopes.size(),
                deploy.captureScopeBaseline(), retraction.taskIndex(), retraction.cursor());
        // A cursor recorded before the capture graph existed seeds each capture task with the
        // blocks that were already removed up to that cursor.
        if (retraction.taskIndex() > 0 || retraction.cursor() > 0) {
            for (ChunkTaskRecord deployTask : tasks.loadOperation(deploy.operationId())) {
                // Tasks before the saved task index are seeded in full, the current task up to the
                // saved cursor, and later tasks not at all. For example, task index 2 and cursor
                // 50 seed tasks 0 and 1 completely, task 2 up to 50, and skip task 3 onward.
                int limit = deployTask.taskIndex() < retraction.taskIndex() ? Integer.MAX_VALUE
                        : deployTask.taskIndex() == retraction.taskIndex() ? retraction.cursor() : 0;
                if (limit <= 0) continue;
                // A null blob means no seed was produced for that task, so its capture task stays
                // as prepared.
                StructureRef.Blob seeded = currentWorld.legacyRemovedPrefix(level, deploy, deployTask, limit);
                if (seeded != null) {
                    CaptureChunkTaskRecord capture = captureTasks.load(retraction.retractionId(), deployTask.taskIndex());
                    captureTasks.save(capture.seedIncluded(seeded));
                }
            }
        }
    }

    /**
     * Only positions in a chunk's outer columns get the two level updates; interior positions are
     * skipped.
     */
    private static void sealChunkBoundary(ServerLevel level, List<PredeploymentSnapshot.RestoreEntry> entries) {
        for (PredeploymentSnapshot.RestoreEntry entry : entries) {
            BlockPos pos = entry.position();
            // floorMod keeps negative coordinates in 0 to 15. For example, x = -1 gives 15, an
            // edge, while x = 33 gives 1.
            int localX = Math.floorMod(pos.m_123341_(), 16), localZ = Math.floorMod(pos.m_123343_(), 16);
            if (localX != 0 && localX != 15 && localZ != 0 && localZ != 15) continue;
            // Passes the block now at the position, read after the restore, rather than the
            // snapshot state.
            level.m_46672_(pos, level.m_8055_(pos).m_60734_());
            level.m_7726_().m_7827_().m_7174_(pos);
        }
    }

    private static void removeSpawnedEntities(ServerLevel level, UUID deploymentJob, ChunkTaskRecord task) {
        // The box spans the whole chunk column between the level's two height bounds, adds 1.0 on
        // the max X and Z sides to include the last block column, and is then expanded by 1.0.
        AABB bounds = new AABB(task.primaryChunk().m_45604_(), level.m_141937_(), task.primaryChunk().m_45605_(),
                task.primaryChunk().m_45608_() + 1.0, level.m_151558_(), task.primaryChunk().m_45609_() + 1.0).m_82400_(1.0);
        // An entity matches only when its persistent data string under GoeticLegacyPrefabJobId
        // equals the deployment job UUID's string form.
        for (Entity entity : level.m_6249_(null, bounds, candidate -> deploymentJob.toString()
                .equals(candidate.getPersistentData().m_128461_("GoeticLegacyPrefabJobId")))) entity.m_146870_();
    }

    /**
     * Called only by the current-world path, once per step that removed at least one block.
     */
    public interface VisualSink {
        /**
         * Default sink that ignores every callback.
         */
        VisualSink NONE = (level, operation, retraction, blocks) -> {};
        void retracted(ServerLevel level, DeploymentOperationRecord deployment,
                       ManifestRetractionRecord retraction, List<PlannedBlock> blocks);
    }
}
