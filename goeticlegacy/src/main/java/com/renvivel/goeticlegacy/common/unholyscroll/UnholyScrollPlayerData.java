/*
 * Keeps each player's spell list, name map, history and migration marker in one compound inside
 * the player's persistent data, which getOrCreateData creates when it is missing. A second copy of
 * the same layout is held on the client as a static cache. It is filled from a server snapshot and
 * then patched by applyIncrementalUpdate, and the no-argument getters read it. History entries on
 * both sides go through UnholyScrollLifetimeStats.appendRecent, and lifetime totals are read
 * through UnholyScrollLifetimeStats.ensure. migrateFromScroll moves older data once from the
 * scroll item's NBT into the player and then marks the player with a version number.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Stores Unholy Scroll spell data per player.
 * <p>
 * All persistent data lives in {@link Player#getPersistentData()} under
 * {@code goeticlegacy:unholy_scroll_data}.
 * <p>
 * The client-side cache is set via {@link #setClientCache(CompoundTag)} and
 * updated incrementally by {@link #applyIncrementalUpdate}. Reads return the
 * cached tags directly without copying.
 */
public class UnholyScrollPlayerData {

    private static final Logger LOGGER = LogUtils.getLogger();

    // ------------------------------------------------------------------
    // NBT Keys
    // ------------------------------------------------------------------

    private static final String TAG_ROOT = "goeticlegacy:unholy_scroll_data";

    /**
     * SpellList holds spell ids as strings, SpellNameMap maps an id to its display name, and
     * SpellHistory holds one compound per cast. migrateFromScroll reads the same keys on the
     * scroll item.
     */
    public static final String SPELL_LIST_TAG = "SpellList";
    public static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    public static final String SPELL_HISTORY_TAG = "SpellHistory";

    /**
     * isMigrated compares the stored value with >=. Raising CURRENT_MIGRATION_VERSION to 2
     * therefore makes every player stored at 1 count as unmigrated, so migrateFromScroll runs
     * again for them.
     */
    private static final String TAG_MIGRATION_VERSION = "MigrationVersion";
    private static final int CURRENT_MIGRATION_VERSION = 1;

    // ------------------------------------------------------------------
    // Client-side persistent cache
    // ------------------------------------------------------------------

    /** Client-side cache, updated in place — never copied on read. */
    private static CompoundTag CLIENT_CACHE = null;

    /**
     * Initializes the client-side cache from a server snapshot.
     * A null snapshot yields an empty cache.
     */
    public static void setClientCache(CompoundTag rootData) {
        // The snapshot tag itself becomes the cache, and later incremental updates change it in
        // place.
        CLIENT_CACHE = rootData != null ? rootData : new CompoundTag();
        UnholyScrollLifetimeStats.ensure(CLIENT_CACHE);
    }

    /** Clears the client cache. */
    public static void clearClientCache() {
        CLIENT_CACHE = null;
    }

    /**
     * Returns the client cache, or an empty CompoundTag if not yet populated.
     * <p>
     * <b>PERFORMANCE NOTE:</b> This is a zero-copy read — callers must NOT mutate
     * the returned tag. Use {@link #applyIncrementalUpdate} to modify it.
     */
    private static CompoundTag getClientData() {
        // The empty fallback is not stored, so anything written to it is lost and the next read
        // sees an empty tag again.
        return CLIENT_CACHE != null ? CLIENT_CACHE : new CompoundTag();
    }

    // ------------------------------------------------------------------
    // Client-side public convenience wrappers
    // ------------------------------------------------------------------

