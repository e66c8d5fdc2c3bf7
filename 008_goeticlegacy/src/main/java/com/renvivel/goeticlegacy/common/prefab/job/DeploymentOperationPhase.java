/*
 * Phases of a deployment operation, with a predicate that picks out the phases treated as final.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum DeploymentOperationPhase {
    PREPARED,
    BASELINING,
    LOCKING,
    APPLYING,
    RECONCILING,
    FINALIZING,
    COMMITTING,
    COMPLETED,
    COMPLETED_WITH_EXCEPTIONS,
    ROLLING_BACK,
    ROLLED_BACK,
    ADMIN_BLOCKED,
    ABORTED,
    COMPLETED_WITH_CONFLICTS,
    FAILED,
    CLEARING;

    /**
     * True for six phases; COMPLETED_WITH_CONFLICTS, CLEARING and every in-progress phase return
     * false.
     */
    public boolean terminal() {
        return this == COMPLETED || this == COMPLETED_WITH_EXCEPTIONS || this == ROLLED_BACK
                || this == ADMIN_BLOCKED || this == ABORTED || this == FAILED;
    }
}
