/*
 * Immutable progress record for capturing one chunk of an operation. It moves through the phases
 * DISCOVERING, REMOVING (with REMOVE_PENDING while a part awaits removal), CLEANING and DONE. Each
 * transition method returns a new copy with one stage's cursor advanced, so a saved record can
 * resume where it stopped. The phase is derived inside the transitions: discovery ends when the
 * scan cursor reaches the total, removal ends when its part index passes the candidate list, and
 * cleanup ends when its index passes the included list.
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
        String lastError) {

    /**
     * Null lists become empty and both lists are copied with List.copyOf, so later changes to the
     * caller's list cannot leak in; a null element makes List.copyOf throw. A null lastError is
     * stored as "".
     */
    public CaptureChunkTaskRecord {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(chunk);
        Objects.requireNonNull(bounds);
        Objects.requireNonNull(phase);
        lastError = Objects.requireNonNullElse(lastError, "");
        candidateParts = List.copyOf(candidateParts == null ? List.of() : candidateParts);
        includedParts = List.copyOf(includedParts == null ? List.of() : includedParts);
        // The part and entry indexes are only checked against zero, not against the list sizes;
        // only the scan cursor is bounded, by totalPositions.
        if (taskIndex < 0 || scanCursor < 0 || totalPositions < 0 || scanCursor > totalPositions
                || candidatePartIndex < 0 || candidateEntryIndex < 0 || cleanupPartIndex < 0
                || cleanupEntryIndex < 0 || skippedSafe < 0) {
            throw new IllegalArgumentException();
        }
    }

    public static CaptureChunkTaskRecord initial(
            UUID operationId,
            int taskIndex,
            ChunkPos chunk,
            BoundingBox bounds) {
        // The product is computed as a long and converted with Math.toIntExact, so a box whose
        // position count exceeds int range throws ArithmeticException instead of wrapping.
        long volume = (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, 0,
                Math.toIntExact(volume), List.of(), 0, 0, null, List.of(), 0, 0, 0,
                CaptureChunkPhase.DISCOVERING, "");
    }

    /**
     * Appends a non-null part, moves the scan cursor, clears any pending part and resets
     * lastError. The phase turns to REMOVING only when nextCursor equals totalPositions, for
     * example 4096 of 4096; otherwise the current phase is kept.
     */
    public CaptureChunkTaskRecord discovered(
            @Nullable StructureRef.Blob part,
            int nextCursor) {
        ArrayList<StructureRef.Blob> parts = new ArrayList<>(candidateParts);
        if (part != null) {
            parts.add(part);
        }
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, nextCursor,
                totalPositions, parts, candidatePartIndex, candidateEntryIndex, null, includedParts,
                cleanupPartIndex, cleanupEntryIndex, skippedSafe,
                nextCursor == totalPositions ? CaptureChunkPhase.REMOVING : phase, "");
    }

    /**
     * Parks the part in pendingPart and enters REMOVE_PENDING without moving any cursor;
     * discovered and removed both clear it again.
     */
    public CaptureChunkTaskRecord pending(StructureRef.Blob part) {
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, scanCursor,
                totalPositions, candidateParts, candidatePartIndex, candidateEntryIndex,
                Objects.requireNonNull(part), includedParts, cleanupPartIndex, cleanupEntryIndex,
                skippedSafe, CaptureChunkPhase.REMOVE_PENDING, "");
    }

    /**
     * Adds a non-null included part, replaces the candidate part and entry indexes, and adds
     * skipped to the running skippedSafe total. With 3 candidates, nextPart 3 finishes removal and
     * enters CLEANING; with no candidates, any call finishes at once.
     */
    public CaptureChunkTaskRecord removed(
            @Nullable StructureRef.Blob included,
            int nextPart,
            int nextEntry,
            int skipped) {
        ArrayList<StructureRef.Blob> parts = new ArrayList<>(includedParts);
        if (included != null) {
            parts.add(included);
        }
        boolean finished = nextPart >= candidateParts.size();
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, scanCursor,
                totalPositions, candidateParts, nextPart, nextEntry, null, parts,
                cleanupPartIndex, cleanupEntryIndex, skippedSafe + skipped,
                finished ? CaptureChunkPhase.CLEANING : CaptureChunkPhase.REMOVING, "");
    }

    /**
     * Cleanup walks includedParts rather than candidateParts: with 2 included parts, nextPart 2
     * yields DONE and nextPart 1 stays in CLEANING.
     */
    public CaptureChunkTaskRecord cleaned(int nextPart, int nextEntry) {
        boolean finished = nextPart >= includedParts.size();
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, scanCursor,
                totalPositions, candidateParts, candidatePartIndex, candidateEntryIndex, null,
                includedParts, nextPart, nextEntry, skippedSafe,
                finished ? CaptureChunkPhase.DONE : CaptureChunkPhase.CLEANING, "");
    }

    /**
     * Adds an included part while keeping the phase, pending part and lastError unchanged, unlike
     * the stage transitions, which clear lastError.
     */
    public CaptureChunkTaskRecord seedIncluded(StructureRef.Blob part) {
        ArrayList<StructureRef.Blob> seeded = new ArrayList<>(includedParts);
        seeded.add(Objects.requireNonNull(part));
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, scanCursor,
                totalPositions, candidateParts, candidatePartIndex, candidateEntryIndex,
                pendingPart, seeded, cleanupPartIndex, cleanupEntryIndex, skippedSafe, phase,
                lastError);
    }

    /**
     * Records an error message without changing the phase, so the task stays at the stage where it
     * failed.
     */
    public CaptureChunkTaskRecord withError(String error) {
        return new CaptureChunkTaskRecord(operationId, taskIndex, chunk, bounds, scanCursor,
                totalPositions, candidateParts, candidatePartIndex, candidateEntryIndex,
                pendingPart, includedParts, cleanupPartIndex, cleanupEntryIndex, skippedSafe,
                phase, Objects.requireNonNull(error));
    }
}
