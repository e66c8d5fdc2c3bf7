/*
 * Builds a per-player, read-only snapshot of lifetime spell statistics for display. buildFrom
 * reads a lifetime NBT compound: the top-level totals first, then one SpellStat for each key under
 * BySpell. It also groups spell ids by type name to get per-type unique counts, and converts
 * durations to seconds at 20 ticks per second. The compound comes from the client-side store on
 * the client and from the given player otherwise. Getters and the two formatters are used once
 * construction is done; nothing is serialized back.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * UnholyScrollStatCache — 法术统计缓存（数据来自玩家的生命周期统计）
 *
 * 设计原则：
 *   - 运行时纯内存，不含任何序列化逻辑
 *   - 仅在 buildFrom 工厂方法中从统计数据读取
 */
public class UnholyScrollStatCache {

    // ── 单法术统计快照 ────────────────────────────────────────────────────────

    public static class SpellStat {
        /** 累计施放次数 */
        public long castCount;
        /** 首次/最近施放时刻（-1=无记录） */
        public long firstTime = -1;
        public long lastTime = -1;
        /** 累计消耗 soul 总量 */
        public long totalSoulConsumed;
        /** 累计施放时长 ticks */
        public long totalCastDuration;
        /** 累计施放时长 秒 */
        public double totalCastDurationSeconds;
    }

    // ── 缓存字段 ─────────────────────────────────────────────────────────────

    private final Map<String, SpellStat> statBySpellId = new HashMap<>();

    /** 施放总记录数（来自生命周期统计 TotalCasts） */
    public long totalHistoryEntries;

    /** 累计消耗 soul 总量（来自生命周期统计 TotalSoul） */
    public long totalSoulConsumed;

    /** 累计施放时长 ticks（来自生命周期统计 TotalDuration） */
    public long totalCastDuration;

    /** 累计施放时长 秒 */
    public double totalCastDurationSeconds;

    /** 平均法术耗时 秒（总时长 / 总次数；无记录时为 0） */
    public double avgCastDurationSeconds;

    /** 有统计记录的 unique 法术总数 */
    public int uniqueSpellCount;

    /** 各 spellType 的 unique 计数，key = SpellType name */
    public final Map<String, Integer> countByType = new HashMap<>();

    /** 按 type key 分组的 unique spellId 集合 */
    private final Map<String, HashSet<String>> typeToUniqueSpellIds = new HashMap<>();

    /** 最早施放时刻，来自生命周期统计 FirstTime（-1 = 无记录） */
    public long earliestRecordTime = -1;

    // ── 私有构造 ──────────────────────────────────────────────────────────────

    private UnholyScrollStatCache() {}

    // ── 工厂方法 ─────────────────────────────────────────────────────────────

    /**
     * 从玩家生命周期统计读取数据，返回已计算好派生值的实例。
     * 数据来源：
     *   顶层 → totalHistoryEntries / totalSoulConsumed / totalCastDuration / earliestRecordTime
     *   BySpell[spellId] → SpellStat(castCount / totalSoulConsumed / totalCastDuration / firstTime / lastTime)
     */
    public static UnholyScrollStatCache buildFrom(Player player, List<SpellEntry> allSpells) {
        UnholyScrollStatCache cache = new UnholyScrollStatCache();

        Map<String, String> idToTypeName = new HashMap<>();
        // Maps each known spell id to its type name so that per-spell records without a stored
        // SpellType can still be grouped; a later duplicate id overwrites an earlier one.
        for (SpellEntry e : allSpells) idToTypeName.put(e.spellId(), e.spellType().getBaseName());

        // 读取生命周期统计数据
        CompoundTag lifetime;
        // On the client the player argument is not used for the lookup; only the server path reads
        // from the given player.
        if (FMLEnvironment.dist.isClient()) {
            lifetime = UnholyScrollPlayerData.getLifetimeStats();
        } else {
            lifetime = UnholyScrollPlayerData.getLifetimeStats(player);
        }

        // 顶层统计
        cache.totalHistoryEntries = lifetime.m_128454_("TotalCasts");
        cache.totalSoulConsumed = lifetime.m_128454_("TotalSoul");
        cache.totalCastDuration = lifetime.m_128454_("TotalDuration");
        long first = lifetime.m_128454_("FirstTime");
        // A stored FirstTime of zero or less becomes -1, the no-record marker that getDaysUsed
        // checks.
        cache.earliestRecordTime = first > 0 ? first : -1L;

        // 按法术分组的统计
        CompoundTag bySpell = lifetime.m_128469_("BySpell");
        // Each key under BySpell yields one SpellStat, including ids that are not in allSpells.
        for (String spellId : bySpell.m_128431_()) {
            CompoundTag saved = bySpell.m_128469_(spellId);
            SpellStat stat = new SpellStat();
            stat.castCount = saved.m_128454_("TotalCasts");
            stat.totalSoulConsumed = saved.m_128454_("TotalSoul");
            stat.totalCastDuration = saved.m_128454_("TotalDuration");
            long spellFirst = saved.m_128454_("FirstTime");
            long spellLast = saved.m_128454_("LastTime");
            stat.firstTime = spellFirst > 0 ? spellFirst : -1L;
            stat.lastTime = spellLast > 0 ? spellLast : -1L;
            cache.statBySpellId.put(spellId, stat);

            String typeName = saved.m_128461_("SpellType");
            // The type name falls back in order: the stored SpellType, then the type from
            // allSpells, then "none".
            if (typeName.isEmpty()) typeName = idToTypeName.getOrDefault(spellId, "none");
            // BySpell keys are distinct, so each spell id lands in exactly one type set and the
            // set sizes add up to uniqueSpellCount.
            cache.typeToUniqueSpellIds.computeIfAbsent(typeName, k -> new HashSet<>()).add(spellId);
        }

        // 各系 unique 计数
        for (Map.Entry<String, HashSet<String>> entry : cache.typeToUniqueSpellIds.entrySet()) {
            cache.countByType.put(entry.getKey(), entry.getValue().size());
        }
        // Counts only spells that have a BySpell record, not every entry in allSpells.
        cache.uniqueSpellCount = cache.statBySpellId.size();

        // 预算派生值
        cache.totalCastDurationSeconds = cache.totalCastDuration / 20.0;
        // Guards the division when there are no casts; the average then stays 0. For example, 600
        // ticks over 3 casts gives 600 / 60 = 10 seconds.
        if (cache.totalHistoryEntries > 0) {
            cache.avgCastDurationSeconds = cache.totalCastDuration / (20.0 * cache.totalHistoryEntries);
        }

        // 每种法术的秒数
        for (SpellStat stat : cache.statBySpellId.values()) {
            stat.totalCastDurationSeconds = stat.totalCastDuration / 20.0;
        }

        return cache;
    }

