/*
 * Lists the lifecycle phases of a manifest retraction.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

/** Phase of a manifest retraction. */
public enum ManifestRetractionPhase {
    PREPARED, APPLYING, COMMITTING, COMPLETED, CONFLICTED, FAILED,
    ABANDONED, CANCELLED, RETIRING;

    /**
     * Six phases, RETIRING included, are terminal; only PREPARED, APPLYING and COMMITTING are not.
     */
    public boolean terminal() {
        return this == CANCELLED || this == ABANDONED || this == COMPLETED || this == CONFLICTED || this == FAILED || this == RETIRING;
    }
}
