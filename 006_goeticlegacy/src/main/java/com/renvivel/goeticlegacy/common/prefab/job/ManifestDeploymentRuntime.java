/*
 * Drives one deployment operation per tick through its durable phases: admission from PREPARED, an
 * optional scan that captures a baseline for each task's scope, stepping chunk tasks through apply
 * and finalize, and a final commit. Each tick reloads task records from the ChunkTaskStore and
 * lets recoveryTransition decide the operation's next phase from them, so in-memory state is never
 * the authority for progress. A cached backend, a progress watch and a first-placement log flag
 * are kept per operation id, and cleanup, suspend or close drop them. ChunkLeaseManager leases
 * decide which tasks may step, and ChunkTaskScheduler admits new tasks nearest a priority center.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabFinalSectionResync;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server adapter between durable manifest deployment records and chunk-local execution. */
public final class ManifestDeploymentRuntime {
    /**
     * total is the operation's task count and conflicted is the sum of task retry counts, not a
     * count of tasks. advancedChunk is the last chunk stepped, or the chunk being baselined, and
     * null when nothing ran.
     */
    public record TickResult(int total, int sealed, int conflicted, int failed,
                             int blocksApplied, boolean complete, ChunkPos advancedChunk) {}

    /**
     * Runs inside commitAndCleanup before the final phase is written. If it throws, the operation
     * stays in COMMITTING and the next tick retries the commit.
     */
    @FunctionalInterface
    public interface OperationCommitter {
        void commit(DeploymentOperationRecord operation) throws IOException;
    }

    /**
     * Both callbacks default to no-ops, so NONE ignores every event and implementers override only
     * what they need. The runtime wraps this sink into the backend's sink and adds the level and
     * the operation.
     */
    public interface VisualSink {
        VisualSink NONE = new VisualSink() {};

        default void preview(ServerLevel level, DeploymentOperationRecord operation,
                             ChunkTaskRecord task, List<PlannedBlock> blocks) {}

        default void applied(ServerLevel level, DeploymentOperationRecord operation,
                             ChunkTaskRecord task, List<PlannedBlock> blocks) {}
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ManifestDeploymentRuntime.class);
    /**
     * Caps how many positions one ScopeBaselineScanner.step call may cover. Only one baseline
     * record advances per tick.
     */
    private static final int BASELINE_POSITIONS_PER_STEP = 16_384;

    private final ChunkTaskStore tasks;
    private final StructureBlobStore blobs;
    private final DeploymentOperationStore operations;
    private final ChunkTaskScheduler scheduler;
    private final ChunkLeaseManager leases;
    private final PieceNbtCache pieces;
    private final VisualSink visuals;
    private final ScopeBaselineStore scopeBaselines;
    /**
     * Holds one backend per operation, so the manifest is imported from blobs only once until
     * cleanup, suspend or close removes it.
     */
    private final Map<UUID, ServerChunkTaskBackend> backends = new HashMap<>();
    /**
     * Holds the stall-detection state used by observeProgress.
     */
    private final Map<UUID, ProgressWatch> progressWatches = new HashMap<>();
    /**
     * Set.add returning true makes the first-placement line log once per operation. Because
     * cleanup and suspend remove the id, a resumed operation logs it again.
     */
    private final Set<UUID> firstPlacementLogged = new HashSet<>();

    /**
     * lastProgressNanos records when the fingerprint last changed, and lastWarningNanos throttles
     * repeat warnings.
     */
    private record ProgressWatch(long fingerprint, long lastProgressNanos,
                                 long lastWarningNanos) {}

    /**
     * Uses no visuals and no baseline store. An operation that asks for scope-baseline capture
     * will throw IOException once it reaches BASELINING.
     */
    public ManifestDeploymentRuntime(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs, int maxActivePerOperation, int maxNewPerTick,
            int maxGlobalLeases, int maxDecodedPieces) {
        this(operations, tasks, blobs, maxActivePerOperation, maxNewPerTick,
                maxGlobalLeases, maxDecodedPieces, VisualSink.NONE, null);
    }

