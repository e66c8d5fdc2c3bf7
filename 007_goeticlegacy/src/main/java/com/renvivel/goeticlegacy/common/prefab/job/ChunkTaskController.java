/*
 * Drives one chunk task through a persisted phase sequence. prepare loads the stored record, moves
 * PENDING to WAITING_FOR_CHUNK, polls the backend until the chunk is ready and then captures a
 * snapshot. step then runs budgeted apply calls followed by finalize calls. Each phase change or
 * cursor move is saved through the store before step returns, so the next call resumes from the
 * durable record rather than from the caller's possibly stale copy. The Backend does the world
 * work and reports cursors, conflicts and permission waits through the result records.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Coordinates durable chunk-task recovery around a live-world backend.
 * It never directly waits; the caller supplies a backend and budget per step.
 */
public final class ChunkTaskController {
    /**
     * Sole source of truth between calls; every read goes through current and every write through
     * persist.
     */
    private final ChunkTaskStore store;

    public ChunkTaskController(ChunkTaskStore store) {
        this.store = java.util.Objects.requireNonNull(store, "store");
    }

    /**
     * Runs with no deadline (Long.MAX_VALUE) and no height limit.
     */
    public StepResult step(ChunkTaskRecord input, int blockBudget, Backend backend) throws IOException {
        return step(input, blockBudget, Long.MAX_VALUE, backend);
    }

    public StepResult step(ChunkTaskRecord input, int blockBudget,
                           long deadlineNanos, Backend backend) throws IOException {
        // A null maximumY selects plain apply instead of height-ordered placement.
        return step(input, blockBudget, deadlineNanos, backend, null);
    }

