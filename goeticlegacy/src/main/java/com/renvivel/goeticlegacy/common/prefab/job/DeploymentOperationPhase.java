/*
 * Lists the phases a deployment operation moves through, and terminal() marks the ones that end
 * it.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

/**
 * 结构化部署操作的阶段。
 */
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
    CLEARING,
    ABANDONED,
    RETIRING;

    /** 是否为终止阶段。 */
    public boolean terminal() {
        // Eight of the eighteen phases count as terminal. The others, including
        // COMPLETED_WITH_CONFLICTS, ROLLING_BACK and CLEARING, return false.
        return this == COMPLETED
                || this == COMPLETED_WITH_EXCEPTIONS
                || this == ABANDONED
                || this == ROLLED_BACK
                || this == ADMIN_BLOCKED
                || this == ABORTED
                || this == FAILED
                || this == RETIRING;
    }
}
