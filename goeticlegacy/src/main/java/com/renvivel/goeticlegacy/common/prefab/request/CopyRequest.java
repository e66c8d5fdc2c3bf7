/*
 * Holds a request to capture a box-shaped block selection into a blueprint, as an immutable record
 * that implements PrefabOperationRequest. The compact constructor runs for both constructors, so
 * every CopyRequest has non-null fields, a non-blank capture id, a 1..64 character display name
 * and sorted corners.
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
        BlockPos min,
        BlockPos max,
        JobExecutionProfile executionProfile,
        boolean captureAllEntities) implements PrefabOperationRequest {
    public CopyRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(captureId, "captureId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        Objects.requireNonNull(executionProfile, "executionProfile");
        // isBlank also rejects whitespace-only ids, so "   " fails here even though it is
        // non-null.
        if (captureId.isBlank()) {
            throw new IllegalArgumentException("blank capture id");
        }
        if (displayName.isBlank() || displayName.length() > 64) {
            throw new IllegalArgumentException("display name must contain 1..64 characters");
        }
        // Corners are not swapped here, so callers must sort them first; equal values pass, so a
        // one-block selection is valid.
        if (min.m_123341_() > max.m_123341_()
                || min.m_123342_() > max.m_123342_()
                || min.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("selection is not normalized");
        }
    }

    public CopyRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            String captureId,
            String displayName,
            BlockPos min,
            BlockPos max,
            JobExecutionProfile executionProfile) {
        // Callers that omit the flag get false.
        this(context, blueprintId, captureId, displayName, min, max, executionProfile, false);
    }
}
