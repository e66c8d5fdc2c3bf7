/*
 * Order in which a job places blocks: per chunk, or from the bottom up.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum BlockPlacementOrder {
    CHUNK,
    BOTTOM_UP
}