    /**
     * Has no baseline store either, so baseline capture fails the same way.
     */
    public ManifestDeploymentRuntime(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs, int maxActivePerOperation, int maxNewPerTick,
            int maxGlobalLeases, int maxDecodedPieces, VisualSink visuals) {
        this(operations, tasks, blobs, maxActivePerOperation, maxNewPerTick,
                maxGlobalLeases, maxDecodedPieces, visuals, null);
    }

    /**
     * The scheduler, lease and decoded-piece limits are fixed here. scopeBaselines may be null.
     */
    public ManifestDeploymentRuntime(DeploymentOperationStore operations, ChunkTaskStore tasks,
            StructureBlobStore blobs, int maxActivePerOperation, int maxNewPerTick,
            int maxGlobalLeases, int maxDecodedPieces, VisualSink visuals,
            ScopeBaselineStore scopeBaselines) {
        this.operations = operations;
        this.tasks = tasks;
        this.blobs = blobs;
        this.scheduler = new ChunkTaskScheduler(maxActivePerOperation, maxNewPerTick);
        this.leases = new ChunkLeaseManager(maxGlobalLeases);
        this.pieces = new PieceNbtCache(maxDecodedPieces);
        this.visuals = visuals;
        this.scopeBaselines = scopeBaselines;
    }

    /**
     * Passing Long.MAX_VALUE as maxNanos gives an unbounded deadline, so only the block budget
     * limits the tick.
     */
    public TickResult tick(ServerLevel level, DeploymentOperationRecord operation,
                           ChunkPos priorityCenter, int blockBudget,
                           OperationCommitter committer) throws IOException {
        return tick(level, operation, priorityCenter, blockBudget, Long.MAX_VALUE, committer);
    }

