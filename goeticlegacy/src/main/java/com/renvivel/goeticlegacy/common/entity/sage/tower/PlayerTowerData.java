/*
 * Keeps one entry per player tower, keyed by tower id, in a single SavedData on the overworld. It
 * holds the request, the weak flag, the shielding level, the preparation deadline, the submitted
 * flag and the summon bucket. Loading is strict and throws on an unknown version, a request that
 * is not a player tower, or a duplicate tower id.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class PlayerTowerData extends SavedData {
    /**
     * Insertion order is kept, so entries are saved in the order they were added.
     */
    final Map<UUID, Entry> entries = new LinkedHashMap<>();

    static final class Entry {
        final EncounterPrefabRequest request;
        final boolean weak;
        final int shielding;
        final long prepareUntil;
        boolean submitted;
        /**
         * Starts at -1 for a new entry and is saved and restored unchanged.
         */
        long summonBucket = -1L;

        Entry(EncounterPrefabRequest request, boolean weak, int shielding, long prepareUntil) {
            this.request = request; this.weak = weak; this.shielding = shielding;
            this.prepareUntil = prepareUntil;
        }
    }

    /**
     * Always uses the overworld's storage, so one instance serves every dimension of the server.
     */
    static PlayerTowerData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                PlayerTowerData::load, PlayerTowerData::new,
                "goeticlegacy_player_arcane_towers_v1");
    }

    private static PlayerTowerData load(CompoundTag tag) {
        if (tag.getInt("Version") != 1) throw new IllegalArgumentException(
                "Unknown player tower data version");
        PlayerTowerData data = new PlayerTowerData();
        for (Tag raw : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) raw;
            EncounterPrefabRequest request =
                    EncounterPrefabRequest.load(saved.getCompound("Request"));
            if (!PlayerArcaneTowers.isPlayerTower(request))
                throw new IllegalArgumentException("Invalid player tower receipt");
            Entry entry = new Entry(request, saved.getBoolean("Weak"),
                    Math.max(0, Math.min(15, saved.getInt("Shielding"))),
                    saved.getLong("PrepareUntil"));
            entry.submitted = saved.getBoolean("Submitted");
            entry.summonBucket = saved.getLong("SummonBucket");
            // putIfAbsent returns the earlier entry when a tower id repeats, which rejects the
            // whole load.
            if (data.entries.putIfAbsent(request.towerId(), entry) != null)
                throw new IllegalArgumentException("Duplicate player tower receipt");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        // Writes the same version and keys that load() reads.
        tag.putInt("Version", 1);
        ListTag entriesTag = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag saved = new CompoundTag();
            saved.put("Request", entry.request.save());
            saved.putBoolean("Weak", entry.weak);
            saved.putInt("Shielding", entry.shielding);
            saved.putLong("PrepareUntil", entry.prepareUntil);
            saved.putBoolean("Submitted", entry.submitted);
            saved.putLong("SummonBucket", entry.summonBucket);
            entriesTag.add(saved);
        }
        tag.put("Entries", entriesTag);
        return tag;
    }
}
