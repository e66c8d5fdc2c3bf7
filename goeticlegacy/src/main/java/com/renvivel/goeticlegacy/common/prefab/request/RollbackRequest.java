/*
 * Carries one ROLLBACK request naming the deployment operation to undo, with the compact
 * constructor enforcing required fields and sign rules.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.util.Objects;
import java.util.UUID;

/** ROLLBACK input for an active deployment operation. */
public record RollbackRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        long expectedBlueprintRevision,
        UUID deploymentOperationId,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement) implements PrefabOperationRequest {
    /**
     * Null fields, a negative expected revision and a negative soul delta are rejected; zero is
     * accepted for both, so a rollback may refund soul or settle nothing but never charge it.
     */
    public RollbackRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(deploymentOperationId, "deploymentOperationId");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        if (expectedBlueprintRevision < 0L) {
            throw new IllegalArgumentException("negative revision");
        }
        if (soulSettlement.delta() < 0) {
            throw new IllegalArgumentException("ROLLBACK cannot charge soul");
        }
    }
}
