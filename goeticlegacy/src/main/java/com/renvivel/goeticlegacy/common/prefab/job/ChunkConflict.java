/*
 * Records one block conflict with its retry schedule. Negative indexes or attempt counts are
 * rejected, and a null diagnostic becomes an empty string.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** Durable diagnosis and retry scheduling for one block-level conflict. */
public record ChunkConflict(int sourceIndex, BlockPos position, Kind kind,
                            int attempts, long nextRetryGameTime, String diagnostic) {
    public ChunkConflict {
        if (sourceIndex < 0 || attempts < 0) throw new IllegalArgumentException("negative conflict field");
        position = Objects.requireNonNull(position);
        kind = Objects.requireNonNull(kind);
        diagnostic = diagnostic == null ? "" : diagnostic;
    }

    /**
     * Delays grow per attempt as 20, 100, 600 and then 1200; for example, attempts 0 at time 1000
     * becomes attempt 1, retried at 1020.
     */
    public ChunkConflict retryAt(long now) {
        int nextAttempt = attempts + 1;
        long delay = nextAttempt == 1 ? 20L
                : nextAttempt == 2 ? 100L
                : nextAttempt == 3 ? 600L : 1_200L;
        return new ChunkConflict(sourceIndex, position, kind, nextAttempt, now + delay, diagnostic);
    }

    public enum Kind { TRANSIENT, EXTERNAL_BLOCK, PROTECTED_BLOCK_ENTITY }
}
