/*
 * Lists the phases of a workshop job and groups READY, VALIDATED, CANCELLED and FAILED as terminal
 * and the three PAUSED phases as paused; no phase is in both groups.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

public enum WorkshopJobPhase {
    CAPTURING, PAUSED_CAPTURE, COMPILING, READY, DEPLOYING_VALIDATION, PAUSED_VALIDATION,
    VALIDATED, CLEANING_VALIDATION, PAUSED_CLEANUP, CANCELLED, FAILED;

    public boolean terminal() { return this == READY || this == VALIDATED || this == CANCELLED || this == FAILED; }
    public boolean paused() { return this == PAUSED_CAPTURE || this == PAUSED_VALIDATION || this == PAUSED_CLEANUP; }
}
