/*
 * Carries one RETRACT request, with the compact constructor enforcing required fields and sign
 * rules.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.util.Objects;
import java.util.UUID;

/** RETRACT input; it may refund soul but never charge it. */
public record RetractRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        long expectedBlueprintRevision,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement) implements PrefabOperationRequest {
    /**
     * Null fields, a negative revision and a negative soul delta are rejected; revision 0 and
     * delta 0 are allowed, so delta -5 throws while +5 or 0 passes.
     */
    public RetractRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        if (expectedBlueprintRevision < 0L) {
            throw new IllegalArgumentException("negative revision");
        }
        if (soulSettlement.delta() < 0) {
            throw new IllegalArgumentException("RETRACT cannot charge soul");
        }
    }
}
