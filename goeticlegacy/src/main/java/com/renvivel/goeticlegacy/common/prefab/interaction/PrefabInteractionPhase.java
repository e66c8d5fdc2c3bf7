/*
 * The phases of an interaction session; PrefabInteractionSession.withPhase enforces which
 * transitions are legal.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

public enum PrefabInteractionPhase {
    INACTIVE,
    TARGETING,
    ADJUSTING,
    CONFIRMING,
    OBSERVING,
    SUBMITTED
}
