/*
 * Lists four placement policy constants; no behaviour is attached here.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum BlockPlacementPolicy {
    FORCE_OVERWRITE,
    CHECK_THEN_OVERWRITE,
    CLEAR_ALL_THEN_OVERWRITE,
    CLEAR_INTERIOR_THEN_OVERWRITE
}
