/*
 * Enumerates the kinds of job: deploy, retract, capture-and-remove, and copy.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum JobType {
    DEPLOY, RETRACT, CAPTURE_REMOVE, COPY
}