    public StepResult step(ChunkTaskRecord input, int blockBudget,
                           long deadlineNanos, Backend backend,
                           Integer maximumY) throws IOException {
        // Checked before prepare, so a bad budget causes no store writes.
        if (blockBudget <= 0) throw new IllegalArgumentException("blockBudget must be positive");
        StepResult prepared = prepare(input, backend);
        // Only PERMISSION_WAIT needs an early return here; WAITING and TERMINAL outcomes are
        // detected again from the prepared task's phase below.
        if (prepared.status() == Status.PERMISSION_WAIT) return prepared;
        ChunkTaskRecord task = prepared.task();
        if (task.phase().terminal()) return new StepResult(task, Status.TERMINAL, 0);
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK)
            return new StepResult(task, Status.WAITING, 0);
        if (task.phase() == ChunkTaskPhase.APPLYING) {
            // A non-null maximumY requires a backend that overrides applyThroughHeight; the
            // default throws UnsupportedOperationException.
            ApplyResult result = maximumY == null
                    ? backend.apply(task, blockBudget, deadlineNanos)
                    : backend.applyThroughHeight(
                            task, blockBudget, deadlineNanos, maximumY);
            // Throws before anything is saved, so a cursor of 40 against a stored 50 leaves the
            // durable record at 50.
            if (result.nextCursor() < task.cursor()) throw new IllegalStateException("backend moved cursor backwards");
            // Records the conflict count and the first conflict message, or an empty string when
            // there are none.
            task = task.withProgress(result.nextCursor(), result.conflicts().size(),
                    result.conflicts().isEmpty() ? "" : result.conflicts().get(0));
            // Deferred conflicts are added after the task's existing conflicts rather than
            // replacing them.
            if (!result.deferred().isEmpty()) {
                var merged = new ArrayList<>(task.conflicts());
                merged.addAll(result.deferred());
                task = task.withConflicts(merged);
            }
            // The phase advances only when the backend reports completion and no permission wait;
            // a blocked but completed batch stays APPLYING.
            if (result.permissionWait().isEmpty() && result.completed())
                task = task.withPhase(ChunkTaskPhase.APPLIED);
            // Progress is saved before any return, so a permission wait or partial batch still
            // keeps the new cursor.
            task = persist(task);
            if (!result.permissionWait().isEmpty())
                return new StepResult(task, Status.PERMISSION_WAIT,
                        result.applied(), result.permissionWait());
            if (!result.completed())
                return new StepResult(task, Status.APPLYING, result.applied());
            return new StepResult(task, Status.APPLIED, result.applied());
        }
        // BORDER_PENDING is finalized the same way as FINALIZING. The finalize path uses its own
        // finalizeCursor and never receives the deadline or maximumY.
        if (task.phase() == ChunkTaskPhase.FINALIZING
                || task.phase() == ChunkTaskPhase.BORDER_PENDING) {
            FinalizeResult result = backend.finalizeTask(task, blockBudget);
            if (result.nextCursor() < task.finalizeCursor()) throw new IllegalStateException("backend moved finalize cursor backwards");
            task = task.withFinalizeCursor(result.nextCursor());
            if (result.permissionWait().isEmpty() && result.completed())
                task = task.withPhase(ChunkTaskPhase.SEALED);
            task = persist(task);
            if (!result.permissionWait().isEmpty())
                return new StepResult(task, Status.PERMISSION_WAIT,
                        result.workDone(), result.permissionWait());
            // An unfinished finalize is reported as BORDER_WAITING, and the phase stays as it was.
            if (!result.completed())
                return new StepResult(task, Status.BORDER_WAITING, result.workDone());
            return new StepResult(task, Status.SEALED, result.workDone());
        }
        // Phases not handled above fall through to here and report APPLYING with no work done.
        return new StepResult(task, Status.APPLYING, 0);
    }

    /**
     * Durably queues a pending chunk, captures its snapshot once the chunk is ready, and arms APPLYING.
     */
    public StepResult prepare(ChunkTaskRecord input, Backend backend) throws IOException {
        // Prefers the stored record over the caller's, so repeated calls with an old input do not
        // roll back progress.
        ChunkTaskRecord task = current(input);
        if (task.phase().terminal()) return new StepResult(task, Status.TERMINAL, 0);
        // Saved at once, then readiness is checked in the same call.
        if (task.phase() == ChunkTaskPhase.PENDING)
            task = persist(task.withPhase(ChunkTaskPhase.WAITING_FOR_CHUNK));
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK) {
            // An unready chunk returns WAITING; the next call re-checks readiness from the
            // persisted WAITING_FOR_CHUNK record.
            if (!backend.chunkReady(task))
                return new StepResult(task, Status.WAITING, 0);
            task = persist(task.withPhase(ChunkTaskPhase.SNAPSHOTTING));
        }
        if (task.phase() == ChunkTaskPhase.SNAPSHOTTING) {
            // The snapshot is saved before APPLYING is reported, so a restart does not capture it
            // twice.
            try {
                task = persist(task.withSnapshot(backend.captureSnapshot(task)));
            } catch (PermissionWaitException blocked) {
                return new StepResult(
                        task, Status.PERMISSION_WAIT, 0, blocked.getMessage());
            }
        }
        return new StepResult(task, Status.APPLYING, 0);
    }

    private ChunkTaskRecord current(ChunkTaskRecord fallback) throws IOException {
        final ChunkTaskRecord durable = store.load(
                fallback.operationId(), fallback.taskIndex());
        // A null load means nothing is stored yet for this operation and task index, so the
        // caller's record is used.
        return durable == null ? fallback : durable;
    }

    private ChunkTaskRecord persist(ChunkTaskRecord task) throws IOException {
        store.save(task);
        return task;
    }

    private static ChunkTaskRecord failed(ChunkTaskRecord task, ChunkTaskPhase phase, String error) {
        return new ChunkTaskRecord(task.operationId(), task.taskIndex(), task.primaryChunk(), task.pieceIndexes(),
                phase, task.snapshot(), task.cursor(), task.retryCount(), error);
    }

    /**
     * World-side operations; each reports progress through a result record instead of blocking.
     */
    public interface Backend {
        boolean chunkReady(ChunkTaskRecord task);
        /** Captures the chunk's snapshot; throws PermissionWaitException when blocked. */
        StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException;
        ApplyResult apply(ChunkTaskRecord task, int blockBudget) throws IOException;
        /**
         * The default ignores deadlineNanos and delegates to the budget-only apply.
         */
        default ApplyResult apply(ChunkTaskRecord task, int blockBudget,
                                  long deadlineNanos) throws IOException {
            return apply(task, blockBudget);
        }
        /** Height-ordered placement; only blocks at or below maximumY may be applied. */
        default ApplyResult applyThroughHeight(ChunkTaskRecord task, int blockBudget,
                                               long deadlineNanos,
                                               int maximumY) throws IOException {
            throw new UnsupportedOperationException("backend does not support height-ordered placement");
        }
        /**
         * Gets only the block budget; no deadline overload exists here.
         */
        FinalizeResult finalizeTask(ChunkTaskRecord task, int blockBudget) throws IOException;
    }

    public enum Status { WAITING, APPLYING, APPLIED, BORDER_WAITING, SEALED, CONFLICTED, TERMINAL, PERMISSION_WAIT }
    /**
     * An empty permissionWait string means no permission wait.
     */
    public record StepResult(ChunkTaskRecord task, Status status, int applied, String permissionWait) {
        public StepResult(ChunkTaskRecord task, Status status, int applied) {
            this(task, status, applied, "");
        }
    }
    /** Next cursor plus the outcome of one apply step. */
    public record ApplyResult(int nextCursor, int applied, boolean completed,
                              List<String> conflicts, List<ChunkConflict> deferred,
                              String permissionWait) {
        public ApplyResult(int nextCursor, int applied, boolean completed,
                           List<String> conflicts, List<ChunkConflict> deferred) {
            this(nextCursor, applied, completed, conflicts, deferred, "");
        }
        public ApplyResult(int nextCursor, int applied, boolean completed,
                           List<String> conflicts) { this(nextCursor, applied, completed, conflicts, List.of(), ""); }
        /**
         * List.copyOf rejects null lists and null elements and freezes the given lists;
         * permissionWait must be non-null, and an empty string means not blocked.
         */
        public ApplyResult {
            conflicts = List.copyOf(conflicts);
            deferred = List.copyOf(deferred);
            Objects.requireNonNull(permissionWait, "permissionWait");
        }
        /**
         * A progress result with no conflicts, no deferred entries and no permission wait.
         */
        public static ApplyResult progress(int cursor, int applied, boolean completed) {
            return new ApplyResult(cursor, applied, completed, List.of(), List.of());
        }
    }

    /**
     * Being an IOException, it can be thrown through captureSnapshot's throws clause and is told
     * apart only by its type.
     */
    public static final class PermissionWaitException extends IOException {
        public PermissionWaitException(String reason) { super(reason); }
    }
    /**
     * Unlike ApplyResult it carries no conflicts; an empty permissionWait means not blocked.
     */
    public record FinalizeResult(int nextCursor, int workDone, boolean completed, String permissionWait) {
        public FinalizeResult(int nextCursor, int workDone, boolean completed) {
            this(nextCursor, workDone, completed, "");
        }
        public FinalizeResult {
            Objects.requireNonNull(permissionWait, "permissionWait");
        }
    }
}