    /** Advances the operation by at most blockBudget blocks within maxNanos. */
    public TickResult tick(ServerLevel level, DeploymentOperationRecord operation,
                           ChunkPos priorityCenter, int blockBudget, long maxNanos,
                           OperationCommitter committer) throws IOException {
        // A nonpositive time budget returns an empty result without touching any store, with
        // complete false even for a finished operation.
        if (maxNanos <= 0L) {
            return new TickResult(operation.taskCount(), 0, 0, 0, 0, false, null);
        }
        long startedAt = System.nanoTime();
        // Clamps the deadline instead of letting startedAt + maxNanos overflow. Whenever the sum
        // would pass Long.MAX_VALUE, the deadline becomes Long.MAX_VALUE.
        long deadlineNanos = maxNanos == Long.MAX_VALUE
                || Long.MAX_VALUE - startedAt < maxNanos ? Long.MAX_VALUE : startedAt + maxNanos;
        // For terminal phases, COMPLETED reports every task sealed and complete true. FAILED
        // reports failed as 1, a marker rather than a task count. Any other terminal phase reports
        // zeros and complete false.
        if (operation.phase().terminal()) {
            return new TickResult(operation.taskCount(),
                    operation.phase() == DeploymentOperationPhase.COMPLETED ? operation.taskCount() : 0,
                    0, operation.phase() == DeploymentOperationPhase.FAILED ? 1 : 0, 0,
                    operation.phase() == DeploymentOperationPhase.COMPLETED, null);
        }
        // The phase write expects PREPARED. Reassigning operation lets the checks below see the
        // new phase, so admission and the first baseline step or apply step happen in the same
        // tick.
        if (operation.phase() == DeploymentOperationPhase.PREPARED) {
            DeploymentOperationPhase next = operation.captureScopeBaseline()
                    ? DeploymentOperationPhase.BASELINING : DeploymentOperationPhase.APPLYING;
            operation = operations.updatePhase(operation.operationId(), DeploymentOperationPhase.PREPARED, next);
            LOGGER.info("[PrefabManifest] Operation {} admitted: phase={}, tasks={}, blockBudget={}, timeBudgetMicros={}, stripInitialContainerLoot={}",
                    operation.operationId(), next, operation.taskCount(), blockBudget,
                    maxNanos / 1_000L, operation.stripInitialContainerLoot());
        }

        // Requires one baseline record per task and advances only the first incomplete one, under
        // a lease on its owner task. The tick then returns without applying blocks. If the lease
        // is unavailable, the tick reports the pending chunk but makes no progress.
        if (operation.phase() == DeploymentOperationPhase.BASELINING) {
            if (scopeBaselines == null) {
                throw new IOException("scope-baseline store unavailable");
            }
            List<ScopeBaselineRecord> baselines = scopeBaselines.loadOperation(
                    operation.operationId());
            if (baselines.size() != operation.taskCount()) {
                throw new IOException("incomplete scope-baseline journal");
            }
            ScopeBaselineRecord pending = baselines.stream()
                    .filter(record -> !record.complete()).findFirst().orElse(null);
            if (pending != null) {
                ChunkTaskRecord ownerTask = tasks.load(operation.operationId(), pending.taskIndex());
                if (ownerTask == null) {
                    throw new IOException("baseline task is missing");
                }
                if (leases.acquire(level, ownerTask)) {
                    ScopeBaselineRecord advanced = ScopeBaselineScanner.step(level, pending,
                            BASELINE_POSITIONS_PER_STEP, deadlineNanos, blobs);
                    // Saves only when the cursor moved, which avoids rewriting an unchanged
                    // record.
                    if (advanced.cursor() != pending.cursor()) {
                        scopeBaselines.save(advanced);
                    }
                    // Releasing right away means baselining never holds a chunk lease between
                    // ticks.
                    leases.release(ownerTask);
                }
                return new TickResult(operation.taskCount(), 0, 0, 0, 0, false, pending.chunk());
            }
            // When every record is complete, leases and the baseline cache are released and the
            // phase moves to APPLYING. Execution then falls through so applying starts in this
            // same tick.
            leases.releaseOperation(operation.operationId());
            scopeBaselines.releaseOperation(operation.operationId());
            operation = operations.updatePhase(operation.operationId(),
                    DeploymentOperationPhase.BASELINING, DeploymentOperationPhase.APPLYING);
            LOGGER.info("[PrefabManifest] Operation {} baseline complete; applying may begin", operation.operationId());
        }
        // RECONCILING moves straight to FINALIZING with no task check.
        if (operation.phase() == DeploymentOperationPhase.RECONCILING) {
            operation = operations.updatePhase(operation.operationId(),
                    DeploymentOperationPhase.RECONCILING, DeploymentOperationPhase.FINALIZING);
        }
        // Reached when an earlier commit threw. The commit is retried without loading tasks or
        // building a backend.
        if (operation.phase() == DeploymentOperationPhase.COMMITTING) {
            return commitAndCleanup(level, operation, committer);
        }
        List<ChunkTaskRecord> all = tasks.loadOperation(operation.operationId());
        // A task count that differs from the journal means the journal is incomplete, so the tick
        // throws rather than running on a partial task set.
        if (all.size() != operation.taskCount()) {
            throw new IOException("incomplete operation task journal");
        }
        // Crash recovery consults the durable task journal as authority for operation progress.
        operation = reconcileDurableProgress(operation, all);
        // Reconciliation sets FAILED as soon as any task has failed. Memory is dropped and the
        // failed-task count is reported.
        if (operation.phase() == DeploymentOperationPhase.FAILED) {
            cleanup(operation.operationId());
            long failed = all.stream().filter(t -> t.phase() == ChunkTaskPhase.FAILED).count();
            return new TickResult(all.size(), 0, 0, Math.toIntExact(failed), 0, false, null);
        }
        if (operation.phase() == DeploymentOperationPhase.COMMITTING) {
            return commitAndCleanup(level, operation, committer);
        }
        if (operation.phase() == DeploymentOperationPhase.FINALIZING) {
            // Moves tasks still in APPLIED to FINALIZING, then reloads the list so the leasing and
            // stepping below see the new phases. On later ticks no APPLIED tasks remain, so this
            // writes nothing.
            for (ChunkTaskRecord task : all) {
                if (task.phase() == ChunkTaskPhase.APPLIED) {
                    tasks.save(task.withPhase(ChunkTaskPhase.FINALIZING));
                }
            }
            all = tasks.loadOperation(operation.operationId());
        }
        ServerChunkTaskBackend backend = backends.get(operation.operationId());
        if (backend == null) {
            StructureManifest manifest = new StructureBundleImporter(blobs)
                    .load(operation.manifest());
            // The anonymous sink needs an effectively final copy because operation is reassigned
            // in this method, so the sink keeps the record as it was when the backend was built.
            DeploymentOperationRecord visualOperation = operation;
            backend = new ServerChunkTaskBackend(level, operation.jobId(), manifest,
                    operation.transform(), operation.blockPlacementPolicy(), blobs, pieces,
                    new ServerChunkTaskBackend.VisualSink() {
                        @Override
                        public void preview(ChunkTaskRecord task, List<PlannedBlock> blocks) {
                            visuals.preview(level, visualOperation, task, blocks);
                        }

                        @Override
                        public void applied(ChunkTaskRecord task, List<PlannedBlock> blocks) {
                            visuals.applied(level, visualOperation, task, blocks);
                        }
                    }, "personal_court_expansion".equals(operation.visualTheme()),
                    operation.stripInitialContainerLoot());
            backends.put(operation.operationId(), backend);
        }
        // First pass: tasks already in an active phase regain their leases. BORDER_PENDING and
        // FINALIZING tasks need the neighborhood lease, and the other active phases need only
        // their own chunk.
        Set<Integer> leased = new HashSet<>();
        for (ChunkTaskRecord task : all) {
            if (!isActive(task.phase())) {
                continue;
            }
            boolean acquired = task.phase() == ChunkTaskPhase.BORDER_PENDING
                    || task.phase() == ChunkTaskPhase.FINALIZING
                    ? leases.acquireBorderNeighborhood(level, task)
                    : leases.acquire(level, task);
            if (acquired) {
                leased.add(task.taskIndex());
            }
        }
        // Second pass: the scheduler picks new tasks ordered around priorityCenter, and each one
        // that gets a lease joins the leased set.
        List<ChunkTaskRecord> selected = scheduler.select(all, priorityCenter,
                pos -> level.m_7232_(pos.f_45578_, pos.f_45579_), Set.of());
        for (ChunkTaskRecord task : selected) {
            if (leases.acquire(level, task)) {
                leased.add(task.taskIndex());
            }
        }
        int remaining = blockBudget;
        int applied = 0;
        ChunkPos advancedChunk = null;
        ChunkTaskController controller = new ChunkTaskController(tasks);
        // Steps leased tasks in journal order, and each step may spend everything left of the
        // block budget.
        for (ChunkTaskRecord task : all) {
            if (!leased.contains(task.taskIndex()) || remaining <= 0) {
                continue;
            }
            ChunkTaskController.StepResult result = controller.step(
                    task, remaining, deadlineNanos, backend);
            advancedChunk = task.primaryChunk();
            applied += result.applied();
            remaining -= result.applied();
            // Leases are released once a task reaches APPLIED or a terminal phase. Other tasks
            // keep their leases across ticks.
            if (result.task().phase().terminal()
                    || result.task().phase() == ChunkTaskPhase.APPLIED) {
                leases.release(result.task());
            }
            // Example: with a budget of 500, a first task that applies 0 and does not seal lets
            // the loop go on. A second task that applies 120 ends the tick with 380 unused.
            if (System.nanoTime() - startedAt >= maxNanos || result.applied() > 0
                    || result.status() == ChunkTaskController.Status.SEALED) {
                // Stop after the first chunk that places blocks or seals, or once time runs out.
                break;
            }
        }
        // Reloads because the controller saved the stepped records to the store, and the counts
        // and reconciliation must use those saved records.
        List<ChunkTaskRecord> updated = tasks.loadOperation(operation.operationId());
        if (applied > 0 && firstPlacementLogged.add(operation.operationId())) {
            LOGGER.info("[PrefabManifest] Operation {} placed its first {} block(s); chunk={}",
                    operation.operationId(), applied, advancedChunk);
        }
        long sealed = updated.stream().filter(t -> t.phase() == ChunkTaskPhase.SEALED).count();
        // Sums retries, so one task retried three times adds 3.
        long conflicted = updated.stream().mapToLong(ChunkTaskRecord::retryCount).sum();
        long failed = updated.stream().filter(t -> t.phase() == ChunkTaskPhase.FAILED).count();
        observeProgress(operation, updated, leased.size());
        operation = reconcileDurableProgress(operation, updated);
        // Reaching COMMITTING here commits in the same tick. The reported result merges the
        // commit's sealed and failed counts with this tick's blocks and chunk.
        boolean complete = operation.phase() == DeploymentOperationPhase.COMMITTING;
        if (operation.phase() == DeploymentOperationPhase.FAILED) {
            cleanup(operation.operationId());
        } else if (complete) {
            TickResult committed = commitAndCleanup(level, operation, committer);
            return new TickResult(updated.size(), committed.sealed(),
                    Math.toIntExact(conflicted), committed.failed(), applied, true, advancedChunk);
        }
        return new TickResult(updated.size(), Math.toIntExact(sealed),
                Math.toIntExact(conflicted), Math.toIntExact(failed), applied, complete, advancedChunk);
    }

