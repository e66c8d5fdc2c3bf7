/*
 * Keeps a saved, per-island record of arena sites and which boss, if any, holds each one. Callers
 * first prepare (or discover) a site, then activate it, reserve it for one boss UUID, and finish
 * it when that boss leaves; blocked marks a site the locator will skip. Every mutator first checks
 * the health flag, and load clears that flag on any malformed entry, after which a save writes
 * back only the loaded root. Per-site tags from load are kept and rewritten field by field, so
 * extra keys survive a save.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved island assignments and boss reservations. Unknown NBT entries are kept
 * when saving; malformed required data marks the data unhealthy, which stops
 * all further changes and writes back only the loaded tag.
 */
public final class SageArenaData extends SavedData {
    /**
     * Caps both new sites in prepare and the entries read by load; load marks the data unhealthy
     * when the saved list is longer.
     */
    public static final int MAX_ARENAS = 4096;
    /**
     * Insertion-ordered, so saves list sites in the order they were first loaded or prepared.
     */
    private final Map<UUID, Site> sites = new LinkedHashMap<>();
    /**
     * Full tag of each loaded site, used as the base when saving so keys this class does not write
     * are kept.
     */
    private final Map<UUID, CompoundTag> retainedSites = new LinkedHashMap<>();
    /**
     * Copy of the whole loaded root, merged into every save before Version and Sites are written.
     */
    private CompoundTag retainedRoot = new CompoundTag();
    /**
     * Once false it never becomes true again for this instance; all changes, and lookups through
     * matches, are refused.
     */
    private boolean healthy = true;

    /**
     * blocked true means the locator skips this island; boss null means the site is free.
     */
    public record Site(UUID island, BlockPos center, UUID boss, boolean discovered, boolean blocked) {
        /**
         * Replacing the boss also clears blocked, so reserving or finishing a site unblocks it.
         */
        Site withBoss(UUID id) { return new Site(island, center, id, discovered, false); }
    }

    /**
     * The storage is reached through the server, not through the passed level, so every level gets
     * the same instance under this one key.
     */
    public static SageArenaData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(SageArenaData::load, SageArenaData::new, "goeticlegacy_sage_arenas_v1");
    }

    public boolean healthy() { return healthy; }
    /**
     * Returns a copy so callers cannot change the map.
     */
    public Collection<Site> sites() { return List.copyOf(sites.values()); }
    public Site site(UUID island) { return sites.get(island); }

    /**
     * Null when the data is unhealthy or a new site would exceed MAX_ARENAS; otherwise the site,
     * marked discovered.
     */
    public Site discover(UUID island, BlockPos center) {
        Site prepared = prepare(island, center);
        return prepared == null ? null : activate(island);
    }

    public Site prepare(UUID island, BlockPos center) {
        if (!healthy) return null;
        Site old = sites.get(island);
        // An existing site is returned unchanged, even when the cap is reached and even if the
        // given center differs.
        if (old != null) return old;
        if (sites.size() >= MAX_ARENAS) return null;
        Site site = new Site(island, center.m_7949_(), null, false, false);
        sites.put(island, site);
        m_77762_();
        return site;
    }

    /**
     * Only the discovered flag changes; a site already discovered is returned without requesting a
     * save.
     */
    public Site activate(UUID island) {
        Site site = sites.get(island);
        if (!healthy || site == null) return null;
        if (!site.discovered()) {
            site = new Site(island, site.center(), site.boss(), true, site.blocked());
            sites.put(island, site);
            m_77762_();
        }
        return site;
    }

    public void blocked(UUID island) {
        Site site = sites.get(island);
        // Already blocked sites are left alone so no needless save is requested.
        if (!healthy || site == null || site.blocked()) return;
        sites.put(island, new Site(island, site.center(), site.boss(), site.discovered(), true));
        m_77762_();
    }

    public boolean reserve(UUID island, UUID boss) {
        Site site = sites.get(island);
        // A site can hold only one boss; a second reserve fails until finish frees it.
        if (!healthy || site == null || !site.discovered() || site.boss() != null) return false;
        sites.put(island, site.withBoss(boss));
        m_77762_();
        return true;
    }

    public boolean matches(UUID island, UUID boss) {
        Site site = sites.get(island);
        // Also false when the data is unhealthy, which makes admitted reject every linked Sage in
        // that state.
        return healthy && site != null && boss.equals(site.boss());
    }

    public void finish(UUID island, UUID boss) {
        // Only the boss that holds the reservation can release it.
        if (!matches(island, boss)) return;
        sites.put(island, sites.get(island).withBoss(null));
        m_77762_();
    }

    public static SageArenaData load(CompoundTag tag) {
        SageArenaData data = new SageArenaData();
        data.retainedRoot = tag.m_6426_();
        // NBT type 9 is a list; a missing or wrong Version or Sites leaves no sites at all, and a
        // save then echoes the loaded root.
        if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Sites", 9)) {
            data.healthy = false;
            return data;
        }

        // Read as a list of compounds (type 10); a list of another element type comes back empty,
        // which the next check catches.
        ListTag sites = tag.m_128437_("Sites", 10);
        if (tag.m_128423_("Sites") instanceof ListTag raw && !raw.isEmpty() && raw.m_7264_() != 10) {
            data.healthy = false;
        }
        // Over the cap, only the first MAX_ARENAS entries are read, and the data is unhealthy.
        if (sites.size() > MAX_ARENAS) data.healthy = false;
        for (int i = 0; i < Math.min(sites.size(), MAX_ARENAS); i++) {
            CompoundTag saved = sites.m_128728_(i);
            // Each entry needs an Island UUID and a long Center (type 4); a Boss key that is
            // present but not a UUID also rejects the entry.
            if (!saved.m_128403_("Island") || !saved.m_128425_("Center", 4)
                    || (saved.m_128441_("Boss") && !saved.m_128403_("Boss"))) {
                data.healthy = false;
                continue;
            }
            UUID island = saved.m_128342_("Island");
            // Discovered defaults to true when the key is absent, while Blocked reads false when
            // absent.
            Site site = new Site(island, BlockPos.m_122022_(saved.m_128454_("Center")),
                    saved.m_128403_("Boss") ? saved.m_128342_("Boss") : null,
                    !saved.m_128441_("Discovered") || saved.m_128471_("Discovered"),
                    saved.m_128471_("Blocked"));
            // A duplicate island keeps the first entry and marks the data unhealthy.
            if (data.sites.putIfAbsent(island, site) != null) data.healthy = false;
            data.retainedSites.putIfAbsent(island, saved.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Merging first keeps unknown root keys; Version and Sites are then overwritten.
        tag.m_128391_(retainedRoot.m_6426_());
        if (!healthy) return tag;
        tag.m_128405_("Version", 1);
        ListTag list = new ListTag();
        for (Site site : sites.values()) {
            // Starts from the tag loaded for this island, or an empty tag for a site created
            // since, and copies it so repeated saves leave the retained tag untouched.
            CompoundTag saved = retainedSites.getOrDefault(site.island(), new CompoundTag()).m_6426_();
            saved.m_128362_("Island", site.island());
            saved.m_128356_("Center", site.center().m_121878_());
            if (site.boss() != null) saved.m_128362_("Boss", site.boss());
            else saved.m_128473_("Boss");
            saved.m_128379_("Discovered", site.discovered());
            saved.m_128379_("Blocked", site.blocked());
            list.add(saved);
        }
        tag.m_128365_("Sites", list);
        return tag;
    }
}
