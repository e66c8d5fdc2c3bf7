/*
 * Stores blueprint records by id; in BlueprintRegistrySavedData an update replaces a record only
 * when the expected revision matches the stored one.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

public interface BlueprintRegistry {
    @Nullable
    BlueprintRecord get(UUID blueprintId);

    Collection<BlueprintRecord> all();

    boolean compareAndSet(long expectedRevision, BlueprintRecord updated);

    boolean create(BlueprintRecord record);
}
