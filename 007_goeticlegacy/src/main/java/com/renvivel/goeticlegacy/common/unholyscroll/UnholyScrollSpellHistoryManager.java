/*
 * Records which Unholy Scroll spells a player has cast and forwards each cast to the client.
 * recordSpell works out a spell id, soul cost, type and display name, then writes the unlock, the
 * name mapping and a history entry through UnholyScrollPlayerData into the player's persistent
 * data. It then sends only that entry to the casting player as an incremental packet. markOnCast
 * and hasRecentOnCast keep a per-player table of recent casts in memory so callers can tell
 * whether a spell was already seen. The remaining getters read lifetime statistics back from the
 * same stored data.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerDataIncremental;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Facade for Unholy Scroll spell data.
 * <p>
 * All data is stored in {@link Player#getPersistentData()} under the
 * key {@code goeticlegacy:unholy_scroll_data}.
 * Aggregation delegates to {@link UnholyScrollPlayerData}.
 */
public class UnholyScrollSpellHistoryManager {

    /**
     * These aliases of the storage class's keys let callers of this facade read the same tags that
     * UnholyScrollPlayerData writes.
     */
    public static final String SPELL_LIST_TAG = UnholyScrollPlayerData.SPELL_LIST_TAG;
    public static final String SPELL_NAME_MAP_TAG = UnholyScrollPlayerData.SPELL_NAME_MAP_TAG;
    public static final String SPELL_HISTORY_TAG = UnholyScrollPlayerData.SPELL_HISTORY_TAG;

    public static Set<String> getUnlockedSpellIds(Player player) {
        return UnholyScrollPlayerData.getUnlockedSpellIds(player);
    }

    public static boolean hasSpell(Player player, String spellId) {
        return UnholyScrollPlayerData.hasSpell(player, spellId);
    }

    public static void unlockSpell(Player player, String spellId) {
        UnholyScrollPlayerData.unlockSpell(player, spellId);
    }

    @Deprecated
    public static Set<String> getUnlockedSpellIds(ItemStack stack) {
        // Ignores the stack and always returns an empty set, since spell data is kept on the
        // player rather than on the item.
        return Collections.emptySet();
    }

    @Deprecated
    public static ItemStack findUnholyScroll(ServerPlayer player) {
        // Always returns the empty stack, whatever the player holds.
        return ItemStack.f_41583_;
    }

