/*
 * Common view of the five prefab operation records, sealed to exactly those; the request and actor
 * ids delegate to each record's context.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;

import java.util.UUID;

public sealed interface PrefabOperationRequest permits DeployRequest, CreateRequest, CopyRequest, RetractRequest, RollbackRequest {
    PrefabRequestContext context();

    JobExecutionProfile executionProfile();

    default UUID requestId() {
        return context().requestId();
    }

    default UUID actorId() {
        return context().actorId();
    }
}