    /**
     * Writes the transition with the current phase as the expected one and returns the record the
     * store gives back. If there is no transition, the operation comes back unchanged.
     */
    private DeploymentOperationRecord reconcileDurableProgress(
            DeploymentOperationRecord operation, List<ChunkTaskRecord> taskRecords) throws IOException {
        DeploymentOperationPhase next = recoveryTransition(operation.phase(), taskRecords);
        if (next == null) {
            return operation;
        }
        return operations.updatePhase(operation.operationId(), operation.phase(), next);
    }

    /**
     * Pure function of the phase and the task list. Any FAILED task forces FAILED, or null if the
     * operation is already FAILED. APPLYING moves to FINALIZING when all tasks are APPLIED or
     * SEALED, and FINALIZING moves to COMMITTING when all are SEALED. Otherwise it returns null.
     * Example: [APPLIED, SEALED] in APPLYING gives FINALIZING, while in FINALIZING it gives null
     * until the APPLIED task seals. An empty list passes both allMatch checks.
     */
    static DeploymentOperationPhase recoveryTransition(
            DeploymentOperationPhase phase, List<ChunkTaskRecord> taskRecords) {
        if (taskRecords.stream().anyMatch(task -> task.phase() == ChunkTaskPhase.FAILED)) {
            return phase == DeploymentOperationPhase.FAILED
                    ? null : DeploymentOperationPhase.FAILED;
        }
        boolean allSealed = taskRecords.stream()
                .allMatch(task -> task.phase() == ChunkTaskPhase.SEALED);
        boolean allAppliedOrSealed = taskRecords.stream().allMatch(task ->
                task.phase() == ChunkTaskPhase.APPLIED
                        || task.phase() == ChunkTaskPhase.SEALED);
        if (phase == DeploymentOperationPhase.APPLYING && allAppliedOrSealed) {
            return DeploymentOperationPhase.FINALIZING;
        }
        if (phase == DeploymentOperationPhase.FINALIZING && allSealed) {
            return DeploymentOperationPhase.COMMITTING;
        }
        return null;
    }

