/*
 * Phases of a retraction, where terminal() holds for COMPLETED, CONFLICTED and FAILED.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum ManifestRetractionPhase {
    PREPARED, APPLYING, COMMITTING, COMPLETED, CONFLICTED, FAILED;

    public boolean terminal() {
        return this == COMPLETED || this == CONFLICTED || this == FAILED;
    }
}
