/*
 * Lists the phases a deployment operation can be in; terminal() marks six of them as final.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

/** Phases of a deployment operation. */
public enum DeploymentOperationPhase {
    PREPARED, BASELINING, LOCKING, APPLYING, RECONCILING, FINALIZING, COMMITTING,
    COMPLETED, COMPLETED_WITH_EXCEPTIONS, ROLLING_BACK, ROLLED_BACK, ADMIN_BLOCKED, ABORTED,
    COMPLETED_WITH_CONFLICTS, FAILED;

    /**
     * COMPLETED_WITH_CONFLICTS and all in-progress phases return false here.
     */
    public boolean terminal() {
        return this == COMPLETED || this == COMPLETED_WITH_EXCEPTIONS || this == ROLLED_BACK
                || this == ADMIN_BLOCKED || this == ABORTED || this == FAILED;
    }
}