    /**
     * 向后兼容重载：客户端使用 getClientPlayer 构建，服务端返回空缓存。
     */
    @Deprecated
    public static UnholyScrollStatCache buildFrom(ItemStack scrollStack, List<SpellEntry> allSpells) {
        // The stack argument is never read; on a server the result is an empty cache with zero
        // totals, empty maps and earliestRecordTime of -1.
        if (FMLEnvironment.dist.isClient()) {
            return buildFrom(ClientDistUtil.getClientPlayer(), allSpells);
        } else {
            return new UnholyScrollStatCache();
        }
    }

    // ── Getter（供 UI 层调用） ──────────────────────────────────────────────

    public SpellStat getStat(String spellId) {
        SpellStat s = statBySpellId.get(spellId);
        // An unknown id gets a fresh all-zero SpellStat with times of -1; it is not stored, so
        // changes to it are lost.
        if (s == null) return new SpellStat();
        return s;
    }

    public Map<String, SpellStat> allStats() {
        // Read-only view of the map, but the SpellStat objects in it are still mutable.
        return Collections.unmodifiableMap(statBySpellId);
    }

    /** 返回 unique 法术数最多的系（SpellType key） */
    public String getDominantSpellType() {
        String dominant = "none";
        int maxCount = 0;
        for (Map.Entry<String, Integer> entry : countByType.entrySet()) {
            // Only a strictly larger count replaces the leader, so ties go to whichever key
            // HashMap iteration reaches first. An empty map, or one with only zero counts, returns
            // "none".
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                dominant = entry.getKey();
            }
        }
        return dominant;
    }

    /** 计算使用天数（自最早施放记录至今，以 20 分钟为一天，-1 = 无数据） */
    public long getDaysUsed() {
        if (earliestRecordTime == -1) return -1;
        long now = System.currentTimeMillis();
        // Treats earliestRecordTime as epoch milliseconds; 1,200,000 ms is 20 minutes, so a gap of
        // 2,500,000 ms gives 2 days.
        long diffMs = now - earliestRecordTime;
        return diffMs / 1200000L;
    }

    // ── 格式化工具 ──────────────────────────────────────────────────────────

    public static String fmtTicks(long ticks) {
        if (ticks <= 0) return "0";
        // Halving ticks turns them into tenths of a second (2 ticks = 0.1 s), and adding the
        // remainder rounds up. For example, 7 ticks gives 3 + 1 = 4 tenths, shown as "0.4", and 20
        // ticks gives "1".
        long tenths = (ticks / 2L) + (ticks % 2L); // ticks → 0.1s, rounded up
        long whole = tenths / 10L;
        int decimal = (int) (tenths % 10L);
        if (decimal == 0) return String.valueOf(whole);
        return whole + "." + decimal;
    }

    public static String fmtSeconds(double seconds) {
        if (seconds <= 0) return "0";
        // Rounds to the nearest tenth, so 2.34 gives 23 tenths, shown as "2.3". A value below 0.05
        // rounds to 0 tenths and prints "0".
        long tenths = Math.round(seconds * 10.0);
        long whole = tenths / 10L;
        int decimal = (int) (tenths % 10L);
        if (decimal == 0) return String.valueOf(whole);
        return whole + "." + decimal;
    }
}
