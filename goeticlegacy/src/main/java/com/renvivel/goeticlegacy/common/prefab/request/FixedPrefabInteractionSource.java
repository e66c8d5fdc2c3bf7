/*
 * Record implementation of an interaction source that holds one source id, execution profile and
 * placement policy, each required non-null, and inherits the interface's default request-context
 * building.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record FixedPrefabInteractionSource(
        ResourceLocation sourceId,
        JobExecutionProfile executionProfile,
        BlockPlacementPolicy placementPolicy) implements PrefabInteractionSource {
    public FixedPrefabInteractionSource {
        Objects.requireNonNull(sourceId, "sourceId");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(placementPolicy, "placementPolicy");
    }
}
