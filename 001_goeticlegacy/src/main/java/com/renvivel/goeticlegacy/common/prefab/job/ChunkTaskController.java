/*
 * Advances one chunk task of a deployment through its phases and saves every phase or progress
 * change to the task store before returning. prepare reloads the stored copy of the task and walks
 * it from pending to waiting for its chunk, then to snapshotting once the backend reports the
 * chunk ready. step calls prepare and then hands the block work to the pluggable Backend: placing
 * blocks while applying, and finalize work while finalizing or border-pending. Each backend result
 * must keep its cursor moving forward.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds no per-task state itself: the store's copy of a task outranks the record a caller passes
 * in, so repeated or stale calls resume from saved progress.
 */
public final class ChunkTaskController {

    private final ChunkTaskStore store;

    public ChunkTaskController(ChunkTaskStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Long.MAX_VALUE as the deadline means the apply call has no time bound.
     */
    public StepResult step(ChunkTaskRecord input, int blockBudget, Backend backend) throws IOException {
        return step(input, blockBudget, Long.MAX_VALUE, backend);
    }

    public StepResult step(
            ChunkTaskRecord input,
            int blockBudget,
            long deadlineNanos,
            Backend backend
    ) throws IOException {
        return step(input, blockBudget, deadlineNanos, backend, null);
    }

    /**
     * A null maximumY selects the plain apply hook, and a value selects applyThroughHeight, which
     * throws UnsupportedOperationException unless the backend overrides it. The budget is checked
     * before anything is loaded or saved.
     */
    public StepResult step(
            ChunkTaskRecord input,
            int blockBudget,
            long deadlineNanos,
            Backend backend,
            Integer maximumY
    ) throws IOException {
        if (blockBudget <= 0) {
            throw new IllegalArgumentException("blockBudget must be positive");
        }
        // Only the record is taken from prepare; its status is recomputed below from the phase, so
        // a chunk that is not ready still yields WAITING here.
        ChunkTaskRecord task = prepare(input, backend).task();
        if (task.phase().terminal()) {
            return new StepResult(task, Status.TERMINAL, 0);
        }
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK) {
            return new StepResult(task, Status.WAITING, 0);
        }
        if (task.phase() == ChunkTaskPhase.APPLYING) {
            ApplyResult result = maximumY == null
                    ? backend.apply(task, blockBudget, deadlineNanos)
                    : backend.applyThroughHeight(task, blockBudget, deadlineNanos, maximumY);
            // A cursor that moved backwards is refused before anything is saved, so stored
            // progress never regresses.
            if (result.nextCursor() < task.cursor()) {
                throw new IllegalStateException("backend moved cursor backwards");
            }
            // Stores the count of conflict messages and only the first message, or an empty string
            // when there are none. For example, conflicts ["a", "b"] saves 2 and "a".
            task = persist(task.withProgress(
                    result.nextCursor(),
                    result.conflicts().size(),
                    result.conflicts().isEmpty() ? "" : result.conflicts().get(0)));
            // Deferred conflicts are appended to those already on the task rather than replacing
            // them, which costs a second save.
            if (!result.deferred().isEmpty()) {
                List<com.renvivel.goeticlegacy.common.prefab.job.ChunkConflict> merged =
                        new ArrayList<>(task.conflicts());
                merged.addAll(result.deferred());
                task = persist(task.withConflicts(merged));
            }
            // An unfinished batch keeps the task in its current phase, so the next step calls
            // apply again from the saved cursor.
            if (!result.completed()) {
                return new StepResult(task, Status.APPLYING, result.applied());
            }
            // The phase switch is saved separately from the progress write, so a crash between the
            // two leaves the task applying, with its final cursor already stored.
            task = persist(task.withPhase(ChunkTaskPhase.APPLIED));
            return new StepResult(task, Status.APPLIED, result.applied());
        }
        if (task.phase() == ChunkTaskPhase.FINALIZING
                || task.phase() == ChunkTaskPhase.BORDER_PENDING) {
            // Both phases run the same finalize work, tracked by a finalize cursor kept apart from
            // the apply cursor.
            FinalizeResult result = backend.finalizeTask(task, blockBudget);
            if (result.nextCursor() < task.finalizeCursor()) {
                throw new IllegalStateException("backend moved finalize cursor backwards");
            }
            task = persist(task.withFinalizeCursor(result.nextCursor()));
            if (!result.completed()) {
                return new StepResult(task, Status.BORDER_WAITING, result.workDone());
            }
            task = persist(task.withPhase(ChunkTaskPhase.SEALED));
            return new StepResult(task, Status.SEALED, result.workDone());
        }
        // Any other non-terminal phase, such as APPLIED, is reported as APPLYING with no work
        // done.
        return new StepResult(task, Status.APPLYING, 0);
    }

