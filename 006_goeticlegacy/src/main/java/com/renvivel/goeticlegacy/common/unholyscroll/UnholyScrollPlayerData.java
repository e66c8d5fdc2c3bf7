/*
 * Stores a player's unholy scroll progress in a compound under the player's persistent data, and
 * mirrors it on the client. Server-side methods take a Player and reach the root compound through
 * getOrCreateData. They then read or extend the unlocked spell list, the class-to-name map and a
 * history list capped at 600 entries. Client-side overloads without a Player read a static
 * snapshot that setClientCache sets and applyIncrementalUpdate grows. migrateFromScroll moves data
 * that older builds kept on the scroll item into player data, then clears the item and records the
 * migration version so that later calls only clear.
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
 * 渎神奥术之卷 - 玩家数据持久化管理器
 * <p>
 * 将所有奥术之卷数据从卷轴物品存储迁移到 Forge Persistent Data。
 * <p>
 * 数据结构 (根标签: goeticlegacy:unholy_scroll_data):
 * ├── SpellList: ListTag<StringTag>  已解锁法术ID列表
 * ├── SpellNameMap: CompoundTag       法术类名 -> 显示名称映射
 * ├── SpellHistory: ListTag<CompoundTag>  记录历史（最多600条，超出时丢弃最旧记录）
 * └── MigrationVersion: int32        迁移版本号 (≥1 表示已迁移)
 */
