/*
 * Holds the immutable state of one chunk task in a placement operation: the pieces it covers, its
 * phase, an optional snapshot blob, progress cursors, retry count, last error and conflicts. The
 * canonical constructor normalises the lists, requires the counters to be non-negative and
 * requires later phases to carry a snapshot. Each with method builds a new record through that
 * constructor, so the same checks guard every change.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public record ChunkTaskRecord(
        UUID operationId,
        int taskIndex,
        ChunkPos primaryChunk,
        List<Integer> pieceIndexes,
        ChunkTaskPhase phase,
        @Nullable StructureRef.Blob snapshot,
        int cursor,
        int finalizeCursor,
        int retryCount,
        String lastError,
        List<ChunkConflict> conflicts) {
    /**
     * The shorter constructors default finalizeCursor to 0, and this one also defaults conflicts
     * to an empty list.
     */
    public ChunkTaskRecord(UUID operationId, int taskIndex, ChunkPos primaryChunk, List<Integer> pieceIndexes,
            ChunkTaskPhase phase, @Nullable StructureRef.Blob snapshot, int cursor, int retryCount,
            String lastError) {
        this(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, cursor, 0, retryCount,
                lastError, List.of());
    }

    public ChunkTaskRecord(UUID operationId, int taskIndex, ChunkPos primaryChunk, List<Integer> pieceIndexes,
            ChunkTaskPhase phase, @Nullable StructureRef.Blob snapshot, int cursor, int retryCount,
            String lastError, List<ChunkConflict> conflicts) {
        this(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, cursor, 0, retryCount,
                lastError, conflicts);
    }

    public ChunkTaskRecord {
        Objects.requireNonNull(operationId, "operationId");
        if (taskIndex < 0 || cursor < 0 || finalizeCursor < 0 || retryCount < 0) {
            throw new IllegalArgumentException("negative task field");
        }
        Objects.requireNonNull(primaryChunk, "primaryChunk");
        // Piece indexes are deduplicated and sorted, so [3, 1, 3] is stored as [1, 3]; a null list
        // fails here.
        pieceIndexes = pieceIndexes.stream().distinct().sorted().toList();
        Objects.requireNonNull(phase, "phase");
        // A null lastError becomes empty and null conflicts become an empty list, and the copy is
        // unmodifiable.
        lastError = Objects.requireNonNullElse(lastError, "");
        conflicts = List.copyOf(conflicts == null ? List.of() : conflicts);
        // The phases listed here need a snapshot; PENDING and the other unlisted phases may have
        // none.
        if ((phase == ChunkTaskPhase.APPLYING || phase == ChunkTaskPhase.APPLIED
                || phase == ChunkTaskPhase.RECONCILING || phase == ChunkTaskPhase.FINALIZING
                || phase == ChunkTaskPhase.BORDER_PENDING || phase == ChunkTaskPhase.SEALED)
                && snapshot == null) {
            throw new IllegalArgumentException("applied task requires snapshot");
        }
    }

    public ChunkTaskRecord withPhase(ChunkTaskPhase value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, value, snapshot,
                cursor, finalizeCursor, retryCount, lastError, conflicts);
    }

    /**
     * Attaching a snapshot always moves the task to APPLYING, which satisfies the snapshot rule,
     * and a null value is rejected by that same rule.
     */
    public ChunkTaskRecord withSnapshot(StructureRef.Blob value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, ChunkTaskPhase.APPLYING,
                value, cursor, finalizeCursor, retryCount, lastError, conflicts);
    }

    /**
     * A cursor may stay equal or advance, but it never moves back.
     */
    public ChunkTaskRecord withCursor(int value) {
        if (value < cursor) {
            throw new IllegalArgumentException("cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, value,
                finalizeCursor, retryCount, lastError, conflicts);
    }

    /**
     * Negative exception counts add nothing: a retry count of 2 plus 3 gives 5, and plus -1 stays
     * 2. A null or blank diagnostic keeps the previous lastError.
     */
    public ChunkTaskRecord withProgress(int value, int additionalExceptions, String diagnostic) {
        if (value < cursor) {
            throw new IllegalArgumentException("cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, value,
                finalizeCursor, retryCount + Math.max(0, additionalExceptions),
                diagnostic == null || diagnostic.isBlank() ? lastError : diagnostic, conflicts);
    }

    public ChunkTaskRecord withConflicts(List<ChunkConflict> value) {
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot, cursor,
                finalizeCursor, retryCount, lastError, value);
    }

    /**
     * The finalize cursor advances independently of the main cursor, under the same rule.
     */
    public ChunkTaskRecord withFinalizeCursor(int value) {
        if (value < finalizeCursor) {
            throw new IllegalArgumentException("finalize cursor cannot move backwards");
        }
        return new ChunkTaskRecord(operationId, taskIndex, primaryChunk, pieceIndexes, phase, snapshot,
                cursor, value, retryCount, lastError, conflicts);
    }
}
