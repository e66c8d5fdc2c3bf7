/*
 * Keeps lifetime spell-cast statistics for a scroll in a versioned LifetimeStats tag beside the
 * bounded SpellHistory list. Each entry passed to record or appendRecent is folded into overall
 * totals, per-type counts and per-spell totals. ensure reuses the stored aggregate when its
 * version matches; otherwise it rebuilds it from whatever history remains. Trimming history never
 * subtracts from the aggregate, so totals outlive the 600 recent entries unless a rebuild is
 * forced.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class UnholyScrollLifetimeStats {
    static final int RECENT_HISTORY_LIMIT = 600;

    static final String TAG = "LifetimeStats";
    static final String BY_SPELL = "BySpell";
    static final String BY_TYPE = "ByType";
    static final String TOTAL_CASTS = "TotalCasts";
    static final String TOTAL_SOUL = "TotalSoul";
    static final String TOTAL_DURATION = "TotalDuration";
    static final String FIRST_TIME = "FirstTime";
    static final String LAST_TIME = "LastTime";
    static final String SPELL_TYPE = "SpellType";

    private static final String VERSION = "Version";
    private static final int CURRENT_VERSION = 1;

    private UnholyScrollLifetimeStats() {}

    /**
     * A missing Version reads as 0, so tags without one, or with another version, are rebuilt from
     * history and overwritten.
     */
    static CompoundTag ensure(CompoundTag scrollData) {
        if (scrollData.m_128425_(TAG, 10)) {
            CompoundTag aggregate = scrollData.m_128469_(TAG);
            if (aggregate.m_128451_(VERSION) == CURRENT_VERSION) {
                return aggregate;
            }
        }
        return rebuild(scrollData);
    }

    /**
     * A rebuild sees only the entries still in SpellHistory, so casts already trimmed drop out of
     * the totals.
     */
    static CompoundTag rebuild(CompoundTag scrollData) {
        CompoundTag aggregate = new CompoundTag();
        aggregate.m_128405_(VERSION, CURRENT_VERSION);
        ListTag history = scrollData.m_128437_("SpellHistory", 10);
        for (int index = 0; index < history.size(); index++) {
            add(aggregate, history.m_128728_(index));
        }
        scrollData.m_128365_(TAG, aggregate);
        return aggregate;
    }

    static void record(CompoundTag scrollData, CompoundTag entry) {
        add(ensure(scrollData), entry);
    }

    /**
     * The entry is recorded before it joins the history. If record triggers a rebuild, the new
     * entry is not yet in the list, so it is counted once rather than twice.
     */
    static void appendRecent(CompoundTag scrollData, CompoundTag entry) {
        record(scrollData, entry);
        ListTag history = scrollData.m_128437_("SpellHistory", 10);
        history.add(entry);
        trimRecent(history);
        // Stored back because the list read may be a new, detached one when the key was absent.
        scrollData.m_128365_("SpellHistory", history);
    }

    static void trimRecentHistory(CompoundTag scrollData) {
        ListTag history = scrollData.m_128437_("SpellHistory", 10);
        trimRecent(history);
        scrollData.m_128365_("SpellHistory", history);
    }

    private static void trimRecent(ListTag history) {
        // Drops the oldest entries first; with 602 entries, indexes 0 and 1 go.
        while (history.size() > RECENT_HISTORY_LIMIT) {
            history.remove(0);
        }
    }

    private static void add(CompoundTag aggregate, CompoundTag entry) {
        aggregate.m_128356_(TOTAL_CASTS, saturatedAdd(aggregate.m_128454_(TOTAL_CASTS), 1));
        // Missing or non-int costs and durations become -1. addPositive skips them, as it skips
        // zero.
        int soulCost = entry.m_128425_("SoulCost", 3) ? entry.m_128451_("SoulCost") : -1;
        int castDuration = entry.m_128425_("CastDuration", 3) ? entry.m_128451_("CastDuration") : -1;
        long recordTime = entry.m_128454_("RecordTime");
        addPositive(aggregate, TOTAL_SOUL, soulCost);
        addPositive(aggregate, TOTAL_DURATION, castDuration);
        updateTimes(aggregate, recordTime);

        String spellId = entry.m_128461_("SpellId");
        String spellType = normalizeType(entry.m_128461_(SPELL_TYPE));
        // Blank or NONE types are counted nowhere. An entry with a type but no SpellId still
        // counts in ByType and the overall totals.
        if (!spellType.isEmpty()) {
            CompoundTag byType = aggregate.m_128469_(BY_TYPE);
            byType.m_128356_(spellType, saturatedAdd(byType.m_128454_(spellType), 1));
            aggregate.m_128365_(BY_TYPE, byType);
        }
        if (spellId.isEmpty()) {
            return;
        }

        CompoundTag bySpell = aggregate.m_128469_(BY_SPELL);
        CompoundTag spell = bySpell.m_128469_(spellId);
        spell.m_128356_(TOTAL_CASTS, saturatedAdd(spell.m_128454_(TOTAL_CASTS), 1));
        addPositive(spell, TOTAL_SOUL, soulCost);
        addPositive(spell, TOTAL_DURATION, castDuration);
        updateTimes(spell, recordTime);
        if (!spellType.isEmpty()) {
            spell.m_128359_(SPELL_TYPE, spellType);
        }
        // Both nested tags are put back, since reading a missing key can give a new tag that is
        // not attached to its parent.
        bySpell.m_128365_(spellId, spell);
        aggregate.m_128365_(BY_SPELL, bySpell);
    }

    private static void addPositive(CompoundTag aggregate, String key, int value) {
        if (value > 0) {
            aggregate.m_128356_(key, saturatedAdd(aggregate.m_128454_(key), value));
        }
    }

    private static void updateTimes(CompoundTag aggregate, long recordTime) {
        // Non-positive times are ignored, and a FirstTime of 0 means unset. For example, times 50
        // then 30 give FirstTime 30 and LastTime 50.
        if (recordTime <= 0) {
            return;
        }
        long first = aggregate.m_128454_(FIRST_TIME);
        if (first <= 0 || recordTime < first) {
            aggregate.m_128356_(FIRST_TIME, recordTime);
        }
        if (recordTime > aggregate.m_128454_(LAST_TIME)) {
            aggregate.m_128356_(LAST_TIME, recordTime);
        }
    }

    private static String normalizeType(String value) {
        // "fire" becomes "FIRE" with Locale.ROOT, so case folding does not depend on the server
        // locale; "none" and blank become empty.
        if (value == null || value.isBlank() || "NONE".equalsIgnoreCase(value)) {
            return "";
        }
        return value.toUpperCase(Locale.ROOT);
    }

    private static long saturatedAdd(long current, long delta) {
        // For example, Long.MAX_VALUE - 1 plus 5 returns Long.MAX_VALUE. Only positive deltas are
        // guarded, and these are all that callers pass.
        if (delta > 0 && current > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return current + delta;
    }
}