    /**
     * Each transition is saved before the next check, so a single call can run from PENDING
     * through to the snapshot. If the chunk is not ready, the call stops with WAITING and the
     * saved waiting phase.
     */
    public StepResult prepare(ChunkTaskRecord input, Backend backend) throws IOException {
        ChunkTaskRecord task = current(input);
        if (task.phase().terminal()) {
            return new StepResult(task, Status.TERMINAL, 0);
        }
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
            // The snapshot is captured and saved only while the phase is SNAPSHOTTING.
            task = persist(task.withSnapshot(backend.captureSnapshot(task)));
        }
        return new StepResult(task, Status.APPLYING, 0);
    }

    /**
     * Looks up the saved row by operation id and task index. The passed record is used only when
     * nothing has been saved yet.
     */
    private ChunkTaskRecord current(ChunkTaskRecord fallback) throws IOException {
        ChunkTaskRecord durable = store.load(fallback.operationId(), fallback.taskIndex());
        return durable == null ? fallback : durable;
    }

    /**
     * Returns its argument so that saves can be chained into assignments.
     */
    private ChunkTaskRecord persist(ChunkTaskRecord task) throws IOException {
        store.save(task);
        return task;
    }

    /**
     * Copies every field of the task except the phase and the error message, which are replaced.
     */
    private static ChunkTaskRecord failed(ChunkTaskRecord task, ChunkTaskPhase phase, String error) {
        return new ChunkTaskRecord(task.operationId(), task.taskIndex(), task.primaryChunk(), task.pieceIndexes(),
                phase, task.snapshot(), task.cursor(), task.retryCount(), error);
    }

    public enum Status { WAITING, APPLYING, APPLIED, BORDER_WAITING, SEALED, CONFLICTED, TERMINAL }

    /**
     * applied counts blocks placed in an apply step, or finalize work done in a finalize step.
     */
    public record StepResult(ChunkTaskRecord task, Status status, int applied) {
    }

    public record ApplyResult(
            int nextCursor,
            int applied,
            boolean completed,
            java.util.List<String> conflicts,
            java.util.List<ChunkConflict> deferred
    ) {
        /**
         * Older form without deferred conflicts, which get an empty list.
         */
        public ApplyResult(
                int nextCursor,
                int applied,
                boolean completed,
                java.util.List<String> conflicts
        ) {
            this(nextCursor, applied, completed, conflicts, java.util.List.of());
        }

        /**
         * List.copyOf makes both lists unmodifiable and throws NullPointerException on a null list
         * or a null element.
         */
        public ApplyResult {
            conflicts = java.util.List.copyOf(conflicts);
            deferred = java.util.List.copyOf(deferred);
        }

        /**
         * Progress with no conflicts of either kind.
         */
        public static ApplyResult progress(int cursor, int applied, boolean completed) {
            return new ApplyResult(cursor, applied, completed, java.util.List.of(), java.util.List.of());
        }
    }
    public record FinalizeResult(int nextCursor, int workDone, boolean completed) {}

    /**
     * Supplies the world-side work. The controller owns phase changes and saving, while the
     * backend reports only cursors, counts and conflicts.
     */
    public interface Backend {
        boolean chunkReady(ChunkTaskRecord task);
        StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException;
        ApplyResult apply(ChunkTaskRecord task, int blockBudget) throws IOException;

        /** Time-bounded apply hook. Defaults to ignoring the deadline. */
        default ApplyResult apply(ChunkTaskRecord task, int blockBudget, long deadlineNanos) throws IOException {
            return apply(task, blockBudget);
        }

        /**
         * Height-ordered application limited by {@code maximumY}. Unsupported unless a backend
         * overrides it.
         */
        default ApplyResult applyThroughHeight(
                ChunkTaskRecord task,
                int blockBudget,
                long deadlineNanos,
                int maximumY
        ) throws IOException {
            throw new UnsupportedOperationException("backend does not support height-ordered placement");
        }
        FinalizeResult finalizeTask(ChunkTaskRecord task, int blockBudget) throws IOException;
    }
}
