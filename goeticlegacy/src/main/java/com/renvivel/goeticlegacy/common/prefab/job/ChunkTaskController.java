/*
 * Moves a persisted chunk task from PENDING through WAITING_FOR_CHUNK, SNAPSHOTTING and APPLYING
 * to APPLIED, and from FINALIZING or BORDER_PENDING to SEALED. A Backend does the world work: it
 * reports chunk readiness, takes snapshots, places blocks in budgeted batches and finalizes. Each
 * call first reloads the task from the store, so the durable copy wins over the caller's copy.
 * Every phase change and cursor advance is saved before the method returns, so a crash resumes
 * from the last saved point. Permission waits come back as a PERMISSION_WAIT status with a reason,
 * not as an error, after progress made so far has been saved.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Advances persisted chunk tasks through their phases, saving each transition to the store. */
public final class ChunkTaskController {
    /**
     * Holds the durable copy of each task, keyed by operation id and task index, read by current
     * and written by persist.
     */
    private final ChunkTaskStore store;

    public ChunkTaskController(ChunkTaskStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Without a deadline, Long.MAX_VALUE is passed, so only blockBudget limits the batch.
     */
    public StepResult step(ChunkTaskRecord input, int blockBudget, Backend backend)
            throws IOException {
        return step(input, blockBudget, Long.MAX_VALUE, backend);
    }

    public StepResult step(
            ChunkTaskRecord input,
            int blockBudget,
            long deadlineNanos,
            Backend backend)
            throws IOException {
        // A null maximumY selects the plain apply path rather than height-ordered placement.
        return step(input, blockBudget, deadlineNanos, backend, null);
    }

    public StepResult step(
            ChunkTaskRecord input,
            int blockBudget,
            long deadlineNanos,
            Backend backend,
            Integer maximumY)
            throws IOException {
        // The budget is checked before prepare runs, so a bad budget saves nothing.
        if (blockBudget <= 0) {
            throw new IllegalArgumentException("blockBudget must be positive");
        }
        // prepare can move the task from PENDING to APPLYING in one call when the chunk is already
        // ready.
        StepResult prepared = prepare(input, backend);
        if (prepared.status() == Status.PERMISSION_WAIT) {
            return prepared;
        }
        ChunkTaskRecord task = prepared.task();
        if (task.phase().terminal()) {
            return new StepResult(task, Status.TERMINAL, 0);
        }
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK) {
            return new StepResult(task, Status.WAITING, 0);
        }

        // A non-null maximumY routes to applyThroughHeight, which throws
        // UnsupportedOperationException for a backend that keeps the default.
        if (task.phase() == ChunkTaskPhase.APPLYING) {
            ApplyResult result = maximumY == null
                    ? backend.apply(task, blockBudget, deadlineNanos)
                    : backend.applyThroughHeight(task, blockBudget, deadlineNanos, maximumY);
            // A backward cursor throws before anything is saved, so the stored task keeps its last
            // valid cursor.
            if (result.nextCursor() < task.cursor()) {
                throw new IllegalStateException("backend moved cursor backwards");
            }
            // Saves the new cursor with the conflict count and the first conflict message.
            // Conflicts ["a", "b"] store count 2 and message "a"; no conflicts store 0 and "".
            task = persist(task.withProgress(result.nextCursor(), result.conflicts().size(),
                    result.conflicts().isEmpty() ? "" : result.conflicts().get(0)));
            // Deferred conflicts are appended to those already on the task and saved in a second
            // write, after the progress write.
            if (!result.deferred().isEmpty()) {
                List<ChunkConflict> merged = new ArrayList<>(task.conflicts());
                merged.addAll(result.deferred());
                task = persist(task.withConflicts(merged));
            }
            // Progress is already saved at this point, so resuming after the permission wait does
            // not redo the applied blocks.
            if (!result.permissionWait().isEmpty()) {
                return new StepResult(task, Status.PERMISSION_WAIT, result.applied(),
                        result.permissionWait());
            }
            if (!result.completed()) {
                return new StepResult(task, Status.APPLYING, result.applied());
            }
            task = persist(task.withPhase(ChunkTaskPhase.APPLIED));
            return new StepResult(task, Status.APPLIED, result.applied());
        }

        // Both phases share the finalize path; an unfinished pass reports BORDER_WAITING and keeps
        // the phase, so the next step calls finalizeTask again.
        if (task.phase() == ChunkTaskPhase.FINALIZING
                || task.phase() == ChunkTaskPhase.BORDER_PENDING) {
            FinalizeResult result = backend.finalizeTask(task, blockBudget);
            // The same monotonic rule as the apply cursor, checked against the separate
            // finalizeCursor.
            if (result.nextCursor() < task.finalizeCursor()) {
                throw new IllegalStateException("backend moved finalize cursor backwards");
            }
            task = persist(task.withFinalizeCursor(result.nextCursor()));
            if (!result.permissionWait().isEmpty()) {
                return new StepResult(task, Status.PERMISSION_WAIT, result.workDone(),
                        result.permissionWait());
            }
            if (!result.completed()) {
                return new StepResult(task, Status.BORDER_WAITING, result.workDone());
            }
            task = persist(task.withPhase(ChunkTaskPhase.SEALED));
            return new StepResult(task, Status.SEALED, result.workDone());
        }

        // Any other non-terminal phase that reaches here does no work and reports APPLYING with
        // zero applied.
        return new StepResult(task, Status.APPLYING, 0);
    }

