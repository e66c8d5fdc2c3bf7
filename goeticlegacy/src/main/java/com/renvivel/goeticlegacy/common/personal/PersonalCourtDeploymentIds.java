/*
 * Hashes a fixed string built from owner and level into a name-based UUID, so the same pair always
 * yields the same ID. A null owner or a negative level is rejected before hashing.
 */
package com.renvivel.goeticlegacy.common.personal;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** 所有者とレベルから、常に同じになる台の設計図IDを導出する。 */
public final class PersonalCourtDeploymentIds {
    private PersonalCourtDeploymentIds() {}

    public static UUID platformBlueprint(UUID owner, int level) {
        Objects.requireNonNull(owner, "owner");
        if (level < 0) {
            throw new IllegalArgumentException("level must be non-negative");
        }
        return UUID.nameUUIDFromBytes(
            ("goeticlegacy:personal_court/" + owner + "/platform_l" + level)
                .getBytes(StandardCharsets.UTF_8)
        );
    }
}