    /** Returns the set of spell IDs from the client cache (never null). */
    public static Set<String> getUnlockedSpellIds() {
        // The ids are collected into a new set, so changing the result does not touch the cache,
        // and repeated ids collapse into one.
        Set<String> result = new HashSet<>();
        CompoundTag data = getClientData();
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /**
     * Returns the spell history list from the client cache.
     * <p>
     * <b>PERFORMANCE NOTE:</b> Zero-copy — callers must NOT mutate the returned tag.
     */
    public static ListTag getSpellHistory() {
        return getClientData().m_128437_(SPELL_HISTORY_TAG, 10);
    }

    /** Returns the spell-name map from the client cache. */
    public static CompoundTag getSpellNameMap() {
        return getClientData().m_128469_(SPELL_NAME_MAP_TAG);
    }

    public static int getSpellCount() {
        return getUnlockedSpellIds().size();
    }

    /**
     * Only "SoulCost" and "CastDuration" map to lifetime totals; any other field name returns 0.
     */
    public static long sumIntField(String field) {
        return lifetimeField(getClientData(), field);
    }

    public static int countUniqueSpells() {
        // Counts spells that have lifetime stats under BySpell. This is read separately from the
        // SpellList that getSpellCount uses.
        return getLifetimeStats().m_128469_("BySpell").m_128431_().size();
    }

    /** Returns the earliest first-cast timestamp in the client cache, or -1 if none. */
    public static long getEarliestTime() {
        long firstTime = getLifetimeStats().m_128454_("FirstTime");
        return firstTime > 0L ? firstTime : -1L;
    }

    public static long getHistorySize() {
        // Returns the lifetime cast total rather than the length of SpellHistory, which migration
        // trims, so it can be larger than the number of entries the list holds.
        return getLifetimeStats().m_128454_("TotalCasts");
    }

    public static Map<String, Integer> countSpellsByType() {
        return lifetimeTypeCounts(getClientData());
    }

    // ------------------------------------------------------------------
    // Client cache update and data access
    // ------------------------------------------------------------------

    /**
     * Applies an incremental update to the client-side cache, mutating it in place.
     */
    public static void applyIncrementalUpdate(CompoundTag historyEntry,
                                               @Nullable String newSpellId,
                                               @Nullable String nameKey,
                                               @Nullable String nameValue) {
        // An update that arrives before any snapshot creates the cache here. A later
        // setClientCache replaces the whole cache, including these changes.
        CompoundTag cache = CLIENT_CACHE;
        if (cache == null) {
            cache = new CompoundTag();
            CLIENT_CACHE = cache;
        }
        // A linear scan keeps the id list free of duplicates, because the server sends the same id
        // again with later casts.
        if (newSpellId != null && !newSpellId.isEmpty()) {
            ListTag spellList = cache.m_128437_(SPELL_LIST_TAG, 8);
            boolean alreadyExists = false;
            for (int i = 0; i < spellList.size(); i++) {
                if (newSpellId.equals(spellList.m_128778_(i))) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                spellList.add(net.minecraft.nbt.StringTag.m_129297_(newSpellId));
                // The list is put back so it gets stored when the read above produced a new list
                // because the key was absent.
                cache.m_128365_(SPELL_LIST_TAG, spellList);
            }
        }
        // Both the key and the value must be non-empty, which matches the empty strings
        // recordSpell sends when it has no name.
        if (nameKey != null && !nameKey.isEmpty() && nameValue != null && !nameValue.isEmpty()) {
            CompoundTag nameMap = cache.m_128469_(SPELL_NAME_MAP_TAG);
            nameMap.m_128359_(nameKey, nameValue);
            cache.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
        }
        // Empty entries are skipped. Other entries go through the same appendRecent call that
        // appendSpellHistory uses on the server.
        if (historyEntry != null && !historyEntry.m_128456_()) {
            UnholyScrollLifetimeStats.appendRecent(cache, historyEntry);
        }
    }

    /**
     * A null player gets a detached tag, so writes made through it are lost. Otherwise the root is
     * created if missing, and the stored compound is returned so writes persist on the player.
     */
    public static CompoundTag getOrCreateData(@Nullable Player player) {
        if (player == null) return new CompoundTag();
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(TAG_ROOT, 10)) {
            persistent.m_128365_(TAG_ROOT, new CompoundTag());
        }
        return persistent.m_128469_(TAG_ROOT);
    }

    // ------------------------------------------------------------------
    // Core API — Query
    // ------------------------------------------------------------------