public class UnholyScrollPlayerData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Key of the compound inside persistent data that holds every other key below; getOrCreateData
     * and copyOnClone both look it up by this name.
     */
    private static final String TAG_ROOT = "goeticlegacy:unholy_scroll_data";

    // 子标签名
    public static final String SPELL_LIST_TAG = "SpellList";
    /**
     * These key strings are also written out literally in migrateFromScroll and in
     * UnholyScrollSpellHistoryManager, so renaming one means changing every copy of it.
     */
    public static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    public static final String SPELL_HISTORY_TAG = "SpellHistory";
    /**
     * isMigrated accepts any stored int at or above CURRENT_MIGRATION_VERSION. Raising that
     * constant makes isMigrated false for players stored with a lower number.
     */
    private static final String TAG_MIGRATION_VERSION = "MigrationVersion";

    // 当前迁移版本号
    private static final int CURRENT_MIGRATION_VERSION = 1;

    /** 
     * 客户端缓存：服务器同步过来的数据快照。
     */
    private static CompoundTag CLIENT_CACHE = null;

    /** 客户端：存储服务器同步过来的数据快照 */
    public static void setClientCache(CompoundTag rootData) {
        // Keeps the given tag object itself, and applyIncrementalUpdate then writes into that same
        // object. Passing null makes later client reads return empty results.
        CLIENT_CACHE = rootData;
    }

    /** 
     * 获取客户端数据快照；无缓存时返回空标签。
     */
    private static CompoundTag getClientData() {
        // With no snapshot yet, each call gets a new empty tag. The client queries then return
        // empty sets, zero or -1, and nothing written to that tag is kept.
        return (CLIENT_CACHE != null) ? CLIENT_CACHE : new CompoundTag();
    }

    // ==================== 客户端快照查询（用于 GUI 渲染） ====================

    /** 客户端版：获取法术 ID 列表（从快照读取） */
    public static Set<String> getUnlockedSpellIds() {
        Set<String> result = new HashSet<>();
        // Client reads use only the snapshot and never touch a Player, so they reflect what the
        // server last sent.
        ListTag list = getClientData().m_128437_(SPELL_LIST_TAG, 8); // 8 = StringTag
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /** 客户端版：获取历史记录列表（从快照读取） */
    public static ListTag getSpellHistory() {
        return getClientData().m_128437_(SPELL_HISTORY_TAG, 10); // 10 = CompoundTag
    }

    /** 客户端版：获取法术名称映射（从快照读取） */
    public static CompoundTag getSpellNameMap() {
        return getClientData().m_128469_(SPELL_NAME_MAP_TAG);
    }

    /** 客户端版：获取已学法术数量 */
    public static int getSpellCount() {
        // Counts distinct ids, because the set drops any duplicates that are in the stored list.
        return getUnlockedSpellIds().size();
    }

    /** 客户端版：求和某个整数字段 */
    public static int sumIntField(String field) {
        // Only positive values count; entries whose field is missing, zero or negative add
        // nothing. For SoulCost values 10, -1 and 5 the sum is 15, and recordSpell stores -1 when
        // it cannot read the cost.
        int sum = 0;
        ListTag history = getSpellHistory();
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            if (entry.m_128441_(field)) {
                int val = entry.m_128451_(field);
                if (val > 0) sum += val;
            }
        }
        return sum;
    }

    /** 客户端版：统计不重复法术数 */
    public static int countUniqueSpells() {
        // Counts distinct SpellId values in the capped history. Once old entries have been
        // dropped, this can be fewer than the unlocked list.
        Set<String> ids = new HashSet<>();
        ListTag history = getSpellHistory();
        for (int i = 0; i < history.size(); i++) {
            ids.add(history.m_128728_(i).m_128461_("SpellId"));
        }
        return ids.size();
    }

    /** 客户端版：获取最早记录时间 */
    public static long getEarliestTime() {
        // -1 means no entry yet, and it is also the result for an empty history. For RecordTime
        // 500 then 300, the first pass takes 500 because earliest is -1, and the second pass
        // replaces it with 300.
        long earliest = -1;
        ListTag history = getSpellHistory();
        for (int i = 0; i < history.size(); i++) {
            long t = history.m_128728_(i).m_128454_("RecordTime");
            if (earliest == -1 || t < earliest) {
                earliest = t;
            }
        }
        return earliest;
    }

    /** 客户端版：获取历史记录总条数 */
    public static int getHistorySize() {
        return getSpellHistory().size();
    }

    /** 客户端版：按法术类型统计施法次数 */
    public static Map<String, Integer> countSpellsByType() {
        Map<String, Integer> typeCounts = new HashMap<>();
        ListTag history = getSpellHistory();
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            String spellType = entry.m_128461_("SpellType");
            // Empty types and NONE are skipped. The rest are uppercased, so frost and Frost are
            // counted together under FROST.
            if (!spellType.isEmpty() && !spellType.equals("NONE")) {
                typeCounts.merge(spellType.toUpperCase(), 1, Integer::sum);
            }
        }
        return typeCounts;
    }

    /**
     * 客户端增量更新：把服务器发来的新记录直接追加到本地缓存
     *
     * @param historyEntry 新增的历史记录 CompoundTag
     * @param newSpellId 新法术的 ID（如果是首次学习法术）
     * @param nameKey 法术类名（SpellNameMap 的键）
     * @param nameValue 法术显示名称（SpellNameMap 的值）
     */
    public static void applyIncrementalUpdate(CompoundTag historyEntry, @Nullable String newSpellId,
                                              @Nullable String nameKey, @Nullable String nameValue) {
        // Creates and keeps a cache when none has been received yet, so updates that arrive before
        // a full snapshot are still kept.
        CompoundTag cache = CLIENT_CACHE;
        if (cache == null) {
            cache = new CompoundTag();
            CLIENT_CACHE = cache;
        }

        // 追加已解锁法术 ID
        if (newSpellId != null && !newSpellId.isEmpty()) {
            ListTag spellList = cache.m_128437_(SPELL_LIST_TAG, 8);
            // 检查避免重复
            boolean alreadyExists = false;
            // This linear scan keeps ids unique in the cache, as unlockSpell does on the server.
            for (int i = 0; i < spellList.size(); i++) {
                if (newSpellId.equals(spellList.m_128778_(i))) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                spellList.add(StringTag.m_129297_(newSpellId));
                // Storing the list again under its key makes the change land in the cache whether
                // or not the read returned the stored list itself.
                cache.m_128365_(SPELL_LIST_TAG, spellList);
            }
        }

        // 更新法术名称映射
        if (nameKey != null && !nameKey.isEmpty()
                && nameValue != null && !nameValue.isEmpty()) {
            CompoundTag nameMap = cache.m_128469_(SPELL_NAME_MAP_TAG);
            nameMap.m_128359_(nameKey, nameValue);
            cache.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
        }

        // 追加历史记录
        if (historyEntry != null && !historyEntry.m_128456_()) {
            ListTag history = cache.m_128437_(SPELL_HISTORY_TAG, 10);
            history.add(historyEntry);
            // 超出上限时丢弃最旧记录
            while (history.size() > 600) {
                history.remove(0);
            }
            cache.m_128365_(SPELL_HISTORY_TAG, history);
        }
    }

    // ==================== 数据访问 ====================

    /**
     * 获取或创建玩家的奥术之卷数据标签
     * <p>
     * 数据存储在 player.getPersistentData() 中。
     */
    public static CompoundTag getOrCreateData(@Nullable Player player) {
        // A null player gets a detached empty tag, so reads return empty results and writes are
        // discarded.
        if (player == null) return new CompoundTag();

        CompoundTag persistent = player.getPersistentData();
        // The root is replaced by a new compound when it is missing or stored as another tag type.
        // In the second case, whatever was under that key is discarded.
        if (!persistent.m_128425_(TAG_ROOT, 10)) { // 10 = CompoundTag 类型
            persistent.m_128365_(TAG_ROOT, new CompoundTag());
        }
        return persistent.m_128469_(TAG_ROOT);
    }

    /**
     * 获取玩家已解锁的法术ID集合（等同于 UnholyScrollSpellHistoryManager.getUnlockedSpellIds）
     */
    public static Set<String> getUnlockedSpellIds(Player player) {
        Set<String> result = new HashSet<>();
        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8); // 8 = StringTag

        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128778_(i));
        }
        return result;
    }

    /**
     * 检查玩家是否已有某个法术
     */
    public static boolean hasSpell(Player player, String spellId) {
        // Builds the whole set on each call, so the cost grows with the number of unlocked spells.
        return getUnlockedSpellIds(player).contains(spellId);
    }

    /**
     * 获取玩家的法术历史记录列表
     */
    public static ListTag getSpellHistory(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128437_(SPELL_HISTORY_TAG, 10); // 10 = CompoundTag
    }

    /**
     * 获取玩家的法术名称映射
     */
    public static CompoundTag getSpellNameMap(Player player) {
        CompoundTag data = getOrCreateData(player);
        return data.m_128469_(SPELL_NAME_MAP_TAG);
    }

    /**
     * 获取玩家已记录的法术数量
     */
    public static int getSpellCount(Player player) {
        return getUnlockedSpellIds(player).size();
    }

    /**
     * 检查玩家是否已迁移过旧数据
     */
    public static boolean isMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        // True only when the value is stored as an int and is at least the current version; a
        // missing key gives false.
        return data.m_128425_(TAG_MIGRATION_VERSION, 3) // 3 = Int tag type
                && data.m_128451_(TAG_MIGRATION_VERSION) >= CURRENT_MIGRATION_VERSION;
    }

    // ==================== 数据写入 ====================

    /**
     * 向玩家添加一个已解锁的法术
     */
    public static void unlockSpell(Player player, String spellId) {
        // A spell that is already present is skipped, which keeps each id at most once in the
        // list.
        if (hasSpell(player, spellId)) return;

        CompoundTag data = getOrCreateData(player);
        ListTag list = data.m_128437_(SPELL_LIST_TAG, 8);
        list.add(net.minecraft.nbt.StringTag.m_129297_(spellId));
        data.m_128365_(SPELL_LIST_TAG, list);
    }

    /**
     * 向玩家的记录历史添加一条记录
     */
    public static void appendSpellHistory(Player player, CompoundTag entry) {
        CompoundTag data = getOrCreateData(player);
        // Appends with no duplicate check, so each call adds exactly one history record.
        ListTag history = data.m_128437_(SPELL_HISTORY_TAG, 10);
        history.add(entry);

        // 限制最大 600 条，超出时丢弃最旧记录
        while (history.size() > 600) {
            history.remove(0);
        }

        data.m_128365_(SPELL_HISTORY_TAG, history);
    }

    /**
     * 设置法术显示名称
     */
    public static void upsertSpellName(Player player, String spellClass, String displayName) {
        CompoundTag data = getOrCreateData(player);
        CompoundTag nameMap = data.m_128469_(SPELL_NAME_MAP_TAG);
        // Any existing name for the class is overwritten.
        nameMap.m_128359_(spellClass, displayName);
        data.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
    }

    /** 标记玩家已完成迁移 */
    public static void markMigrated(Player player) {
        CompoundTag data = getOrCreateData(player);
        data.m_128405_(TAG_MIGRATION_VERSION, CURRENT_MIGRATION_VERSION);
        LOGGER.info("[UnholyScrollPlayerData] Player {} migration completed (version {})",
                player.m_7755_().getString(), CURRENT_MIGRATION_VERSION);
    }

    // ==================== 初始化 ====================

    /**
     * 初始化玩家数据（确保 CompoundTag 结构存在）
     */
    public static void initialize(Player player) {
        // Creates the empty root compound in persistent data when it is absent.
        getOrCreateData(player); // 确保结构存在
    }

    /**
     * 从旧玩家数据拷贝（用于 PlayerEvent.Clone）
     */
    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        // Reads the old player's root without creating it. Data moves only when that root is
        // non-empty, so a player with no scroll data leaves the new player untouched.
        CompoundTag oldData = oldPlayer.getPersistentData().m_128469_(TAG_ROOT);
        if (!oldData.m_128456_()) {
            newPlayer.getPersistentData().m_128365_(TAG_ROOT, oldData.m_6426_());
            LOGGER.info("[UnholyScrollPlayerData] Copied scroll data on player clone: {} ({} spells)",
                    newPlayer.m_7755_().getString(),
                    oldData.m_128437_(SPELL_LIST_TAG, 8).size());
        }
    }

    // ==================== 迁移 ====================

    /**
     * 从旧版物品数据迁移到 Persistent Data，并清空卷轴数据。
     * <p>
     * 仅在玩家数据中尚无对应标签时，才把卷轴上的 SpellList、SpellHistory、SpellNameMap 拷贝过来。
     *
     * @param player        目标玩家
     * @param scrollStack   旧版奥术之卷物品
     */
    public static void migrateFromScroll(Player player, ItemStack scrollStack) {
        // An empty stack is ignored completely, and the migration flag stays unset.
        if (scrollStack.m_41619_()) return;

        // 已迁移 → 只清空旧版数据
        if (isMigrated(player)) {
            clearItemScrollData(scrollStack);
            return;
        }

        CompoundTag itemTag = scrollStack.m_41784_();
        // A scroll with no SpellList key counts as having nothing to move. The player is marked
        // migrated and the item is left as it is.
        if (!itemTag.m_128425_("SpellList", 9)) {
            markMigrated(player);
            return;
        }

        CompoundTag data = getOrCreateData(player);

        // 迁移已解锁法术列表
        if (!data.m_128425_("SpellList", 9)) {
            ListTag spellList = itemTag.m_128437_("SpellList", 8);
            if (!spellList.isEmpty()) {
                data.m_128365_("SpellList", spellList.m_6426_());
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} spells from scroll to player {}",
                        spellList.size(), player.m_7755_().getString());
            }
        }

        // 迁移历史记录
        if (!data.m_128425_("SpellHistory", 9)) {
            ListTag history = itemTag.m_128437_("SpellHistory", 10);
            if (!history.isEmpty()) {
                data.m_128365_("SpellHistory", history.m_6426_());
                LOGGER.info("[UnholyScrollPlayerData] Migrated {} history entries from scroll to player {}",
                        history.size(), player.m_7755_().getString());
            }
        }

        // 迁移法术名称映射
        if (!data.m_128425_("SpellNameMap", 10)) {
            CompoundTag nameMap = itemTag.m_128469_("SpellNameMap");
            if (!nameMap.m_128456_()) {
                data.m_128365_("SpellNameMap", nameMap.m_6426_());
            }
        }

        // 迁移完毕后清空卷轴数据
        clearItemScrollData(scrollStack);
        // Marking comes last, after the copies and the clearing, so the isMigrated check above
        // turns true only once the player holds the moved data.
        markMigrated(player);
    }

    /** 清空旧版物品中的所有奥术之卷数据 */
    private static void clearItemScrollData(ItemStack scrollStack) {
        // Removes only the three scroll keys and leaves any other keys on the item. When nothing
        // else remains, the stack's tag is reset with null.
        CompoundTag tag = scrollStack.m_41783_();
        if (tag != null) {
            tag.m_128473_(SPELL_LIST_TAG);
            tag.m_128473_(SPELL_HISTORY_TAG);
            tag.m_128473_(SPELL_NAME_MAP_TAG);
            if (tag.m_128456_()) {
                scrollStack.m_41751_(null);
            }
        }
    }

    // ==================== 统计查询 ====================

    /**
     * 按法术类型统计施法次数
     * @return Map<大写类型名, 次数>
     */
    public static Map<String, Integer> countSpellsByType(Player player) {
        // Same rules as the client version: empty and NONE types are skipped, and the rest are
        // uppercased, but counting runs over this player's stored history.
        Map<String, Integer> typeCounts = new HashMap<>();
        ListTag history = getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            String spellType = entry.m_128461_("SpellType");
            if (!spellType.isEmpty() && !spellType.equals("NONE")) {
                typeCounts.merge(spellType.toUpperCase(), 1, Integer::sum);
            }
        }
        return typeCounts;
    }

    /**
     * 求和某个整数字段的所有正值
     */
    public static int sumIntField(Player player, String field) {
        // Like the client version, missing, zero and negative values add nothing to the sum.
        int sum = 0;
        ListTag history = getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            if (entry.m_128441_(field)) {
                int val = entry.m_128451_(field);
                if (val > 0) sum += val;
            }
        }
        return sum;
    }

    /** 统计不重复的法术数量 */
    public static int countUniqueSpells(Player player) {
        Set<String> ids = new HashSet<>();
        ListTag history = getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            ids.add(history.m_128728_(i).m_128461_("SpellId"));
        }
        return ids.size();
    }

    /** 获取最早记录时间 */
    public static long getEarliestTime(Player player) {
        // Returns -1 when the player's history is empty.
        long earliest = -1;
        ListTag history = getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            long t = history.m_128728_(i).m_128454_("RecordTime");
            if (earliest == -1 || t < earliest) {
                earliest = t;
            }
        }
        return earliest;
    }

    /** 获取历史记录总条数 */
    public static int getHistorySize(Player player) {
        return getSpellHistory(player).size();
    }
}
