/*
 * Immutable request to create a blueprint from a block region, with the same id, name and
 * selection checks as a copy plus a soul settlement. The compact constructor rejects any invalid
 * combination when the request is built.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record CreateRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        String captureId,
        String displayName,
        BlockPos min, BlockPos max,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement) implements PrefabOperationRequest {
    public CreateRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(captureId, "captureId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        if (captureId.isBlank()) throw new IllegalArgumentException("blank capture id");
        if (displayName.isBlank() || displayName.length() > 64) throw new IllegalArgumentException("display name must contain 1..64 characters");
        // A positive delta is refused, so a delta of 0 or below passes; the null check above runs
        // first, so delta() is never called on null.
        if (soulSettlement.delta() > 0) throw new IllegalArgumentException("CREATE cannot refund soul");
        // Each component of min must not exceed that of max, so callers must order the corners
        // before building the request.
        if (min.m_123341_() > max.m_123341_()
                || min.m_123342_() > max.m_123342_()
                || min.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("selection is not normalized");
        }
    }
}
