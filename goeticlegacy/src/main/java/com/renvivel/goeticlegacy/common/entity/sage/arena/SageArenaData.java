/*
 * Persists one arena Site per island UUID, up to MAX_ARENAS, each holding a center, an optional
 * boss reservation, and discovered and blocked flags. A site moves through prepare, activate and
 * reserve, then finish or rollbackUnpublished. A malformed load clears healthy, after which every
 * mutator does nothing and saving writes back the loaded root unchanged. Unknown keys on the root
 * and on each site row are carried from load into the next save.
 */
package com.renvivel.goeticlegacy.common.entity.sage.arena;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-level ledger of Sage arena sites and their boss reservations. */
public final class SageArenaData extends SavedData {
    public static final int MAX_ARENAS = 4096;

    /**
     * Insertion order keeps saved rows in the order their islands were first added.
     */
    private final Map<UUID, Site> sites = new LinkedHashMap<>();
    /**
     * Holds the raw saved rows, which serve as the base of each saved row so unknown keys survive;
     * a row is not rewritten when its site changes.
     */
    private final Map<UUID, CompoundTag> retainedSites = new LinkedHashMap<>();
    private CompoundTag retainedRoot = new CompoundTag();
    /**
     * Only load clears this flag, and nothing sets it back.
     */
    private boolean healthy = true;

    public record Site(UUID island, BlockPos center, UUID boss, boolean discovered, boolean blocked) {
        /**
         * Also clears blocked, so both reserve and finish unblock a site.
         */
        Site withBoss(UUID newBoss) { return new Site(island, center, newBoss, discovered, false); }
    }

    public static SageArenaData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                SageArenaData::load, SageArenaData::new, "goeticlegacy_sage_arenas_v1");
    }

    public boolean healthy() { return healthy; }
    /**
     * Returns an unmodifiable snapshot; later ledger changes don't show in it.
     */
    public Collection<Site> sites() { return List.copyOf(sites.values()); }
    public Site site(UUID island) { return sites.get(island); }

    public Site discover(UUID island, BlockPos center) {
        Site prepared = prepare(island, center);
        return prepared == null ? null : activate(island);
    }

    /**
     * An existing site is returned unchanged and the new center is ignored. Only new islands count
     * against MAX_ARENAS, and a full ledger gives null.
     */
    public Site prepare(UUID island, BlockPos center) {
        if (!healthy) return null;
        Site old = sites.get(island);
        if (old != null) return old;
        if (sites.size() >= MAX_ARENAS) return null;
        Site site = new Site(island, center.m_7949_(), null, false, false);
        sites.put(island, site); m_77762_(); return site;
    }

    public Site activate(UUID island) {
        Site site = sites.get(island);
        if (!healthy || site == null) return null;
        if (!site.discovered()) {
            site = new Site(island, site.center(), site.boss(), true, site.blocked());
            sites.put(island, site); m_77762_();
        }
        return site;
    }

    public void blocked(UUID island) {
        Site site = sites.get(island);
        if (healthy && site != null && !site.blocked()) {
            sites.put(island, new Site(island, site.center(), site.boss(), site.discovered(), true));
            m_77762_();
        }
    }

    public boolean reserve(UUID island, UUID boss) {
        Site site = sites.get(island);
        // Only a discovered, unreserved site can be reserved, so a second boss is refused until
        // finish or a rollback clears the first.
        if (!healthy || site == null || !site.discovered() || site.boss() != null) return false;
        sites.put(island, site.withBoss(boss)); m_77762_(); return true;
    }

    public boolean matches(UUID island, UUID boss) {
        Site site = sites.get(island);
        // boss is dereferenced, so it must not be null; an unreserved site never matches.
        return healthy && site != null && boss.equals(site.boss());
    }

    public void finish(UUID island, UUID boss) {
        if (matches(island, boss)) { sites.put(island, sites.get(island).withBoss(null)); m_77762_(); }
    }

    /** Rolls back only the reservation created by this spawn, without touching a Site reserved by another boss. */
    public void rollbackUnpublished(UUID island, UUID boss, Site previousSite) {
        if (!healthy) return;
        Site current = sites.get(island);
        if (current == null) return; // nothing to roll back
        if (current.boss() != null && !current.boss().equals(boss)) return;
        // A null previousSite drops both the site and its retained row; otherwise the earlier
        // snapshot is restored whole.
        if (previousSite == null) { sites.remove(island); retainedSites.remove(island); }
        else sites.put(island, previousSite);
        m_77762_();
    }

    public static SageArenaData load(CompoundTag tag) {
        SageArenaData data = new SageArenaData();
        // The root is copied before any check, so an unhealthy ledger still writes back exactly
        // what was read.
        data.retainedRoot = tag.m_6426_();
        if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Sites", 9)) {
            data.healthy = false;
            return data;
        }
        ListTag sites = tag.m_128437_("Sites", 10);
        Tag rawSites = tag.m_128423_("Sites");
        // Beyond the typed read, a non-empty raw Sites list whose element type is not 10 marks the
        // ledger unhealthy.
        if (rawSites instanceof ListTag rawList && !rawList.isEmpty() && rawList.m_7264_() != 10) data.healthy = false;
        // An oversized list is unhealthy, yet its first MAX_ARENAS rows still decode.
        if (sites.size() > MAX_ARENAS) data.healthy = false;
        for (int i = 0; i < Math.min(sites.size(), MAX_ARENAS); i++) {
            CompoundTag saved = sites.m_128728_(i);
            // A row lacking Island or a type-4 Center, or holding a Boss that m_128403_ rejects,
            // is skipped and marks the ledger unhealthy.
            if (!saved.m_128403_("Island") || !saved.m_128425_("Center", 4)
                    || (saved.m_128441_("Boss") && !saved.m_128403_("Boss"))) { data.healthy = false; continue; }
            UUID island = saved.m_128342_("Island");
            Site site = new Site(island, BlockPos.m_122022_(saved.m_128454_("Center")),
                    saved.m_128403_("Boss") ? saved.m_128342_("Boss") : null,
                    // A missing Discovered flag is read as discovered.
                    !saved.m_128441_("Discovered") || saved.m_128471_("Discovered"),
                    saved.m_128471_("Blocked"));
            // For a duplicate island the first row wins in both maps, and the ledger turns
            // unhealthy.
            if (data.sites.putIfAbsent(island, site) != null) data.healthy = false;
            data.retainedSites.putIfAbsent(island, saved.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Merging the loaded root first keeps unknown top-level keys.
        tag.m_128391_(retainedRoot.m_6426_());
        if (!healthy) return tag; // never overwrite an undecodable save
        tag.m_128405_("Version", 1);
        ListTag list = new ListTag();
        for (Site site : sites.values()) {
            // Starts from the retained row, overwrites the known fields, and removes Boss when the
            // site is unreserved so an old reservation can't come back.
            CompoundTag row = retainedSites.getOrDefault(site.island(), new CompoundTag()).m_6426_();
            row.m_128362_("Island", site.island());
            row.m_128356_("Center", site.center().m_121878_());
            if (site.boss() != null) row.m_128362_("Boss", site.boss()); else row.m_128473_("Boss");
            row.m_128379_("Discovered", site.discovered()); row.m_128379_("Blocked", site.blocked());
            list.add(row);
        }
        tag.m_128365_("Sites", list);
        return tag;
    }
}
