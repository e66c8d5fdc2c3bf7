/*
 * Enumerates job lifecycle phases, from preparing through quarantine and applying to completion,
 * failure or conflict.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum JobPhase {
    PREPARING, PREPARED, QUARANTINING, QUARANTINED, APPLYING, COMMITTING, COMPLETED, FAILED, CONFLICTED
}
