/*
 * Immutable state of one chunk-sized unit of a prefab operation: its operation id, task index,
 * primary chunk, covered piece indexes, phase, optional snapshot blob, two progress cursors, retry
 * count, last error text and recorded conflicts. The compact constructor normalizes the inputs and
 * enforces the invariants. Every with* method and every secondary constructor builds the new
 * record through it, so each copy is checked again. The cursors can only move forward, and
 * attaching a snapshot always moves the task into APPLYING.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public record ChunkTaskRecord(UUID operationId, int taskIndex, ChunkPos primaryChunk,
                              List<Integer> pieceIndexes, ChunkTaskPhase phase,
                              @Nullable StructureRef.Blob snapshot, int cursor, int finalizeCursor,
                              int retryCount, String lastError, List<ChunkConflict> conflicts) {
    public ChunkTaskRecord {
        Objects.requireNonNull(operationId, "operationId");
        // Task index, both cursors and the retry count must be zero or more; a negative value in
        // any one of them rejects the whole record.
        if (taskIndex < 0 || cursor < 0 || finalizeCursor < 0 || retryCount < 0) {
            throw new IllegalArgumentException("negative task field");
        }
        Objects.requireNonNull(primaryChunk, "primaryChunk");
        // Duplicates are dropped and the indexes sorted ascending, so [3, 1, 3] is stored as [1,
        // 3]; a null list throws here.
        pieceIndexes = pieceIndexes.stream().distinct().sorted().toList();
        Objects.requireNonNull(phase, "phase");
        // A null error is stored as empty text, so lastError is never null.
        lastError = Objects.requireNonNullElse(lastError, "");
        // A null conflict list becomes an empty list, and the stored list is an unmodifiable copy.
        conflicts = List.copyOf(conflicts == null ? List.of() : conflicts);
        // Once a task is in any of these six phases it must carry a snapshot; the remaining phases
        // may hold null.
        if ((phase == ChunkTaskPhase.APPLYING || phase == ChunkTaskPhase.APPLIED
            || phase == ChunkTaskPhase.RECONCILING || phase == ChunkTaskPhase.FINALIZING
            || phase == ChunkTaskPhase.BORDER_PENDING || phase == ChunkTaskPhase.SEALED) && snapshot == null) {
            throw new IllegalArgumentException("applied task requires snapshot");
        }
    }

    /**
     * Shorthand with finalizeCursor at 0 and no conflicts; the planner uses it for fresh PENDING
     * tasks.
     */
    public ChunkTaskRecord(UUID operationId, int taskIndex, ChunkPos primaryChunk,
                           List<Integer> pieceIndexes, ChunkTaskPhase phase,
                           @Nullable StructureRef.Blob snapshot, int cursor, int retryCount, String lastError) {
        this(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, cursor, 0, retryCount,
            lastError, List.of());
    }

    /**
     * Same as above but keeps the given conflicts; finalizeCursor still starts at 0.
     */
    public ChunkTaskRecord(UUID operationId, int taskIndex, ChunkPos primaryChunk,
                           List<Integer> pieceIndexes, ChunkTaskPhase phase,
                           @Nullable StructureRef.Blob snapshot, int cursor, int retryCount,
                           String lastError, List<ChunkConflict> conflicts) {
        this(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, cursor, 0, retryCount,
            lastError, conflicts);
    }

    public ChunkTaskRecord withPhase(ChunkTaskPhase value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, value,
            snapshot, cursor, finalizeCursor, retryCount, lastError, conflicts);
    }

    /**
     * The phase is forced to APPLYING whatever it was before, which satisfies the snapshot
     * invariant for that phase.
     */
    public ChunkTaskRecord withSnapshot(StructureRef.Blob value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes,
            ChunkTaskPhase.APPLYING, value, cursor, finalizeCursor, retryCount, lastError, conflicts);
    }

    public ChunkTaskRecord withCursor(int value) {
        // An equal value is allowed, so re-reporting the same position is a no-op copy.
        if (value < cursor) {
            throw new IllegalArgumentException("cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase,
            snapshot, value, finalizeCursor, retryCount, lastError, conflicts);
    }

    /**
     * Advances the cursor, adds only positive exception counts to retryCount, and replaces
     * lastError only with non-blank text. Example: retryCount 2 with additionalExceptions -1 stays
     * 2, and with 3 becomes 5; a blank diagnostic keeps the old error.
     */
    public ChunkTaskRecord withProgress(int value, int additionalExceptions, String diagnostic) {
        if (value < cursor) {
            throw new IllegalArgumentException("cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase,
            snapshot, value, finalizeCursor, retryCount + Math.max(0, additionalExceptions),
            diagnostic == null || diagnostic.isBlank() ? lastError : diagnostic, conflicts);
    }

    /**
     * A null value becomes an empty list in the compact constructor.
     */
    public ChunkTaskRecord withConflicts(List<ChunkConflict> value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase,
            snapshot, cursor, finalizeCursor, retryCount, lastError, value);
    }

    /**
     * The finalize cursor follows the same forward-only rule as cursor, but it is checked
     * separately.
     */
    public ChunkTaskRecord withFinalizeCursor(int value) {
        if (value < finalizeCursor) {
            throw new IllegalArgumentException("finalize cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase,
            snapshot, cursor, value, retryCount, lastError, conflicts);
    }
}