    // ------------------------------------------------------------------
    // Spell recording — direct persistent-data writes + incremental sync
    // ------------------------------------------------------------------

    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast) {
        // Uses -1 as the cast duration and an empty focus, so the display name is looked up from a
        // held wand instead.
        recordSpell(player, spell, source, seenOnCast, -1, ItemStack.f_41583_);
    }

    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast, int actualCastDuration) {
        recordSpell(player, spell, source, seenOnCast, actualCastDuration, ItemStack.f_41583_);
    }

    /**
     * The spell id is the spell's fully qualified class name, so two spells of the same class
     * share one history key and one name mapping.
     */
    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast,
                                   int actualCastDuration, ItemStack explicitFocus) {
        String spellName = spell.getClass().getName();
        spellName.substring(spellName.lastIndexOf('.') + 1);

        int soulCost = -1;
        // If the cost lookup with the first held stack throws, it is retried with the second; if
        // both throw, the entry records -1.
        try {
            soulCost = spell.soulCost(player, player.m_21205_());
        } catch (Exception ignored) {
            try {
                soulCost = spell.soulCost(player, player.m_21206_());
            } catch (Exception ignored2) {}
        }

        // A spell without a type is stored as "NONE", so the entry always carries a type string.
        String spellType = spell.getSpellType() != null
            ? spell.getSpellType().getBaseName()
            : "NONE";

        // Read before unlockSpell below, so it tells whether this call is the first time this id
        // was unlocked; moving it after the unlock would make it always false.
        boolean wasNewSpell = !UnholyScrollPlayerData.hasSpell(player, spellName);

        // A non-empty IFocus stack passed in takes priority, and its item name is converted into
        // the display name. Without one, the name comes from the focus of a wand in either hand.
        if (!explicitFocus.m_41619_() && explicitFocus.m_41720_() instanceof IFocus) {
            // 直接从焦点物品映射显示名
            String fromFocus = focusNameToSpellName(explicitFocus.m_41786_().getString());
            if (fromFocus != null && !fromFocus.isBlank()) {
                UnholyScrollPlayerData.upsertSpellName(player, spellName, fromFocus);
            }
        } else {
            // 从手持法杖的焦点获取显示名
            upsertSpellDisplayName(player, spellName);
        }

        // Write directly to persistent data
        unlockSpell(player, spellName);

        // Resolve spell name for the history entry
        CompoundTag data = UnholyScrollPlayerData.getOrCreateData(player);
        // Read back from the map rather than taken from the step above, so a name stored by an
        // earlier cast is still used when no name can be found now. An unmapped id yields an empty
        // string.
        CompoundTag nameMap = data.m_128469_(SPELL_NAME_MAP_TAG);
        String spellDisplayName = nameMap.m_128461_(spellName);

        // Build the history entry
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("SpellId", spellName);
        entry.m_128359_("SpellName", spellDisplayName);
        // The record time is wall-clock milliseconds, while the on-cast window below counts level
        // time.
        entry.m_128356_("RecordTime", System.currentTimeMillis());
        entry.m_128359_("Source", source);
        entry.m_128379_("MatchedOnCast", seenOnCast);
        entry.m_128405_("SoulCost", soulCost);
        entry.m_128405_("CastDuration", actualCastDuration);
        entry.m_128359_("SpellType", spellType);

        UnholyScrollPlayerData.appendSpellHistory(player, entry);

        // Send an incremental update to the client (only this one entry)
        boolean hasNameUpdate = !spellDisplayName.isEmpty();
        // The packet goes only to the casting player and carries just this entry, not a full
        // snapshot.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollPlayerDataIncremental(
                        entry,
                        wasNewSpell,
                        spellName,
                        hasNameUpdate ? spellName : "",
                        hasNameUpdate ? spellDisplayName : ""));
    }

    // ------------------------------------------------------------------
    // OnCast mechanism (deduplication)
    // ------------------------------------------------------------------

    private static final Map<UUID, Map<String, Long>> RECENT_ON_CAST_SPELLS = new ConcurrentHashMap<>();

    /**
     * Stores the level time under the player's UUID and the spell class name, replacing any
     * earlier time for the same spell. Both maps are concurrent, so marking and querying can run
     * on different threads.
     */
    public static void markOnCast(ServerPlayer player, ISpell spell) {
        String spellName = spell.getClass().getName();
        long now = player.m_9236_().m_46467_();
        RECENT_ON_CAST_SPELLS.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>())
            .put(spellName, now);
    }

    /**
     * True only if markOnCast was called for this spell class within the last 200 time units. For
     * example, a mark at 1000 tested at 1200 gives true, and tested at 1201 gives false.
     */
    public static boolean hasRecentOnCast(ServerPlayer player, ISpell spell) {
        Map<String, Long> playerMap = RECENT_ON_CAST_SPELLS.get(player.m_20148_());
        if (playerMap == null) return false;
        String spellName = spell.getClass().getName();
        Long onCastTick = playerMap.get(spellName);
        if (onCastTick == null) return false;
        long now = player.m_9236_().m_46467_();
        return (now - onCastTick) <= 200L;
    }

    // ------------------------------------------------------------------
    // Lifetime statistics queries
    // ------------------------------------------------------------------

    public static int getCastCount(Player player, String spellId) {
        // Clamped into int range: a stored total of 3000000000 returns Integer.MAX_VALUE, and a
        // negative total returns 0.
        long totalCasts = spellLifetime(player, spellId).m_128454_("TotalCasts");
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, totalCasts));
    }

    public static long getFirstRecordTime(Player player, String spellId) {
        long firstTime = spellLifetime(player, spellId).m_128454_("FirstTime");
        // A stored zero or a missing value returns -1, so the caller cannot tell "never recorded"
        // apart from a zero time.
        return firstTime > 0L ? firstTime : -1L;
    }

    public static long getLastRecordTime(Player player, String spellId) {
        long lastTime = spellLifetime(player, spellId).m_128454_("LastTime");
        return lastTime > 0L ? lastTime : -1L;
    }

    private static CompoundTag spellLifetime(Player player, String spellId) {
        // Reads BySpell inside the lifetime stats and then the spell's own compound.
        return UnholyScrollPlayerData.getLifetimeStats(player).m_128469_("BySpell").m_128469_(spellId);
    }

    // ------------------------------------------------------------------
    // Spell name resolution
    // ------------------------------------------------------------------

    private static void upsertSpellDisplayName(Player player, String spellClass) {
        // Returns without writing when no name is found, so an existing mapping from an earlier
        // cast is kept.
        String localizedSpellName = resolveLocalizedSpellNameFromWand(player);
        if (localizedSpellName == null || localizedSpellName.isBlank()) {
            return;
        }
        UnholyScrollPlayerData.upsertSpellName(player, spellClass, localizedSpellName);
    }

    private static String resolveLocalizedSpellNameFromWand(Player player) {
        // Checks `main` first and falls back to `off` only when `main` gives null. A non-null
        // result is never blank, because focusNameToSpellName turns blank names into null.
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();

        String spellName = getSpellNameFromWandStack(main, player);
        if (spellName != null) {
            return spellName;
        }
        return getSpellNameFromWandStack(off, player);
    }

    private static String getSpellNameFromWandStack(ItemStack wandStack, Player player) {
        // Only IWand items are read. The focus is taken from WandFocusCompat, and an empty or null
        // focus gives null.
        if (wandStack.m_41619_() || !(wandStack.m_41720_() instanceof IWand)) {
            return null;
        }
        ItemStack focusStack = WandFocusCompat.resolveFocus(wandStack, player);
        if (focusStack != null && !focusStack.m_41619_()) {
            return focusNameToSpellName(focusStack.m_41786_().getString());
        }
        return null;
    }

    /**
     * 将焦点物品显示名转换为对应的法术显示名。
     * <p>
     * 示例："尖晶石朱红聚晶" → "尖晶石朱红法术"
     */
    private static String focusNameToSpellName(String focusName) {
        // Null or all-whitespace input returns null, which callers treat as "no name".
        if (focusName == null) {
            return null;
        }
        String trimmed = focusName.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // The " focus" suffix is checked before "focus" so that the space is removed too. "Fire
        // Focus" loses 6 characters and becomes "Fire Spell". Checked in the other order, it would
        // become "Fire  Spell" with two spaces. Matching ignores case, but the prefix keeps its
        // original case.
        if (trimmed.endsWith("聚晶")) {
            return trimmed.substring(0, trimmed.length() - 2) + "法术";
        }
        String lower = trimmed.toLowerCase();
        if (lower.endsWith(" focus")) {
            return trimmed.substring(0, trimmed.length() - 6) + " Spell";
        }
        if (lower.endsWith("focus")) {
            return trimmed.substring(0, trimmed.length() - 5) + " Spell";
        }
        // 未知类型：直接返回
        return trimmed;
    }
}
