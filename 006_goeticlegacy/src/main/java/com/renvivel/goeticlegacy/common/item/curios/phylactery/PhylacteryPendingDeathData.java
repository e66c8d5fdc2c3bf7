/*
 * Holds pending servant deaths, projection death times and the set of recalled projection entity
 * ids in a single SavedData instance obtained through the server, so they persist until consumed.
 * Deaths and projection deaths are keyed by (owner, vessel): a new put for the same pair replaces
 * the old value, and the consume methods remove and return it. Each change that alters the stored
 * data calls m_77762_, and the consume methods do so only when something was removed. Recalled ids
 * are only ever added in this class. All public instance methods are synchronized on the instance.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 待处理死亡的持久暂存，存放在主世界的 SavedData 中，
 * 按 (owner, vessel) 分桶，供后续处理时取回。
 */
public final class PhylacteryPendingDeathData extends SavedData {
    private static final String DATA_NAME = "goeticlegacy_phylactery_pending_deaths";

    /**
     * Record equality over both UUIDs lets (owner, vessel) work as a value key in the maps.
     */
    private record Key(UUID owner, UUID vessel) {}

    public record Entry(boolean terminate,
                        @Nullable ResourceLocation entityType,
                        CompoundTag snapshot,
                        float health,
                        float maxHealth,
                        long occurredAt) {
        public static Entry terminate(long gameTime) {
            // Carries only the terminate flag and the time, with no entity type, an empty snapshot
            // and zero health.
            return new Entry(true, null, new CompoundTag(), 0f, 0f, gameTime);
        }
    }

    /**
     * At most one pending entry per (owner, vessel); a later put overwrites it.
     */
    private final Map<Key, Entry> entries = new HashMap<>();
    // Projection 死亡登记：(owner, vessel) -> 死亡发生的 game-time，取出时移除。
    private final Map<Key, Long> projectionDeaths = new HashMap<>();
    // 被主动收回过的 Projection 实体 UUID 集合。
    private final Set<UUID> recalledProjections = new HashSet<>();

    public PhylacteryPendingDeathData() {}

    public static PhylacteryPendingDeathData get(ServerLevel level) {
        // Java resolves one constructor reference to the CompoundTag constructor used for loading,
        // and the other to the no-argument constructor for fresh data.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PhylacteryPendingDeathData::new,
                PhylacteryPendingDeathData::new,
                DATA_NAME);
    }

    public PhylacteryPendingDeathData(CompoundTag root) {
        // 10 = compound tag type
        ListTag list = root.m_128437_("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // Records missing either id are skipped rather than stored under a partial key.
            if (!tag.m_128403_("Owner") || !tag.m_128403_("Vessel")) {
                continue;
            }
            UUID owner = tag.m_128342_("Owner");
            UUID vessel = tag.m_128342_("Vessel");
            // EntityType is written only for a non-null type, so terminate entries reach this line
            // without that key.
            ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("EntityType"));
            entries.put(new Key(owner, vessel), new Entry(
                    tag.m_128471_("Terminate"),
                    type,
                    tag.m_128469_("Snapshot"),
                    tag.m_128457_("Health"),
                    tag.m_128457_("MaxHealth"),
                    tag.m_128454_("OccurredAt")));
        }

        ListTag projectionList = root.m_128437_("ProjectionDeaths", 10);
        for (int i = 0; i < projectionList.size(); i++) {
            CompoundTag tag = projectionList.m_128728_(i);
            if (!tag.m_128403_("Owner") || !tag.m_128403_("Vessel")) {
                continue;
            }
            projectionDeaths.put(new Key(tag.m_128342_("Owner"), tag.m_128342_("Vessel")),
                    tag.m_128454_("OccurredAt"));
        }

        // Each recalled id is saved as a compound holding one Entity UUID; compounds without it
        // are ignored.
        ListTag recalledList = root.m_128437_("RecalledProjections", 10);
        for (int i = 0; i < recalledList.size(); i++) {
            CompoundTag tag = recalledList.m_128728_(i);
            if (tag.m_128403_("Entity")) {
                recalledProjections.add(tag.m_128342_("Entity"));
            }
        }
    }

    public synchronized void put(UUID owner, UUID vessel, Entry entry) {
        entries.put(new Key(owner, vessel), entry);
        m_77762_();
    }

    @Nullable
    public synchronized Entry consume(UUID owner, UUID vessel) {
        // Removing and returning in one step hands out each pending death once. A missing entry
        // changes nothing and triggers no change call.
        Entry removed = entries.remove(new Key(owner, vessel));
        if (removed != null) {
            m_77762_();
        }
        return removed;
    }

    public synchronized void putProjectionDeath(UUID owner, UUID vessel, long occurredAt) {
        projectionDeaths.put(new Key(owner, vessel), occurredAt);
        m_77762_();
    }

    @Nullable
    public synchronized Long consumeProjectionDeath(UUID owner, UUID vessel) {
        // The boxed Long is null when no projection death was recorded for the pair.
        Long removed = projectionDeaths.remove(new Key(owner, vessel));
        if (removed != null) {
            m_77762_();
        }
        return removed;
    }

    public synchronized void markProjectionRecalled(UUID projectionEntityUuid) {
        // A duplicate id makes add return false, so marking it again causes no change call.
        if (recalledProjections.add(projectionEntityUuid)) {
            m_77762_();
        }
    }

    public synchronized boolean isProjectionRecalled(UUID projectionEntityUuid) {
        return recalledProjections.contains(projectionEntityUuid);
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (Map.Entry<Key, Entry> mapEntry : entries.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", mapEntry.getKey().owner());
            tag.m_128362_("Vessel", mapEntry.getKey().vessel());
            Entry entry = mapEntry.getValue();
            tag.m_128379_("Terminate", entry.terminate());
            // A null type is omitted from the saved record rather than written as a string.
            if (entry.entityType() != null) {
                tag.m_128359_("EntityType", entry.entityType().toString());
            }
            tag.m_128365_("Snapshot", entry.snapshot().m_6426_());
            tag.m_128350_("Health", entry.health());
            tag.m_128350_("MaxHealth", entry.maxHealth());
            tag.m_128356_("OccurredAt", entry.occurredAt());
            list.add(tag);
        }
        root.m_128365_("Entries", list);

        ListTag projectionList = new ListTag();
        for (Map.Entry<Key, Long> mapEntry : projectionDeaths.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", mapEntry.getKey().owner());
            tag.m_128362_("Vessel", mapEntry.getKey().vessel());
            tag.m_128356_("OccurredAt", mapEntry.getValue());
            projectionList.add(tag);
        }
        root.m_128365_("ProjectionDeaths", projectionList);

        ListTag recalledList = new ListTag();
        for (UUID uuid : recalledProjections) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Entity", uuid);
            recalledList.add(tag);
        }
        root.m_128365_("RecalledProjections", recalledList);
        return root;
    }
}