    public static Set<String> getUnlockedSpellIds(Player player) {
        // Even a read creates the root compound on the player, through getOrCreateData.
        Set<String> result = new HashSet<>();
        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /**
     * Builds the full id set on every call, so the cost grows with the number of unlocked spells.
     */
    public static boolean hasSpell(Player player, String spellId) {
        return getUnlockedSpellIds(player).contains(spellId);
    }

    public static ListTag getSpellHistory(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128437_(SPELL_HISTORY_TAG, 10);
    }

    public static CompoundTag getSpellNameMap(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128469_(SPELL_NAME_MAP_TAG);
    }

    public static int getSpellCount(Player player) {
        return getUnlockedSpellIds(player).size();
    }

    public static boolean isMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        // Both the value's tag type and its size are checked. A player with no marker is not
        // migrated.
        return data.m_128425_(TAG_MIGRATION_VERSION, 3)
                && data.m_128451_(TAG_MIGRATION_VERSION) >= CURRENT_MIGRATION_VERSION;
    }

    // ------------------------------------------------------------------
    // Core API — Mutation (for use by SpellHistoryManager)
    // ------------------------------------------------------------------

    public static void unlockSpell(Player player, String spellId) {
        // A duplicate id is a no-op, so each id appears at most once, in unlock order.
        if (hasSpell(player, spellId)) return;
        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        list.add(StringTag.m_129297_(spellId));
        data.m_128365_(SPELL_LIST_TAG, list);
    }

    public static void appendSpellHistory(Player player, CompoundTag entry) {
        CompoundTag data = getOrCreateData(player);
        UnholyScrollLifetimeStats.appendRecent(data, entry);
    }

    public static void upsertSpellName(Player player, String spellClass, String displayName) {
        CompoundTag data = getOrCreateData(player);
        CompoundTag nameMap = data.m_128469_(SPELL_NAME_MAP_TAG);
        // Overwrites any earlier display name for the same spell class.
        nameMap.m_128359_(spellClass, displayName);
        data.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
    }

