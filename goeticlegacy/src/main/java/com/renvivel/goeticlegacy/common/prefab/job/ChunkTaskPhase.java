package com.renvivel.goeticlegacy.common.prefab.job;

/** Durable lifecycle phase for one write/finalize task. */
public enum ChunkTaskPhase {
    PENDING, WAITING_FOR_CHUNK, SNAPSHOTTING, APPLYING, APPLIED, RECONCILING,
    FINALIZING, BORDER_PENDING, SEALED, CONFLICTED, FAILED;
    /**
     * Only SEALED and FAILED are terminal. CONFLICTED is not, so a conflicted task is not reported
     * as terminal.
     */
    public boolean terminal() { return this == SEALED || this == FAILED; }
}
