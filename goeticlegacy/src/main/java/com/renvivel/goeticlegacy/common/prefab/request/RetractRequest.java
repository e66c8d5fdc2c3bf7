/*
 * An immutable record for a blueprint request: the context, blueprint id, expected revision,
 * execution profile, soul settlement and two capture flags. The canonical constructor validates
 * its inputs. The shorter constructors fill the flags they leave out with false.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.util.Objects;
import java.util.UUID;

public record RetractRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        long expectedBlueprintRevision,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement,
        boolean captureAllEntities,
        boolean captureWholeBox
) implements PrefabOperationRequest {
    /**
     * Every reference component must be non-null. The revision may be zero but not negative, so a
     * bad request fails when it is built.
     */
    public RetractRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        if (expectedBlueprintRevision < 0) throw new IllegalArgumentException("negative revision");
    }

    /**
     * captureWholeBox defaults to false.
     */
    public RetractRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            long expectedBlueprintRevision,
            JobExecutionProfile executionProfile,
            SoulSettlement soulSettlement,
            boolean captureAllEntities
    ) {
        this(context, blueprintId, expectedBlueprintRevision, executionProfile,
                soulSettlement, captureAllEntities, false);
    }

    /**
     * Both captureAllEntities and captureWholeBox default to false.
     */
    public RetractRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            long expectedBlueprintRevision,
            JobExecutionProfile executionProfile,
            SoulSettlement soulSettlement
    ) {
        this(context, blueprintId, expectedBlueprintRevision, executionProfile,
                soulSettlement, false, false);
    }
}
