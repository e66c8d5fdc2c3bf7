/*
 * Immutable construction design record whose constructor enforces a 64-character lowercase hex
 * content id, a valid display name and consistent revision and timestamps. The rename and state
 * change methods raise the revision by one for use with the registry's updateDesign.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import java.util.Objects;
import java.util.UUID;

public record ConstructionDesignRecord(
        UUID designId, UUID ownerId, String contentId, String displayName,
        ConstructionDesignState state, long revision, long createdAt, long updatedAt
) {
    public ConstructionDesignRecord {
        Objects.requireNonNull(designId, "designId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(contentId, "contentId");
        if (!contentId.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid construction design content id");
        }
        // The stripped name is stored, so "  Hall  " becomes "Hall".
        displayName = validateName(displayName);
        Objects.requireNonNull(state, "state");
        // updatedAt may equal createdAt, as it does for new records, but may never be earlier.
        if (revision < 0L || createdAt < 0L || updatedAt < createdAt) {
            throw new IllegalArgumentException("Invalid construction design metadata");
        }
    }

    public ConstructionDesignRecord rename(String name, long now) {
        return new ConstructionDesignRecord(designId, ownerId, contentId, validateName(name),
                state, revision + 1L, createdAt, Math.max(now, updatedAt));
    }

    public ConstructionDesignRecord withState(ConstructionDesignState next, long now) {
        return new ConstructionDesignRecord(designId, ownerId, contentId, displayName,
                next, revision + 1L, createdAt, Math.max(now, updatedAt));
    }

    /**
     * A null value is treated as empty and rejected. The length limit counts UTF-16 characters
     * after stripping.
     */
    public static String validateName(String value) {
        value = Objects.requireNonNullElse(value, "").strip();
        if (value.isEmpty() || value.length() > 256 || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Design name must contain 1-256 printable characters");
        }
        return value;
    }
}
