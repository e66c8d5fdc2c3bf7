/*
 * A conflict found by a job: the block position it concerns and a reason, neither null.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record JobConflict(BlockPos position, String reason) {
    public JobConflict {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(reason, "reason");
    }
}
