/*
 * Holds a request to create a blueprint from a box-shaped block selection while settling a soul
 * amount, as an immutable record implementing PrefabOperationRequest. Its compact constructor
 * repeats the copy request's null, capture id, display name and corner checks, adds a non-null,
 * non-refunding settlement, and the shorter constructor delegates with captureAllEntities false.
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
        BlockPos min,
        BlockPos max,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement,
        boolean captureAllEntities) implements PrefabOperationRequest {
    public CreateRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(captureId, "captureId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        if (captureId.isBlank()) {
            throw new IllegalArgumentException("blank capture id");
        }
        // length() counts UTF-16 code units, so text with surrogate pairs reaches the 64 limit
        // with fewer visible characters.
        if (displayName.isBlank() || displayName.length() > 64) {
            throw new IllegalArgumentException("display name must contain 1..64 characters");
        }
        // Only a zero or negative delta passes: -5 and 0 are accepted, 1 throws, so creation may
        // charge or be free but never pays soul back.
        if (soulSettlement.delta() > 0) {
            throw new IllegalArgumentException("CREATE cannot refund soul");
        }
        // This check comes after the settlement check, so a request with a positive delta and
        // unsorted corners reports the refund error.
        if (min.m_123341_() > max.m_123341_()
                || min.m_123342_() > max.m_123342_()
                || min.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("selection is not normalized");
        }
    }

    public CreateRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            String captureId,
            String displayName,
            BlockPos min,
            BlockPos max,
            JobExecutionProfile executionProfile,
            SoulSettlement soulSettlement) {
        this(context, blueprintId, captureId, displayName, min, max, executionProfile, soulSettlement, false);
    }
}