    /**
     * Runs in this order: load the tasks, commit, schedule the section resync, then write the
     * final phase and clean up. If the committer throws, nothing after it runs and the phase stays
     * COMMITTING. The result reports every task as sealed and none as failed.
     */
    private TickResult commitAndCleanup(ServerLevel level, DeploymentOperationRecord operation,
            OperationCommitter committer) throws IOException {
        List<ChunkTaskRecord> taskRecords = tasks.loadOperation(operation.operationId());
        committer.commit(operation);
        PrefabFinalSectionResync.schedule(level, operation);
        // Example: retry counts [0, 2, 1] give COMPLETED_WITH_EXCEPTIONS with 3 conflicts, while
        // all zeros give COMPLETED.
        boolean hasExceptions = taskRecords.stream().anyMatch(task -> task.retryCount() > 0);
        int conflicts = Math.toIntExact(taskRecords.stream()
                .mapToLong(ChunkTaskRecord::retryCount).sum());
        operations.updatePhase(operation.operationId(), DeploymentOperationPhase.COMMITTING,
                hasExceptions ? DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
                        : DeploymentOperationPhase.COMPLETED);
        cleanup(operation.operationId());
        return new TickResult(operation.taskCount(), operation.taskCount(),
                conflicts, 0, 0, true, null);
    }

