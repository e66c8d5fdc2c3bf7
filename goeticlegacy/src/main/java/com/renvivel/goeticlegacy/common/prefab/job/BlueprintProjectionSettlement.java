/*
 * Immutable record tying a blueprint, a job and an actor to a settlement state; applied returns a
 * copy marked APPLIED.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;
import java.util.UUID;

public record BlueprintProjectionSettlement(
        UUID blueprintId,
        UUID jobId,
        UUID actorId,
        BlueprintProjectionSettlement.State state
) {
    /**
     * All four components are required; a null throws NullPointerException.
     */
    public BlueprintProjectionSettlement {
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(state);
    }

    public BlueprintProjectionSettlement applied() {
        return new BlueprintProjectionSettlement(blueprintId, jobId, actorId, State.APPLIED);
    }

    public enum State { PENDING, APPLIED }
}