    /**
     * Each advance is saved before the next check, so an interruption between checks resumes at
     * the saved phase.
     */
    public StepResult prepare(ChunkTaskRecord input, Backend backend) throws IOException {
        ChunkTaskRecord task = current(input);
        if (task.phase().terminal()) {
            return new StepResult(task, Status.TERMINAL, 0);
        }

        // Only the WAITING_FOR_CHUNK phase is saved on this step; readiness itself is asked fresh
        // on every call.
        if (task.phase() == ChunkTaskPhase.PENDING) {
            task = persist(task.withPhase(ChunkTaskPhase.WAITING_FOR_CHUNK));
        }
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK) {
            if (!backend.chunkReady(task)) {
                return new StepResult(task, Status.WAITING, 0);
            }
            task = persist(task.withPhase(ChunkTaskPhase.SNAPSHOTTING));
        }

        if (task.phase() == ChunkTaskPhase.SNAPSHOTTING) {
            try {
                task = persist(task.withSnapshot(backend.captureSnapshot(task)));
            } catch (PermissionWaitException blocked) {
                return new StepResult(task, Status.PERMISSION_WAIT, 0, blocked.getMessage());
            }
        }
        // APPLYING here only means preparation is done; no blocks have been placed.
        return new StepResult(task, Status.APPLYING, 0);
    }

    private ChunkTaskRecord current(ChunkTaskRecord fallback) throws IOException {
        ChunkTaskRecord durable = store.load(fallback.operationId(), fallback.taskIndex());
        return durable == null ? fallback : durable;
    }

    /**
     * Saves and then returns the same record, so callers can assign and persist in one expression.
     */
    private ChunkTaskRecord persist(ChunkTaskRecord task) throws IOException {
        store.save(task);
        return task;
    }

    private static ChunkTaskRecord failed(ChunkTaskRecord task, ChunkTaskPhase phase, String error) {
        return new ChunkTaskRecord(task.operationId(), task.taskIndex(), task.primaryChunk(),
                task.pieceIndexes(), phase, task.snapshot(), task.cursor(), task.retryCount(), error);
    }

    /**
     * Implementations do the world-facing work; every method receives the task as reloaded from
     * the store.
     */
    public interface Backend {
        boolean chunkReady(ChunkTaskRecord task);

        StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException;

        ApplyResult apply(ChunkTaskRecord task, int blockBudget) throws IOException;

        /**
         * The default ignores the deadline and applies by budget alone.
         */
        default ApplyResult apply(ChunkTaskRecord task, int blockBudget, long deadlineNanos)
                throws IOException {
            return apply(task, blockBudget);
        }

        default ApplyResult applyThroughHeight(
                ChunkTaskRecord task,
                int blockBudget,
                long deadlineNanos,
                int maximumY) throws IOException {
            throw new UnsupportedOperationException(
                "backend does not support height-ordered placement");
        }

        FinalizeResult finalizeTask(ChunkTaskRecord task, int blockBudget) throws IOException;
    }

    public record ApplyResult(
            int nextCursor,
            int applied,
            boolean completed,
            List<String> conflicts,
            List<ChunkConflict> deferred,
            String permissionWait) {
        public ApplyResult(
                int nextCursor,
                int applied,
                boolean completed,
                List<String> conflicts,
                List<ChunkConflict> deferred) {
            this(nextCursor, applied, completed, conflicts, deferred, "");
        }

        public ApplyResult(int nextCursor, int applied, boolean completed,
                List<String> conflicts) {
            this(nextCursor, applied, completed, conflicts, List.of(), "");
        }
        /**
         * Copies both conflict lists; List.copyOf throws on a null list or a null element.
         */
        public ApplyResult {
            conflicts = List.copyOf(conflicts);
            deferred = List.copyOf(deferred);
            Objects.requireNonNull(permissionWait, "permissionWait");
        }

        /**
         * A batch with no conflicts, no deferred conflicts and no permission wait.
         */
        public static ApplyResult progress(int cursor, int applied, boolean completed) {
            return new ApplyResult(cursor, applied, completed, List.of(), List.of());
        }
    }

    public record FinalizeResult(
            int nextCursor,
            int workDone,
            boolean completed,
            String permissionWait) {
        public FinalizeResult(int nextCursor, int workDone, boolean completed) {
            this(nextCursor, workDone, completed, "");
        }

        public FinalizeResult {
            Objects.requireNonNull(permissionWait, "permissionWait");
        }
    }

    /**
     * Thrown by captureSnapshot to turn a permission block into a PERMISSION_WAIT result, not a
     * failure.
     */
    public static final class PermissionWaitException extends IOException {
        public PermissionWaitException(String reason) {
            super(reason);
        }
    }

    public enum Status {
        WAITING, APPLYING, APPLIED, BORDER_WAITING, SEALED, CONFLICTED, TERMINAL, PERMISSION_WAIT
    }

    /**
     * applied counts placed blocks on the apply path and work units on the finalize path;
     * permissionWait is empty unless the status is PERMISSION_WAIT.
     */
    public record StepResult(ChunkTaskRecord task, Status status, int applied,
            String permissionWait) {
        public StepResult(ChunkTaskRecord task, Status status, int applied) {
            this(task, status, applied, "");
        }
    }
}