    /**
     * Drops all per-operation memory and releases the lease, task and baseline caches. Durable
     * records stay, so state comes back from them if the id is ticked again.
     */
    private void cleanup(UUID operationId) {
        backends.remove(operationId);
        progressWatches.remove(operationId);
        firstPlacementLogged.remove(operationId);
        leases.releaseOperation(operationId);
        tasks.releaseOperation(operationId);
        if (scopeBaselines != null) {
            scopeBaselines.releaseOperation(operationId);
        }
    }

    /**
     * Clears the leases and the decoded-piece cache for every operation, but does not release task
     * or baseline caches in the stores.
     */
    public void close() {
        leases.clear();
        pieces.clear();
        backends.clear();
        progressWatches.clear();
        firstPlacementLogged.clear();
    }

    /**
     * Releases exactly what cleanup releases. Durable records stay, so a later tick rebuilds the
     * backend and resumes from the journal.
     */
    public void suspend(UUID operationId) {
        leases.releaseOperation(operationId);
        backends.remove(operationId);
        progressWatches.remove(operationId);
        firstPlacementLogged.remove(operationId);
        tasks.releaseOperation(operationId);
        if (scopeBaselines != null) {
            scopeBaselines.releaseOperation(operationId);
        }
    }

    public int activeLeases() {
        return leases.size();
    }

    public int decodedPieces() {
        return pieces.size();
    }

    /**
     * Folds the operation phase and each task's phase, cursor and finalizeCursor into a 31-based
     * hash. Any change resets the watch. An unchanged hash warns at most once a minute, naming the
     * first nonterminal task, with the first warning 60 s after the last change.
     */
    private void observeProgress(DeploymentOperationRecord operation,
            List<ChunkTaskRecord> current, int acquiredLeases) {
        long fingerprint = operation.phase().ordinal();
        for (ChunkTaskRecord task : current) {
            fingerprint = 31 * fingerprint + task.phase().ordinal();
            fingerprint = 31 * fingerprint + task.cursor();
            fingerprint = 31 * fingerprint + task.finalizeCursor();
        }
        long now = System.nanoTime();
        ProgressWatch previous = progressWatches.get(operation.operationId());
        if (previous == null || previous.fingerprint != fingerprint) {
            progressWatches.put(operation.operationId(),
                    new ProgressWatch(fingerprint, now, now));
            return;
        }
        // 60_000_000_000 ns is 60 s.
        if (now - previous.lastWarningNanos < 60_000_000_000L) {
            return;
        }
        ChunkTaskRecord blocked = current.stream()
                .filter(task -> !task.phase().terminal())
                .findFirst()
                .orElse(null);
        if (blocked != null) {
            LOGGER.warn("Manifest operation {} has made no durable progress for {}s; "
                            + "phase={}, leases={}, task={} chunk={}, taskPhase={}, cursor={}, finalizeCursor={}, lastError={}",
                    operation.operationId(), (now - previous.lastProgressNanos) / 1_000_000_000L,
                    operation.phase(), acquiredLeases, blocked.taskIndex(), blocked.primaryChunk(),
                    blocked.phase(), blocked.cursor(), blocked.finalizeCursor(), blocked.lastError());
        }
        progressWatches.put(operation.operationId(),
                new ProgressWatch(fingerprint, previous.lastProgressNanos, now));
    }

    /**
     * These phases keep their lease across ticks and are re-leased at the start of each tick.
     */
    private static boolean isActive(ChunkTaskPhase phase) {
        return phase == ChunkTaskPhase.SNAPSHOTTING || phase == ChunkTaskPhase.APPLYING
                || phase == ChunkTaskPhase.FINALIZING || phase == ChunkTaskPhase.BORDER_PENDING;
    }
}
