/*
 * Keeps every BlueprintRecord keyed by id in saved data attached to the overworld, and implements
 * BlueprintRegistry with synchronized methods so calls on one instance never interleave. Loading
 * checks the format version and rejects duplicate ids. Saving writes the records through
 * PrefabDataCodec, sorted by id. Changes go through compareAndSet or create, and each successful
 * change calls m_77762_.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.storage.PrefabDataCodec;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlueprintRegistrySavedData extends SavedData implements BlueprintRegistry {
    private static final String DATA_NAME = "goeticlegacy_blueprints_v2";
    private static final int FORMAT_VERSION = 3;
    /**
     * Insertion order is kept, so all() returns records in the order they were loaded or created.
     */
    private final Map<UUID, BlueprintRecord> records = new LinkedHashMap<>();

    public BlueprintRegistrySavedData() {
    }

    private BlueprintRegistrySavedData(CompoundTag tag) {
        int version = tag.m_128451_("FormatVersion");
        // Only versions 1 to FORMAT_VERSION load; a stored version of 4 throws instead of being
        // read.
        if (version < 1 || version > FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported blueprint registry version: " + version);
        }
        ListTag entries = tag.m_128437_("Records", 10);
        for (int i = 0; i < entries.size(); i++) {
            BlueprintRecord record = PrefabDataCodec.readBlueprint(entries.m_128728_(i));
            // put returns the earlier record for the same id, and loading aborts on it rather than
            // silently keeping the later one.
            BlueprintRecord previous = records.put(record.blueprintId(), record);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate BlueprintId in registry: " + record.blueprintId());
            }
        }
    }

    public static BlueprintRegistrySavedData get(ServerLevel level) {
        // Always resolves the overworld, so every level passed in shares the same registry
        // instance.
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available");
        }
        return overworld.m_8895_().m_164861_(BlueprintRegistrySavedData::new, BlueprintRegistrySavedData::new, DATA_NAME);
    }

    @Override
    @Nullable
    public synchronized BlueprintRecord get(UUID blueprintId) {
        return records.get(blueprintId);
    }

    @Override
    public synchronized Collection<BlueprintRecord> all() {
        // Returns a snapshot copy, so callers cannot modify the map and later changes do not show
        // through.
        return List.copyOf(records.values());
    }

    @Override
    public synchronized boolean compareAndSet(long expectedRevision, BlueprintRecord updated) {
        BlueprintRecord current = records.get(updated.blueprintId());
        if (current == null || current.revision() != expectedRevision) {
            return false;
        }
        // A stale or missing record returns false before this check, so a non-advancing update
        // only throws when the expected revision matches.
        if (updated.revision() <= expectedRevision) {
            throw new IllegalArgumentException("Updated revision must advance current revision");
        }
        records.put(updated.blueprintId(), updated);
        m_77762_();
        return true;
    }

    @Override
    public synchronized boolean create(BlueprintRecord record) {
        // An existing id returns false and the stored record stays untouched; create never
        // overwrites.
        if (records.containsKey(record.blueprintId())) {
            return false;
        }
        records.put(record.blueprintId(), record);
        m_77762_();
        return true;
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag entries = new ListTag();
        // Sorting by UUID makes the written order independent of insertion order.
        records.values().stream()
                .sorted((left, right) -> left.blueprintId().compareTo(right.blueprintId()))
                .map(PrefabDataCodec::writeBlueprint)
                .forEach(entries::add);
        tag.m_128365_("Records", entries);
        return tag;
    }
}
