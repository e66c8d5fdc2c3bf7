package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Pure data container — fully decoupled from rendering.
 * Build via {@link #buildFrom(Player, List)}, then query freely.
 */
public class UnholyScrollStatCache {

    // ── Per-spell stats ──────────────────────────────────────────────────────
    public static class SpellStat {
        /**
         * Number of history records for this spell, including records that lack SoulCost or
         * CastDuration.
         */
        public int  castCount;
        public long firstTime = -1; // -1 → spell never cast
        public long lastTime  = -1; // -1 → spell never cast
        
        /**
         * Sums only positive SoulCost values; records without SoulCost add nothing.
         */
        public int  totalSoulConsumed;   // 总灵魂消耗
        /**
         * Sums only positive CastDuration values, in ticks; 20 ticks make one second.
         */
        public int  totalCastDuration;   // 总蓄力时长（ticks）
        public double totalCastDurationSeconds; // 总蓄力时长（秒）
    }

    /** Sparse map spellId -> stats; only includes spells that were cast at least once. */
    private final Map<String, SpellStat> statBySpellId = new HashMap<>();

    // ── Global aggregates ────────────────────────────────────────────────────
    public int  totalHistoryEntries;

    /** Aggregate SpellType -> count of unique cast spells. */
    public final Map<String, Integer> countByType = new HashMap<>();

    /**
     * Sets make repeat casts of one spell count once per type; countByType is derived from their
     * sizes.
     */
    private final Map<String, HashSet<String>> typeToUniqueSpellIds = new HashMap<>();

    /**
     * Equals the number of distinct spell ids in history, not the number of casts.
     */
    public int  uniqueSpellCount;

    public int  totalSoulConsumed;      // 总灵魂消耗
    public int  totalCastDuration;      // 总蓄力时长（ticks）
    public double totalCastDurationSeconds; // 总蓄力时长（秒）
    /**
     * Divided by every history entry, including those without CastDuration, so missing data pulls
     * the average down.
     */
    public double avgCastDurationSeconds;   // 平均蓄力时长（秒）
    
    /** Earliest spell record time across all history; -1 → no history. */
    public long earliestRecordTime = -1L;

    /**
     * Private so instances come only from buildFrom or the empty fallback.
     */
    private UnholyScrollStatCache() {}

    // ── Factory ──────────────────────────────────────────────────────────────

    /**
     * 从玩家的施法历史构建统计缓存
     * 
     * @param player 玩家对象
     * @param allSpells جميع بيانات السحر المتاحة
     * @return 构建好的统计缓存
     */
    public static UnholyScrollStatCache buildFrom(Player player, List<SpellEntry> allSpells) {
        UnholyScrollStatCache cache = new UnholyScrollStatCache();

        // 创建 spellId -> spellType 基础名称 映射
        Map<String, String> spellIdToType = new HashMap<>();
        // A duplicate spellId keeps the type of the last entry in allSpells.
        for (SpellEntry e : allSpells) {
            spellIdToType.put(e.spellId(), e.spellType().getBaseName());
        }

        // 客户端读取本地历史记录；服务端读取该玩家的历史记录
        ListTag history;
        // The client reads its own local history, so the player argument is ignored there.
        if (FMLEnvironment.dist.isClient()) {
            history = UnholyScrollPlayerData.getSpellHistory();
        } else {
            history = UnholyScrollPlayerData.getSpellHistory(player);
        }
        cache.totalHistoryEntries = history.size();

        for (int i = 0; i < history.size(); i++) {
            // Records missing SpellId or RecordTime read as the tag defaults, so they still count
            // as casts.
            CompoundTag e = history.m_128728_(i);
            String  spellId = e.m_128461_("SpellId");
            long    time    = e.m_128454_("RecordTime");

            // Records without SoulCost / CastDuration yield -1
            int soul     = e.m_128441_("SoulCost")     ? e.m_128451_("SoulCost")     : -1;
            int duration = e.m_128441_("CastDuration") ? e.m_128451_("CastDuration") : -1;

            // Update global timestamp window
            if (cache.earliestRecordTime == -1 || time < cache.earliestRecordTime) {
                cache.earliestRecordTime = time;
            }

            // Per-spell stat
            SpellStat stat = cache.statBySpellId.computeIfAbsent(spellId, k -> new SpellStat());
            stat.castCount++;
            if (stat.firstTime == -1 || time < stat.firstTime) stat.firstTime = time;
            // lastTime starts at -1, so the first record with a non-negative time always sets it.
            if (time > stat.lastTime)                          stat.lastTime  = time;

            // Only accumulate soul cost when we have real data
            if (soul > 0) {
                stat.totalSoulConsumed += soul;
                cache.totalSoulConsumed += soul;
            }

            if (duration > 0) {
                stat.totalCastDuration += duration;
                cache.totalCastDuration += duration;
            }

            // Track unique spells per type
            String type = spellIdToType.getOrDefault(spellId, "none");
            cache.typeToUniqueSpellIds.computeIfAbsent(type,k -> new HashSet<>()).add(spellId);
        }

        // Aggregate countByType from the unique spell id sets (one loop)
        for (Map.Entry<String, HashSet<String>> entry : cache.typeToUniqueSpellIds.entrySet()) {
            cache.countByType.put(entry.getKey(), entry.getValue().size());
        }

        cache.uniqueSpellCount = cache.statBySpellId.size();

        // Ticks to seconds: 90 ticks gives 4.5.
        cache.totalCastDurationSeconds = cache.totalCastDuration / 20.0;
        
        // 计算平均蓄力时长（秒）
        if (cache.totalHistoryEntries > 0) {
            // Example: 100 ticks over 5 entries gives 100 / (20 * 5) = 1.0 second.
            cache.avgCastDurationSeconds = cache.totalCastDuration / (20.0 * cache.totalHistoryEntries);
        }

        // 为每个SpellStat计算totalCastDurationSeconds
        for (SpellStat stat : cache.statBySpellId.values()) {
            stat.totalCastDurationSeconds = stat.totalCastDuration / 20.0;
        }

        return cache;
    }

    /** Legacy API: on the client builds from the client player; elsewhere returns an empty cache. */
    @Deprecated
    public static UnholyScrollStatCache buildFrom(ItemStack scrollStack, List<SpellEntry> allSpells) {
        if (FMLEnvironment.dist.isClient()) {
            // 在客户端，使用客户端玩家构建
            return buildFrom(ClientDistUtil.getClientPlayer(), allSpells);
        }

        // Off the client there is no player to read, so every count stays 0 and earliestRecordTime
        // stays -1.
        return new UnholyScrollStatCache();
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    /** Returns the SpellStat for a spell, or a zero-cast default. Never null. */
    public SpellStat getStat(String spellId) {
        SpellStat s = statBySpellId.get(spellId);
        // A new object is returned on each miss, so changes to it are not kept in the cache.
        return s != null ? s : new SpellStat();
    }

    /** Full map (sparse — spells with castCount==0 are not present). */
    public Map<String, SpellStat> allStats() { return Collections.unmodifiableMap(statBySpellId); }

    /** Returns the SpellType with the most unique spells; first-encountered wins on ties. */
    public String getDominantSpellType() {
        String dominant = "none";
        // Starting at 0 means an empty map returns "none"; ties go to whichever entry HashMap
        // iterates first.
        int max = 0;
        for (Map.Entry<String, Integer> entry : countByType.entrySet()) {
            if (entry.getValue() > max) { max = entry.getValue(); dominant = entry.getKey(); }
        }
        return dominant;
    }

    // ── Time helpers ─────────────────────────────────────────────────────────

    /**
     * Returns in-game days (20 real-time minutes each) elapsed since the earliest spell record.
     * Returns -1 if there is no history yet.
     *
     * RecordTime is compared against System.currentTimeMillis() (real-world ms); the result is rounded down.
     */
    public long getDaysUsed() {
        if (earliestRecordTime == -1) return -1;
        long now    = System.currentTimeMillis();
        long diffMs = now - earliestRecordTime;
        // 1,200,000 ms is 20 minutes; 3,000,000 ms elapsed gives 2 days.
        long days   = diffMs / (1_000L * 60 * 20); // ms → in-game days
        return days;
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    /**
     * 将游戏刻（1/20秒）格式化为易读的时间字符串。
     * 例：4 ticks → "0.2"，6 ticks → "0.3"，80 ticks → "4"，0 → "0"
     */
    public static String fmtTicks(int ticks) {
        if (ticks <= 0) return "0";
        // 每刻50ms；四舍五入到1位小数
        long tenths = (ticks * 50L * 10 + 500) / 1000;
        long intPart = tenths / 10;
        int  decPart = (int)(tenths % 10);
        return decPart == 0 ? String.valueOf(intPart) : intPart + "." + decPart;
    }

    /**
     * 将秒数格式化为1位小数的字符串。
     * 例：4.16 → "4.2"，0.2 → "0.2"，0 → "0"
     */
    public static String fmtSeconds(double seconds) {
        if (seconds <= 0) return "0";
        // Example: 4.16 * 10 = 41.6 rounds to 42 tenths, giving "4.2".
        long tenths = Math.round(seconds * 10);
        long intPart = tenths / 10;
        int  decPart = (int)(tenths % 10);
        return decPart == 0 ? String.valueOf(intPart) : intPart + "." + decPart;
    }
}
