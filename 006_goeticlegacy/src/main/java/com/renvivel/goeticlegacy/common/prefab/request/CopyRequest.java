/*
 * Immutable request to capture the block region between two corners into a blueprint. The compact
 * constructor checks everything, so no instance can exist with null fields, a blank capture id, a
 * bad display name or inverted corners.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record CopyRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        String captureId,
        String displayName,
        BlockPos min, BlockPos max,
        JobExecutionProfile executionProfile) implements PrefabOperationRequest {
    public CopyRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(captureId, "captureId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        Objects.requireNonNull(executionProfile, "executionProfile");
        if (captureId.isBlank()) throw new IllegalArgumentException("blank capture id");
        // Blank is tested before length, so three spaces fail even though their length is 3; 64
        // characters pass, 65 fail.
        if (displayName.isBlank() || displayName.length() > 64) throw new IllegalArgumentException("display name must contain 1..64 characters");
        // Corners must already be ordered per component, and equal values pass, so min equal to
        // max selects a single block.
        if (min.m_123341_() > max.m_123341_()
                || min.m_123342_() > max.m_123342_()
                || min.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("selection is not normalized");
        }
    }
}