    public static void markMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        data.m_128405_(TAG_MIGRATION_VERSION, CURRENT_MIGRATION_VERSION);
        LOGGER.info("[UnholyScrollPlayerData] Player {} migration completed (version {})",
                player.m_7755_().getString(), CURRENT_MIGRATION_VERSION);
    }

    /**
     * Makes sure the lifetime stats compound exists in the player's data.
     */
    public static void initialize(Player player) {
        UnholyScrollLifetimeStats.ensure(getOrCreateData(player));
    }

    // ------------------------------------------------------------------
    // Copy on player clone
    // ------------------------------------------------------------------

    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        // Nothing is copied when the old player's root is empty. In that case the new player keeps
        // whatever root it already has.
        CompoundTag oldData = oldPlayer.getPersistentData().m_128469_(TAG_ROOT);
        if (!oldData.m_128456_()) {
            newPlayer.getPersistentData().m_128365_(TAG_ROOT, oldData.m_6426_());
            LOGGER.info("[UnholyScrollPlayerData] Copied scroll data on player clone: {} ({} spells)",
                    newPlayer.m_7755_().getString(),
                    oldData.m_128437_(SPELL_LIST_TAG, 8).size());
        }
    }

    // ------------------------------------------------------------------
    // One-time migration from Item NBT
    // ------------------------------------------------------------------

    public static void migrateFromScroll(Player player, ItemStack scrollStack) {
        // An empty stack changes nothing. An already migrated player only has the leftover spell
        // keys removed from the item.
        if (scrollStack.m_41619_()) return;
        if (isMigrated(player)) {
            clearItemScrollData(scrollStack);
            return;
        }
        CompoundTag itemTag = scrollStack.m_41784_();
        // An item without a SpellList counts as having nothing to migrate, even if it holds
        // history or names. The player is marked at once, and the next call removes those keys
        // from the item through the branch above.
        if (!itemTag.m_128425_(SPELL_LIST_TAG, 9)) {
            markMigrated(player);
            return;
        }
        CompoundTag data = getOrCreateData(player);
        // Each section is copied only when the player lacks that key, so existing player data is
        // never overwritten. For example, a player who has a SpellList but no history gets only
        // the item's history.
        if (!data.m_128425_(SPELL_LIST_TAG, 9)) {
            ListTag spellList = itemTag.m_128437_(SPELL_LIST_TAG, 8);
            if (!spellList.isEmpty()) {
                data.m_128365_(SPELL_LIST_TAG, spellList.m_6426_());
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} spells from scroll to player {}",
                        spellList.size(), player.m_7755_().getString());
            }
        }
        if (!data.m_128425_(SPELL_HISTORY_TAG, 9)) {
            ListTag history = itemTag.m_128437_(SPELL_HISTORY_TAG, 10);
            if (!history.isEmpty()) {
                data.m_128365_(SPELL_HISTORY_TAG, history.m_6426_());
                // After history is copied in, the lifetime stats are rebuilt from it and the
                // recent list is trimmed, in that order.
                UnholyScrollLifetimeStats.rebuild(data);
                UnholyScrollLifetimeStats.trimRecentHistory(data);
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} history entries from scroll to player {}",
                        history.size(), player.m_7755_().getString());
            }
        }
        if (!data.m_128425_(SPELL_NAME_MAP_TAG, 10)) {
            CompoundTag nameMap = itemTag.m_128469_(SPELL_NAME_MAP_TAG);
            if (!nameMap.m_128456_()) {
                data.m_128365_(SPELL_NAME_MAP_TAG, nameMap.m_6426_());
            }
        }
        // The item's data is removed before the player is marked, so a migrated player keeps no
        // second copy on the scroll.
        clearItemScrollData(scrollStack);
        markMigrated(player);
    }

    private static void clearItemScrollData(ItemStack scrollStack) {
        CompoundTag tag = scrollStack.m_41783_();
        if (tag != null) {
            tag.m_128473_(SPELL_LIST_TAG);
            tag.m_128473_(SPELL_HISTORY_TAG);
            tag.m_128473_(SPELL_NAME_MAP_TAG);
            // A tag left empty after the removals is replaced with no tag, so the stack does not
            // carry an empty compound.
            if (tag.m_128456_()) {
                scrollStack.m_41751_(null);
            }
        }
    }

    // ------------------------------------------------------------------
    // Aggregation helpers
    // ------------------------------------------------------------------

    public static Map<String, Integer> countSpellsByType(Player player) {
        return lifetimeTypeCounts(getOrCreateData(player));
    }

    public static long sumIntField(Player player, String fieldName) {
        return lifetimeField(getOrCreateData(player), fieldName);
    }

    public static int countUniqueSpells(Player player) {
        return getLifetimeStats(player).m_128469_("BySpell").m_128431_().size();
    }

    public static long getEarliestTime(Player player) {
        long firstTime = getLifetimeStats(player).m_128454_("FirstTime");
        return firstTime > 0L ? firstTime : -1L;
    }

    public static long getHistorySize(Player player) {
        return getLifetimeStats(player).m_128454_("TotalCasts");
    }

    /**
     * When the client cache is not yet set, this works on a new empty tag each call and returns
     * default stats.
     */
    public static CompoundTag getLifetimeStats() {
        return UnholyScrollLifetimeStats.ensure(getClientData());
    }

    public static CompoundTag getLifetimeStats(Player player) {
        return UnholyScrollLifetimeStats.ensure(getOrCreateData(player));
    }

    private static long lifetimeField(CompoundTag root, String fieldName) {
        CompoundTag stats = UnholyScrollLifetimeStats.ensure(root);
        return switch (fieldName) {
            case "SoulCost" -> stats.m_128454_("TotalSoul");
            case "CastDuration" -> stats.m_128454_("TotalDuration");
            default -> 0L;
        };
    }

    /**
     * Each type's long count is clamped into int range, with negatives turned into 0. For example,
     * 5000000000 becomes Integer.MAX_VALUE.
     */
    private static Map<String, Integer> lifetimeTypeCounts(CompoundTag root) {
        Map<String, Integer> result = new HashMap<>();
        CompoundTag byType = UnholyScrollLifetimeStats.ensure(root).m_128469_("ByType");
        for (String type : byType.m_128431_()) {
            result.put(type, (int) Math.min(Integer.MAX_VALUE, Math.max(0L, byType.m_128454_(type))));
        }
        return result;
    }
}
