/*
 * Immutable progress record for one chunk-sized task of a capture operation; each transition
 * method returns an advanced copy. A task starts DISCOVERING via initial, with scanCursor counting
 * positions out of the bounds volume. discovered adds candidate parts and switches to REMOVING
 * when the cursor reaches totalPositions. pending parks one part in REMOVE_PENDING, removed walks
 * the candidates into includedParts until CLEANING, and cleaned walks the included parts until
 * DONE. Every copy reruns the canonical constructor's checks, and every transition except
 * seedIncluded resets lastError to empty.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record CaptureChunkTaskRecord(
        UUID operationId,
        int taskIndex,
        ChunkPos chunk,
        BoundingBox bounds,
        int scanCursor,
        int totalPositions,
        List<StructureRef.Blob> candidateParts,
        int candidatePartIndex,
        int candidateEntryIndex,
        @Nullable StructureRef.Blob pendingPart,
        List<StructureRef.Blob> includedParts,
        int cleanupPartIndex,
        int cleanupEntryIndex,
        int skippedSafe,
        CaptureChunkPhase phase,
        String lastError
) {
    /**
     * Null lastError becomes an empty string and null part lists become empty lists. Both lists
     * are copied with List.copyOf, so later changes to the caller's lists don't reach the record,
     * and null elements are rejected. All counters must be non-negative and scanCursor may not
     * exceed totalPositions, otherwise an IllegalArgumentException without a message is thrown.
     * pendingPart is the only nullable component.
     */
    public CaptureChunkTaskRecord(
            UUID operationId,
            int taskIndex,
            ChunkPos chunk,
            BoundingBox bounds,
            int scanCursor,
            int totalPositions,
            List<StructureRef.Blob> candidateParts,
            int candidatePartIndex,
            int candidateEntryIndex,
            @Nullable StructureRef.Blob pendingPart,
            List<StructureRef.Blob> includedParts,
            int cleanupPartIndex,
            int cleanupEntryIndex,
            int skippedSafe,
            CaptureChunkPhase phase,
            String lastError
    ) {
        this.operationId = Objects.requireNonNull(operationId);
        this.chunk = Objects.requireNonNull(chunk);
        this.bounds = Objects.requireNonNull(bounds);
        this.phase = Objects.requireNonNull(phase);
        this.lastError = Objects.requireNonNullElse(lastError, "");
        this.candidateParts = List.copyOf(
                candidateParts == null ? List.of() : candidateParts
        );
        this.includedParts = List.copyOf(
                includedParts == null ? List.of() : includedParts
        );
        if (taskIndex < 0 || scanCursor < 0 || totalPositions < 0
                || scanCursor > totalPositions || candidatePartIndex < 0
                || candidateEntryIndex < 0 || cleanupPartIndex < 0
                || cleanupEntryIndex < 0 || skippedSafe < 0) {
            throw new IllegalArgumentException();
        }
        this.taskIndex = taskIndex;
        this.scanCursor = scanCursor;
        this.totalPositions = totalPositions;
        this.candidatePartIndex = candidatePartIndex;
        this.candidateEntryIndex = candidateEntryIndex;
        this.pendingPart = pendingPart;
        this.cleanupPartIndex = cleanupPartIndex;
        this.cleanupEntryIndex = cleanupEntryIndex;
        this.skippedSafe = skippedSafe;
    }

    public static CaptureChunkTaskRecord initial(
            UUID operationId,
            int taskIndex,
            ChunkPos chunk,
            BoundingBox bounds
    ) {
        // The product is taken in long so it cannot wrap. Math.toIntExact then throws
        // ArithmeticException if the result exceeds int range. For example, values 16, 384 and 16
        // give 98304.
        long volume = (long) bounds.m_71056_()
                * bounds.m_71057_()
                * bounds.m_71058_();
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, 0, Math.toIntExact(volume),
                List.of(), 0, 0, null, List.of(), 0, 0, 0,
                CaptureChunkPhase.DISCOVERING, ""
        );
    }

    /**
     * Appends a non-null part to a fresh copy of candidateParts and moves the cursor, clearing
     * pendingPart. The phase switches to REMOVING only when nextCursor equals totalPositions
     * exactly; for example, 98304 of 98304 switches, while any lower cursor keeps the current
     * phase. A cursor beyond the total is rejected by the constructor.
     */
    public CaptureChunkTaskRecord discovered(StructureRef.Blob part, int nextCursor) {
        List<StructureRef.Blob> parts = new ArrayList<>(candidateParts);
        if (part != null) parts.add(part);
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, nextCursor, totalPositions,
                parts, candidatePartIndex, candidateEntryIndex, null, includedParts,
                cleanupPartIndex, cleanupEntryIndex, skippedSafe,
                nextCursor == totalPositions ? CaptureChunkPhase.REMOVING : phase, ""
        );
    }

    /**
     * Changes only the pending part and the phase; cursors and lists stay as they are. A null part
     * throws NullPointerException.
     */
    public CaptureChunkTaskRecord pending(StructureRef.Blob part) {
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, scanCursor, totalPositions,
                candidateParts, candidatePartIndex, candidateEntryIndex,
                Objects.requireNonNull(part), includedParts, cleanupPartIndex,
                cleanupEntryIndex, skippedSafe, CaptureChunkPhase.REMOVE_PENDING, ""
        );
    }

    /**
     * Appends included, when non-null, to a copy of includedParts. It also replaces the candidate
     * indices with nextPart and nextEntry, adds skipped to skippedSafe, and clears pendingPart.
     */
    public CaptureChunkTaskRecord removed(
            @Nullable StructureRef.Blob included,
            int nextPart,
            int nextEntry,
            int skipped
    ) {
        List<StructureRef.Blob> parts = new ArrayList<>(includedParts);
        if (included != null) parts.add(included);
        // With 3 candidates, nextPart 3 moves to CLEANING while 2 stays in REMOVING; with no
        // candidates any call finishes at once.
        boolean finished = nextPart >= candidateParts.size();
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, scanCursor, totalPositions,
                candidateParts, nextPart, nextEntry, null, parts, cleanupPartIndex,
                cleanupEntryIndex, skippedSafe + skipped,
                finished ? CaptureChunkPhase.CLEANING : CaptureChunkPhase.REMOVING,
                ""
        );
    }

    /**
     * Advances the cleanup indices over includedParts and reaches DONE once nextPart hits the
     * included count, so an empty includedParts finishes on the first call. Candidate indices and
     * skippedSafe carry over unchanged.
     */
    public CaptureChunkTaskRecord cleaned(int nextPart, int nextEntry) {
        boolean finished = nextPart >= includedParts.size();
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, scanCursor, totalPositions,
                candidateParts, candidatePartIndex, candidateEntryIndex, null,
                includedParts, nextPart, nextEntry, skippedSafe,
                finished ? CaptureChunkPhase.DONE : CaptureChunkPhase.CLEANING, ""
        );
    }

    /**
     * Appends a part to the included parts, keeping the current phase, cursors and error.
     */
    public CaptureChunkTaskRecord seedIncluded(StructureRef.Blob part) {
        List<StructureRef.Blob> seeded = new ArrayList<>(includedParts);
        seeded.add(Objects.requireNonNull(part));
        return new CaptureChunkTaskRecord(
                operationId, taskIndex, chunk, bounds, scanCursor, totalPositions,
                candidateParts, candidatePartIndex, candidateEntryIndex, pendingPart,
                seeded, cleanupPartIndex, cleanupEntryIndex, skippedSafe, phase,
                lastError
        );
    }
}
