/*
 * Identifies who issued a prefab request, in which dimension and from which source, and checks
 * that a submission matches.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record PrefabRequestContext(
        UUID requestId,
        UUID actorId,
        ResourceLocation dimension,
        ResourceLocation sourceId) {
    /**
     * The three-argument form defaults the source to goeticlegacy:legacy_bridge and delegates, so
     * the null checks still apply.
     */
    public PrefabRequestContext(UUID requestId, UUID actorId, ResourceLocation dimension) {
        this(requestId, actorId, dimension,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"));
    }

    public PrefabRequestContext {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(sourceId, "sourceId");
    }

    /**
     * The actor is compared before the dimension, so a request wrong in both reports the actor
     * mismatch.
     */
    public void validateFor(UUID submittingActor, ResourceLocation submittingDimension) {
        if (!actorId.equals(submittingActor)) {
            throw new IllegalArgumentException("request actor does not match submitting actor");
        }
        if (!dimension.equals(submittingDimension)) {
            throw new IllegalArgumentException("request dimension does not match submitting dimension");
        }
    }
}
