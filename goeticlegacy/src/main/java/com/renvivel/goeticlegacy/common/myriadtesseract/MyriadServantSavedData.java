/*
 * Saved world data holding one Myriad instance's full servant records, keyed by record id. get
 * loads or creates one file per instance, named from its UUID with the dashes removed, through the
 * server's data storage. Every stored and returned tag is a copy, so an edit only lasts once it is
 * passed back through putRecord, which also marks the data dirty.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World data holding the full Myriad servant records of one Myriad instance, keyed by record id.
 */
final class MyriadServantSavedData extends SavedData {
    private static final String PREFIX = "goeticlegacy_myriad_servants_";

    /**
     * Values are owned by this map; put and get copy them, so outside edits never reach it
     * directly.
     */
    private final Map<UUID, CompoundTag> records = new HashMap<>();

    static MyriadServantSavedData load(CompoundTag tag) {
        MyriadServantSavedData data = new MyriadServantSavedData();
        // Entries lacking a RecordId or a Data compound are skipped on load.
        ListTag entries = tag.m_128437_("Records", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("RecordId") && entry.m_128425_("Data", 10)) {
                data.records.put(entry.m_128342_("RecordId"), entry.m_128469_("Data").m_6426_());
            }
        }
        return data;
    }

    static MyriadServantSavedData get(ServerLevel level, UUID instanceId) {
        // Removing the dashes keeps the file name compact; for example,
        // 123e4567-e89b-12d3-a456-426614174000 gives
        // goeticlegacy_myriad_servants_123e4567e89b12d3a456426614174000.
        String name = PREFIX + instanceId.toString().replace("-", "");
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                MyriadServantSavedData::load, MyriadServantSavedData::new, name);
    }

    boolean contains(UUID id) {
        return records.containsKey(id);
    }

    @Nullable
    CompoundTag getRecord(UUID id) {
        CompoundTag value = records.get(id);
        return value == null ? null : value.m_6426_();
    }

    void putRecord(UUID id, CompoundTag value) {
        records.put(id, value.m_6426_());
        // Marks dirty on every put, even when the value is unchanged.
        m_77762_();
    }

    void removeRecord(UUID id) {
        // Only an actual removal marks the data dirty.
        if (records.remove(id) != null) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        // Sorted by UUID so the saved list order stays the same from one save to the next.
        records.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(record -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("RecordId", record.getKey());
            entry.m_128365_("Data", record.getValue().m_6426_());
            entries.add(entry);
        });
        tag.m_128365_("Records", entries);
        return tag;
    }
}
