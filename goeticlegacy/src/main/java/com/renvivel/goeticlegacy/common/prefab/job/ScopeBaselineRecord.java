/*
 * Immutable progress of one capture task over a chunk. cursor counts the positions scanned out of
 * totalPositions, and parts lists the structure blobs stored so far. append and scannedEmpty each
 * return a new record with the cursor moved strictly forward, and complete reports when the cursor
 * reaches the total.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Resumable progress of a chunk-scoped baseline capture, stored as structure parts.
 */
public record ScopeBaselineRecord(UUID operationId,
                                  int taskIndex,
                                  ChunkPos chunk,
                                  BoundingBox bounds,
                                  int cursor,
                                  int totalPositions,
                                  List<StructureRef.Blob> parts) {
    public ScopeBaselineRecord {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(chunk);
        Objects.requireNonNull(bounds);
        // Enforces 0 <= cursor <= totalPositions and a non-negative taskIndex. A null parts list
        // becomes empty, and the list is copied so later changes to the caller's list cannot alter
        // the record.
        if (taskIndex < 0 || cursor < 0 || totalPositions < 0
                || cursor > totalPositions) {
            throw new IllegalArgumentException("invalid scope baseline progress");
        }
        parts = List.copyOf(parts == null ? List.of() : parts);
    }

    public boolean complete() {
        return cursor == totalPositions;
    }

    public ScopeBaselineRecord append(StructureRef.Blob part, int nextCursor) {
        // For totalPositions 4096 at cursor 0, append(part, 1024) gives cursor 1024 with one part,
        // and a second append to 1024 throws because the cursor must rise. With totalPositions 0
        // the record is complete from the start and every advance throws.
        if (nextCursor <= cursor || nextCursor > totalPositions) {
            throw new IllegalArgumentException("invalid scope baseline cursor advance");
        }
        List<StructureRef.Blob> updated = new ArrayList<>(parts);
        updated.add(Objects.requireNonNull(part));
        return new ScopeBaselineRecord(operationId, taskIndex, chunk, bounds,
                nextCursor, totalPositions, updated);
    }

    /**
     * Advances the cursor over positions that held nothing to store, so no part is added. The
     * advance follows the same rule as append.
     */
    public ScopeBaselineRecord scannedEmpty(int nextCursor) {
        if (nextCursor <= cursor || nextCursor > totalPositions) {
            throw new IllegalArgumentException("invalid scope baseline cursor advance");
        }
        return new ScopeBaselineRecord(operationId, taskIndex, chunk, bounds,
                nextCursor, totalPositions, parts);
    }
}
