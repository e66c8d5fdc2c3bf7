/*
 * Per-server saved ledger of turrets. Each turret UUID maps to an owner UUID and an expiry tick.
 * register enforces one owner per turret and a per-owner limit, count and register prune expired
 * entries first, and only calls that changed something invoke m_77762_. load and m_7176_ move the
 * entries through a "Turrets" list tag.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class AxisTurretLedger extends SavedData {
    private final Map<UUID, Entry> entries = new HashMap<>();

    public static AxisTurretLedger get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                AxisTurretLedger::load,
                AxisTurretLedger::new,
                "goeticlegacy_axis_turrets"
        );
    }

    /**
     * Does not prune; instead, an entry that is expired or held by a different owner simply reads
     * as absent.
     */
    public boolean contains(UUID turret, UUID owner, long now) {
        Entry entry = entries.get(turret);
        return entry != null && entry.owner.equals(owner) && entry.expires > now;
    }

    /**
     * Prunes before counting, so even a read-only count can change the stored data.
     */
    public int count(UUID owner, long now) {
        prune(now);
        int count = 0;
        for (Entry entry : entries.values()) {
            if (entry.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rejects a turret held by another owner, a new turret once the owner has reached the limit,
     * and an expiry that is not in the future. A negative limit means no cap. Re-registering the
     * owner's own turret skips the limit check, so with a limit of 2 and two live turrets, a third
     * is refused while either existing one can be re-registered with a new expiry.
     */
    public boolean register(UUID turret, UUID owner, long expires, long now, int limit) {
        prune(now);
        Entry existing = entries.get(turret);
        if (existing != null && !existing.owner.equals(owner)) {
            return false;
        }
        if (existing == null && limit >= 0 && count(owner, now) >= limit) {
            return false;
        }
        if (expires <= now) {
            return false;
        }
        entries.put(turret, new Entry(owner, expires));
        m_77762_();
        return true;
    }

    /**
     * Does nothing for an unknown turret, a different owner, or an unchanged expiry. It neither
     * prunes nor rejects an expiry in the past.
     */
    public void refresh(UUID turret, UUID owner, long expires) {
        Entry existing = entries.get(turret);
        if (existing == null || !existing.owner.equals(owner) || existing.expires == expires) {
            return;
        }
        entries.put(turret, new Entry(owner, expires));
        m_77762_();
    }

    public void remove(UUID turret) {
        if (entries.remove(turret) != null) {
            m_77762_();
        }
    }

    public void removeOwner(UUID owner) {
        if (entries.values().removeIf(entry -> entry.owner.equals(owner))) {
            m_77762_();
        }
    }

    private void prune(long now) {
        if (entries.values().removeIf(entry -> entry.expires <= now)) {
            m_77762_();
        }
    }

    /**
     * Skips any list item missing either UUID, and does not prune on load.
     */
    public static AxisTurretLedger load(CompoundTag tag) {
        AxisTurretLedger ledger = new AxisTurretLedger();
        ListTag entries = tag.m_128437_("Turrets", 10);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            if (entry.m_128403_("Turret") && entry.m_128403_("Owner")) {
                ledger.entries.put(entry.m_128342_("Turret"), new Entry(entry.m_128342_("Owner"), entry.m_128454_("Expires")));
            }
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag saved = new ListTag();
        entries.forEach((turret, entry) -> {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Turret", turret);
            item.m_128362_("Owner", entry.owner);
            item.m_128356_("Expires", entry.expires);
            saved.add(item);
        });
        tag.m_128365_("Turrets", saved);
        return tag;
    }

    private record Entry(UUID owner, long expires) {
    }
}
