/*
 * Keeps one player's scroll data in a root compound inside the player's persistent data: unlocked
 * spell ids, a display-name map, cast history and a migration version. A second set of read
 * methods works on a client-side copy that setClientCache and applyIncrementalUpdate fill. Server
 * methods all go through getOrCreateData. History appends and lifetime totals are handed to
 * UnholyScrollLifetimeStats. migrateFromScroll moves older data kept on the scroll item into the
 * player root once and then marks the version, so later calls only strip the item. copyOnClone
 * carries the root across respawn.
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
 * 不死死灵书 - 玩家级别数据管理
 *
 * 数据存储在 Player.getPersistentData() 中，key 为 "goeticlegacy:unholy_scroll_data"。
 * 玩家重生时由 copyOnClone 复制到新玩家，因此死亡后法术数据不会丢失。
 *
 * 本类提供对玩家持久数据的统一读写接口，包括：
 * - 法术列表（SpellList）
 * - 法术名称映射（SpellNameMap）
 * - 法术历史记录（SpellHistory）
 * - 迁移标记（MigrationVersion）
 *
 * 客户端通过服务端同步到本地缓存的数据读取。
 */
public class UnholyScrollPlayerData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** 玩家持久数据的根 key */
    private static final String TAG_ROOT = "goeticlegacy:unholy_scroll_data";

    /** 保留冗余法术列表 key（与 Item NBT 兼容，便于迁移） */
    public static final String SPELL_LIST_TAG = "SpellList";
    /** 法术显示名称映射 key（spellClassName -> displayName） */
    public static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    /** 法术历史 key */
    public static final String SPELL_HISTORY_TAG = "SpellHistory";

    /** 迁移版本标记 */
    private static final String TAG_MIGRATION_VERSION = "MigrationVersion";
    /**
     * isMigrated compares with >=, so raising this number makes every player marked with a lower
     * version migrate again.
     */
    private static final int CURRENT_MIGRATION_VERSION = 1;

    /** 客户端缓存，由服务端同步的数据更新 */
    private static CompoundTag CLIENT_CACHE = null;

    /** 客户端：设置从服务端同步的法术数据 */
    public static void setClientCache(CompoundTag rootData) {
        // A null payload becomes an empty compound, so later reads and incremental merges always
        // have a tag. It then goes through the same ensure call the server uses in initialize.
        CLIENT_CACHE = rootData != null ? rootData : new CompoundTag();
        UnholyScrollLifetimeStats.ensure(CLIENT_CACHE);
    }

    /** 客户端：获取缓存的法术数据 */
    private static CompoundTag getClientData() {
        // Before any sync this returns a new, unstored compound on each call, so reads come back
        // empty and anything written to it is lost.
        return CLIENT_CACHE != null ? CLIENT_CACHE : new CompoundTag();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 客户端缓存数据访问方法
    // ──────────────────────────────────────────────────────────────────────────

    /** 获取已解锁的法术 ID 集合（客户端缓存） */
    public static Set<String> getUnlockedSpellIds() {
        Set<String> result = new HashSet<>();
        CompoundTag data = getClientData();
        // Type 8 asks for a list of string tags. A missing key yields an empty list and so an
        // empty set, and the set also folds any duplicate ids.
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /** 获取法术历史记录 ListTag（客户端缓存） */
    public static ListTag getSpellHistory() {
        CompoundTag data = getClientData();
        return data.m_128437_(SPELL_HISTORY_TAG, 10);
    }

    /** 获取法术名称映射 CompoundTag（客户端缓存） */
    public static CompoundTag getSpellNameMap() {
        CompoundTag data = getClientData();
        return data.m_128469_(SPELL_NAME_MAP_TAG);
    }

    /** 获取已解锁法术数量（客户端缓存） */
    public static int getSpellCount() {
        return getUnlockedSpellIds().size();
    }

    /** 读取累计统计中的某个数值字段（客户端缓存） */
    public static long sumIntField(String field) {
        return lifetimeField(getClientData(), field);
    }

    /** 统计不同法术种类数量（客户端缓存） */
    public static int countUniqueSpells() {
        // Counts the keys of the per-spell compound in the lifetime stats, so the number comes
        // from lifetime totals rather than from the SpellHistory list.
        return getLifetimeStats().m_128469_("BySpell").m_128431_().size();
    }

    /** 获取最早记录时间（客户端缓存） */
    public static long getEarliestTime() {
        long ts = getLifetimeStats().m_128454_("FirstTime");
        // A missing or zero FirstTime gives -1, so callers can tell "no record" from a real
        // timestamp.
        return ts > 0 ? ts : -1;
    }

    /** 获取历史记录总数（客户端缓存） */
    public static long getHistorySize() {
        // Reads the lifetime TotalCasts counter rather than counting SpellHistory entries.
        return getLifetimeStats().m_128454_("TotalCasts");
    }

    /** 按法术类型统计（客户端缓存） */
    public static Map<String, Integer> countSpellsByType() {
        return lifetimeTypeCounts(getClientData());
    }

    /** 应用增量更新：将单条法术数据合并到本地缓存 */
    public static void applyIncrementalUpdate(CompoundTag historyEntry, @Nullable String newSpellId,
                                               @Nullable String nameKey, @Nullable String nameValue) {
        CompoundTag cache = CLIENT_CACHE;
        // If no full sync has arrived yet, the cache is created and stored here so that an
        // incremental update is not dropped.
        if (cache == null) {
            cache = new CompoundTag();
            CLIENT_CACHE = cache;
        }

        // 合并法术 ID 到 SpellList
        if (newSpellId != null && !newSpellId.isEmpty()) {
            net.minecraft.nbt.ListTag spellList = cache.m_128437_(SPELL_LIST_TAG, 8);
            // The linear scan keeps SpellList free of duplicates, matching the server-side
            // unlockSpell check.
            boolean alreadyExists = false;
            for (int i = 0; i < spellList.size(); i++) {
                if (newSpellId.equals(spellList.m_128778_(i))) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                spellList.add(net.minecraft.nbt.StringTag.m_129297_(newSpellId));
                // The list is put back because a list read for an absent key is a new tag that is
                // not yet stored in the cache.
                cache.m_128365_(SPELL_LIST_TAG, spellList);
            }
        }

        // 合并法术名称到 SpellNameMap
        if (nameKey != null && !nameKey.isEmpty() && nameValue != null && !nameValue.isEmpty()) {
            CompoundTag nameMap = cache.m_128469_(SPELL_NAME_MAP_TAG);
            nameMap.m_128359_(nameKey, nameValue);
            cache.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
        }

        // 追加历史记录条目并更新累计统计
        if (historyEntry != null && !historyEntry.m_128456_()) {
            UnholyScrollLifetimeStats.appendRecent(cache, historyEntry);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 基础数据访问（仅服务端使用）
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * 获取或创建玩家的持久数据 CompoundTag。
     */
    public static CompoundTag getOrCreateData(@Nullable Player player) {
        // A null player gets a detached empty compound, so reads give empty results and writes are
        // discarded.
        if (player == null) return new CompoundTag();
        CompoundTag persistent = player.getPersistentData();
        // Type 10 checks for a compound. A missing root, or a value of another type under the key,
        // is replaced by an empty compound, so the returned tag is the stored one and edits to it
        // persist.
        if (!persistent.m_128425_(TAG_ROOT, 10)) {
            persistent.m_128365_(TAG_ROOT, new CompoundTag());
        }
        return persistent.m_128469_(TAG_ROOT);
    }

    /**
     * 获取玩家当前已解锁的 SpellClass 集合。
     */
    public static Set<String> getUnlockedSpellIds(Player player) {
        Set<String> result = new HashSet<>();
        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /**
     * 检查玩家是否已拥有指定 SpellClass。
     */
    public static boolean hasSpell(Player player, String spellId) {
        // Builds the full id set on each call, so the cost grows with the number of unlocked
        // spells.
        return getUnlockedSpellIds(player).contains(spellId);
    }

    /**
     * 读取玩家的法术历史记录列表。
     */
    public static ListTag getSpellHistory(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128437_(SPELL_HISTORY_TAG, 10);
    }

    /**
     * 读取玩家的法术名称映射。
     */
    public static CompoundTag getSpellNameMap(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128469_(SPELL_NAME_MAP_TAG);
    }

    /**
     * 获取已解锁法术数量。
     */
    public static int getSpellCount(Player player) {
        return getUnlockedSpellIds(player).size();
    }

    /**
     * 检查玩家是否已完成 Item -> PlayerData 迁移。
     */
    public static boolean isMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        // Type 3 requires an int tag. A missing or differently typed value counts as not migrated.
        return data.m_128425_(TAG_MIGRATION_VERSION, 3)
                && data.m_128451_(TAG_MIGRATION_VERSION) >= CURRENT_MIGRATION_VERSION;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 写入操作（仅服务端调用）
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * 给玩家添加一个 SpellClass。若已存在则跳过。
     */
    public static void unlockSpell(Player player, String spellId) {
        // Checked first so each spell id is stored at most once in SpellList.
        if (hasSpell(player, spellId)) return;
        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        list.add(StringTag.m_129297_(spellId));
        // Put back because a list read for an absent key is not yet attached to data.
        data.m_128365_(SPELL_LIST_TAG, list);
    }

    /**
     * 追加法术历史记录条目。
     * 每个条目包含：SpellId, SpellName, RecordTime, Source, MatchedOnCast, SoulCost, CastDuration, SpellType
     */
    public static void appendSpellHistory(Player player, CompoundTag entry) {
        CompoundTag data = getOrCreateData(player);
        UnholyScrollLifetimeStats.appendRecent(data, entry);
    }

    /**
     * 更新法术名称映射。
     */
    public static void upsertSpellName(Player player, String spellClass, String displayName) {
        CompoundTag data = getOrCreateData(player);
        CompoundTag nameMap = data.m_128469_(SPELL_NAME_MAP_TAG);
        nameMap.m_128359_(spellClass, displayName);
        // Any existing name for spellClass is overwritten. The map is put back in case the read
        // just created it.
        data.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
    }

    /**
     * 标记玩家已完成迁移。
     */
    public static void markMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        // Written as an int so that the type 3 check in isMigrated accepts it.
        data.m_128405_(TAG_MIGRATION_VERSION, CURRENT_MIGRATION_VERSION);
        LOGGER.info("[UnholyScrollPlayerData] Player {} migration completed (version {})",
                player.m_7755_().getString(), CURRENT_MIGRATION_VERSION);
    }

    /**
     * 初始化玩家的法术数据（首次使用时调用）。
     */
    public static void initialize(Player player) {
        UnholyScrollLifetimeStats.ensure(getOrCreateData(player));
    }

    /**
     * 复制玩家法术数据到新 Player（死亡后重生时调用）。
     */
    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        // Reading the old root does not add one to the old player. When that root is empty or
        // absent nothing is written, and the new player's own data stays as it is.
        CompoundTag oldData = oldPlayer.getPersistentData().m_128469_(TAG_ROOT);
        if (!oldData.m_128456_()) {
            // A copy is stored so the new player does not share the old player's tag objects.
            newPlayer.getPersistentData().m_128365_(TAG_ROOT, oldData.m_6426_());
            LOGGER.info("[UnholyScrollPlayerData] Copied scroll data on player clone: {} ({} spells)",
                    newPlayer.m_7755_().getString(),
                    oldData.m_128437_(SPELL_LIST_TAG, 8).size());
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 迁移逻辑
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * 将指定 Item 上的法术数据迁移到 Player 持久数据。
     * 迁移成功后自动清理 Item 上的法术数据。
     */
    public static void migrateFromScroll(Player player, ItemStack scrollStack) {
        // An empty stack has nothing to migrate, and the player is not marked.
        if (scrollStack.m_41619_()) return;
        // Once a player is migrated, spell data still on an item is only removed, never merged, so
        // it cannot overwrite player data.
        if (isMigrated(player)) {
            // 已迁移，只需清理 Item 上的旧数据
            clearItemScrollData(scrollStack);
            return;
        }

        CompoundTag itemTag = scrollStack.m_41784_();
        // Type 9 tests for a list. Without SpellList the item counts as having no old data, even
        // if it holds history or names.
        if (!itemTag.m_128425_(SPELL_LIST_TAG, 9)) {
            // Item 上没有旧数据，直接标记迁移完成
            markMigrated(player);
            return;
        }

        CompoundTag playerData = getOrCreateData(player);

        // 迁移 SpellList（旧格式为 ListTag，新格式同为 ListTag）
        if (!playerData.m_128425_(SPELL_LIST_TAG, 9)) {
            ListTag oldSpellList = itemTag.m_128437_(SPELL_LIST_TAG, 8);
            if (!oldSpellList.isEmpty()) {
                playerData.m_128365_(SPELL_LIST_TAG, oldSpellList.m_6426_());
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} spells from scroll to player {}",
                        oldSpellList.size(), player.m_7755_().getString());
            }
        }

        // 迁移 SpellHistory
        if (!playerData.m_128425_(SPELL_HISTORY_TAG, 9)) {
            ListTag oldHistory = itemTag.m_128437_(SPELL_HISTORY_TAG, 10);
            if (!oldHistory.isEmpty()) {
                playerData.m_128365_(SPELL_HISTORY_TAG, oldHistory.m_6426_());
                // Lifetime totals are rebuilt from the whole copied history before it is trimmed.
                UnholyScrollLifetimeStats.rebuild(playerData);
                UnholyScrollLifetimeStats.trimRecentHistory(playerData);
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} history entries from scroll to player {}",
                        oldHistory.size(), player.m_7755_().getString());
            }
        }

        // 迁移 SpellNameMap
        if (!playerData.m_128425_(SPELL_NAME_MAP_TAG, 10)) {
            // Type 10 guards a compound here, unlike the two list fields above.
            CompoundTag oldNameMap = itemTag.m_128469_(SPELL_NAME_MAP_TAG);
            if (!oldNameMap.m_128456_()) {
                playerData.m_128365_(SPELL_NAME_MAP_TAG, oldNameMap.m_6426_());
            }
        }

        // 清理 Item 上的法术数据
        clearItemScrollData(scrollStack);
        markMigrated(player);
    }

    /**
     * 清理 Item 上的法术相关数据，释放存储空间。
     */
    private static void clearItemScrollData(ItemStack scrollStack) {
        // A stack with no tag has nothing to clear.
        CompoundTag tag = scrollStack.m_41783_();
        if (tag == null) return;
        tag.m_128473_(SPELL_LIST_TAG);
        tag.m_128473_(SPELL_HISTORY_TAG);
        tag.m_128473_(SPELL_NAME_MAP_TAG);
        // 若 tag 已空，移除 tag 以节省空间
        if (tag.m_128456_()) {
            scrollStack.m_41751_(null);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 统计查询（读取累计统计数据）
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * 按法术类型统计累计记录数量。
     */
    public static Map<String, Integer> countSpellsByType(Player player) {
        return lifetimeTypeCounts(getOrCreateData(player));
    }

    /**
     * 读取玩家累计统计中的某个数值字段（SoulCost 或 CastDuration）。
     */
    public static long sumIntField(Player player, String field) {
        return lifetimeField(getOrCreateData(player), field);
    }

    /**
     * 统计玩家已记录的不同法术种类数量。
     */
    public static int countUniqueSpells(Player player) {
        return getLifetimeStats(player).m_128469_("BySpell").m_128431_().size();
    }

    /**
     * 获取玩家最早的法术记录时间。
     */
    public static long getEarliestTime(Player player) {
        long ts = getLifetimeStats(player).m_128454_("FirstTime");
        return ts > 0 ? ts : -1;
    }

    /**
     * 获取玩家法术历史记录总数。
     */
    public static long getHistorySize(Player player) {
        return getLifetimeStats(player).m_128454_("TotalCasts");
    }

    /**
     * Client version: ensure runs on the cached root, or on a throwaway compound before any sync.
     */
    public static CompoundTag getLifetimeStats() {
        return UnholyScrollLifetimeStats.ensure(getClientData());
    }

    /**
     * Server version: ensure runs on the stored player root, so changes it makes are kept with the
     * player.
     */
    public static CompoundTag getLifetimeStats(Player player) {
        return UnholyScrollLifetimeStats.ensure(getOrCreateData(player));
    }

    /**
     * Only SoulCost and CastDuration map to stored totals (TotalSoul and TotalDuration). Any other
     * field name returns 0.
     */
    private static long lifetimeField(CompoundTag root, String field) {
        CompoundTag stats = UnholyScrollLifetimeStats.ensure(root);
        return switch (field) {
            case "SoulCost" -> stats.m_128454_("TotalSoul");
            case "CastDuration" -> stats.m_128454_("TotalDuration");
            default -> 0L;
        };
    }

    private static Map<String, Integer> lifetimeTypeCounts(CompoundTag root) {
        Map<String, Integer> result = new HashMap<>();
        CompoundTag byType = UnholyScrollLifetimeStats.ensure(root).m_128469_("ByType");
        for (String type : byType.m_128431_()) {
            // Each long count is clamped into the int range, so -5 becomes 0 and 3,000,000,000
            // becomes Integer.MAX_VALUE.
            result.put(type, (int) Math.min(Integer.MAX_VALUE, Math.max(0, byType.m_128454_(type))));
        }
        return result;
    }
}
