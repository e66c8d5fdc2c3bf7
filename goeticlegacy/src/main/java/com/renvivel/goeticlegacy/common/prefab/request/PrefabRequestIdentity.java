/*
 * Derives deterministic name-based (MD5, version 3) UUIDs and keys from slash-joined strings, so
 * the same inputs always produce the same identity and a resubmitted request maps to the record
 * created the first time.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Derives stable name-based identities for prefab requests. */
public final class PrefabRequestIdentity {
    private PrefabRequestIdentity() {
    }

    /**
     * Any change to mode, actor, blueprint, revision, dimension or payload changes the UUID;
     * revision is a primitive and is not null-checked.
     */
    public static UUID stable(
            String mode,
            UUID actorId,
            UUID blueprintId,
            long revision,
            ResourceLocation dimension,
            String frozenPayload) {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(frozenPayload);
        // The "r" before the revision keeps it textually distinct inside the joined name.
        String value = "prefab/request/" + mode + "/" + actorId + "/" + blueprintId
                + "/r" + revision + "/" + dimension + "/" + frozenPayload;
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Stable but distinct from the request id used by the lifecycle operation. */
    public static UUID settlement(String mode, UUID requestId) {
        // The "prefab/settlement/" prefix gives a different name string from stable's
        // "prefab/request/" one, so the same inputs hash to a different UUID.
        return UUID.nameUUIDFromBytes(("prefab/settlement/" + mode + "/" + requestId)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static String operationKey(String mode, UUID requestId) {
        // Plain string, not hashed: mode M with request id R gives "M/request/R".
        return mode + "/request/" + requestId;
    }
}
