/*
 * Drives one chunk task's durable record forward on each step call. The record is reloaded from
 * the store first and saved after every phase change or progress update, so an interrupted step
 * resumes from the last saved state. The Backend does the world work. The controller rejects
 * backward cursor moves and records results, conflicts and phase transitions. When the chunk is
 * ready, a single call can pass through waiting and snapshotting into an apply batch.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Advances one chunk task through durable polling, snapshot, apply and finalization phases. */
public final class ChunkTaskController {
    public interface Backend {
        boolean chunkReady(ChunkTaskRecord task);
        StructureRef.Blob captureSnapshot(ChunkTaskRecord task) throws IOException;
        ApplyResult apply(ChunkTaskRecord task, int blockBudget) throws IOException;
        /** Deadline-aware variant; by default ignores the deadline and applies by budget only. */
        default ApplyResult apply(ChunkTaskRecord task, int blockBudget, long deadlineNanos)
                throws IOException {
            return apply(task, blockBudget);
        }
        FinalizeResult finalizeTask(ChunkTaskRecord task, int blockBudget) throws IOException;
    }

    /**
     * conflicts are plain messages counted in the task's progress, while deferred entries are
     * appended to the task's ChunkConflict list.
     */
    public record ApplyResult(int nextCursor, int applied, boolean completed, List<String> conflicts,
                              List<ChunkConflict> deferred) {
        public ApplyResult(int nextCursor, int applied, boolean completed, List<String> conflicts) {
            this(nextCursor, applied, completed, conflicts, List.of());
        }

        /**
         * Both lists are copied, so a null list or null element throws here.
         */
        public ApplyResult {
            conflicts = List.copyOf(conflicts);
            deferred = List.copyOf(deferred);
        }

        public static ApplyResult progress(int cursor, int applied, boolean completed) {
            return new ApplyResult(cursor, applied, completed, List.of(), List.of());
        }
    }
    public record FinalizeResult(int nextCursor, int workDone, boolean completed) {}

    public enum Status { WAITING, APPLYING, APPLIED, BORDER_WAITING, SEALED, CONFLICTED, TERMINAL }
    public record StepResult(ChunkTaskRecord task, Status status, int applied) {}

    private final ChunkTaskStore store;

    public ChunkTaskController(ChunkTaskStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    public StepResult step(ChunkTaskRecord input, int blockBudget, Backend backend) throws IOException {
        // Long.MAX_VALUE is passed as a deadline that no batch will reach.
        return step(input, blockBudget, Long.MAX_VALUE, backend);
    }

    public StepResult step(ChunkTaskRecord input, int blockBudget, long deadlineNanos,
                           Backend backend) throws IOException {
        if (blockBudget <= 0) throw new IllegalArgumentException("blockBudget must be positive");
        ChunkTaskRecord task = current(input);
        // SEALED and FAILED tasks do no further work.
        if (task.phase().terminal()) return new StepResult(task, Status.TERMINAL, 0);
        if (task.phase() == ChunkTaskPhase.PENDING) task = persist(task.withPhase(ChunkTaskPhase.WAITING_FOR_CHUNK));
        if (task.phase() == ChunkTaskPhase.WAITING_FOR_CHUNK) {
            if (!backend.chunkReady(task)) return new StepResult(task, Status.WAITING, 0);
            task = persist(task.withPhase(ChunkTaskPhase.SNAPSHOTTING));
        }
        if (task.phase() == ChunkTaskPhase.SNAPSHOTTING) {
            StructureRef.Blob snapshot = backend.captureSnapshot(task);
            // Whether the apply block below runs in this same call depends on the phase that
            // withSnapshot leaves.
            task = persist(task.withSnapshot(snapshot));
        }
        if (task.phase() == ChunkTaskPhase.APPLYING) {
            ApplyResult result = backend.apply(task, blockBudget, deadlineNanos);
            // This check runs before anything is saved, so a backward move leaves the stored
            // cursor untouched.
            if (result.nextCursor() < task.cursor()) throw new IllegalStateException("backend moved cursor backwards");
            // Only the conflict count and the first message are kept; the message is empty when
            // there were none.
            task = persist(task.withProgress(result.nextCursor(), result.conflicts().size(),
                    result.conflicts().isEmpty() ? "" : result.conflicts().get(0)));
            if (!result.deferred().isEmpty()) {
                // Deferred conflicts are appended to the existing list without checking for
                // duplicates.
                List<ChunkConflict> merged = new ArrayList<>(task.conflicts());
                merged.addAll(result.deferred());
                task = persist(task.withConflicts(merged));
            }
            // An unfinished batch reports APPLYING with the blocks written this call, and the next
            // step resumes from the saved cursor.
            if (!result.completed()) return new StepResult(task, Status.APPLYING, result.applied());
            task = persist(task.withPhase(ChunkTaskPhase.APPLIED));
            return new StepResult(task, Status.APPLIED, result.applied());
        }
        // FINALIZING and BORDER_PENDING share one handler, which advances finalizeCursor until the
        // backend reports completion.
        if (task.phase() == ChunkTaskPhase.FINALIZING || task.phase() == ChunkTaskPhase.BORDER_PENDING) {
            FinalizeResult result = backend.finalizeTask(task, blockBudget);
            if (result.nextCursor() < task.finalizeCursor()) throw new IllegalStateException("backend moved finalize cursor backwards");
            task = persist(task.withFinalizeCursor(result.nextCursor()));
            // Unfinished finalization reports BORDER_WAITING and stays in its current phase.
            if (!result.completed()) return new StepResult(task, Status.BORDER_WAITING, result.workDone());
            task = persist(task.withPhase(ChunkTaskPhase.SEALED));
            return new StepResult(task, Status.SEALED, result.workDone());
        }
        // APPLIED and CONFLICTED report their own status; other phases with no handler here, such
        // as RECONCILING, return with no work done.
        if (task.phase() == ChunkTaskPhase.APPLIED) return new StepResult(task, Status.APPLIED, 0);
        if (task.phase() == ChunkTaskPhase.CONFLICTED) return new StepResult(task, Status.CONFLICTED, 0);
        return new StepResult(task, Status.APPLYING, 0);
    }

    private ChunkTaskRecord current(ChunkTaskRecord fallback) throws IOException {
        // The stored record wins; the passed record is used only when the store returns null.
        ChunkTaskRecord durable = store.load(fallback.operationId(), fallback.taskIndex());
        return durable == null ? fallback : durable;
    }

    private ChunkTaskRecord persist(ChunkTaskRecord task) throws IOException {
        // The save happens before the updated record is returned, so a failed save throws and the
        // caller never sees the unsaved state.
        store.save(task);
        return task;
    }

    @SuppressWarnings("unused")
    private static ChunkTaskRecord failed(ChunkTaskRecord task, ChunkTaskPhase phase, String error) {
        return new ChunkTaskRecord(task.operationId(), task.taskIndex(), task.primaryChunk(), task.pieceIndexes(),
                phase, task.snapshot(), task.cursor(), task.retryCount(), error);
    }
}
