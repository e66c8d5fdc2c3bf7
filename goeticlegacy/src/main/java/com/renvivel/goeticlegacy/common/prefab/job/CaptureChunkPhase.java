/*
 * Phases stepped through by CaptureChunkTaskRecord transitions, ending at DONE.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum CaptureChunkPhase {
    DISCOVERING,
    REMOVE_PENDING,
    REMOVING,
    CLEANING,
    DONE
}
