/*
 * Keeps, in level saved data, the tick at which each caster's death was recorded, and turns that
 * tick into a fade scale. record and started both prune first, dropping entries at least
 * POOL_TICKS old, and every change marks the data dirty. load and m_7176_ read and write the same
 * Deaths list of Caster and At entries.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level-attached record of when each caster died, so a surviving pool can
 * fade out after its creator is gone.
 */
public final class StarfallPoolRetirement extends SavedData {

    public static final int OUTRO_TICKS = 30;

    private final Map<UUID, Long> deaths = new HashMap<>();
    private long lastPruned = Long.MIN_VALUE;

    static StarfallPoolRetirement get(ServerLevel level) {
        return level.m_8895_().m_164861_(StarfallPoolRetirement::load,
                StarfallPoolRetirement::new, "goeticlegacy_starfall_pool_retirement");
    }

    void record(UUID caster, long now) {
        prune(now);
        deaths.put(caster, now);
        m_77762_();
    }

    /**
     * Returns the death tick only when it lies between born and now inclusive, otherwise -1. For
     * example, born 100 with death 90 gives -1 because that death came before this pool.
     */
    long started(UUID caster, long born, long now) {
        prune(now);
        Long death = deaths.get(caster);
        return death != null && death >= born && death <= now ? death : -1;
    }

    private void prune(long now) {
        // Prunes at most once every 20 ticks. A now earlier than the last prune forces a fresh
        // pass.
        if (lastPruned != Long.MIN_VALUE && now >= lastPruned && now - lastPruned < 20) return;
        lastPruned = now;
        if (deaths.entrySet().removeIf(entry -> now - entry.getValue() >= StarfallRules.POOL_TICKS)) {
            m_77762_();
        }
    }

    static StarfallPoolRetirement load(CompoundTag tag) {
        StarfallPoolRetirement result = new StarfallPoolRetirement();
        ListTag list = tag.m_128437_("Deaths", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without a Caster UUID, or with a negative At, are skipped.
            if (!entry.m_128403_("Caster") || entry.m_128454_("At") < 0) continue;
            result.deaths.put(entry.m_128342_("Caster"), entry.m_128454_("At"));
        }
        return result;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        deaths.forEach((id, at) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Caster", id);
            entry.m_128356_("At", at);
            list.add(entry);
        });
        tag.m_128365_("Deaths", list);
        return tag;
    }

    public static double scale(long started, double now) {
        if (started < 0) return 1;
        // Smoothstep from 1 down to 0 over OUTRO_TICKS. For example, 15 ticks after started gives
        // t 0.5 and a scale of 0.5. A negative started means no death and gives 1.
        double t = Math.max(0, Math.min(1, (now - started) / OUTRO_TICKS));
        return 1 - t * t * (3 - 2 * t);
    }
}
