/*
 * Records spell casts into player data through UnholyScrollPlayerData and answers per-spell
 * history queries. recordSpell resolves a display name from an explicit focus or the held wand,
 * unlocks the spell and appends a history entry. It then sends that entry to the same player as an
 * incremental packet. markOnCast and hasRecentOnCast keep, per player UUID, the game tick at which
 * each spell class was last cast, to tell whether a cast falls within 200 ticks.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerDataIncremental;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * 渎神奥术之卷 - 数据操作门户
 * <p>
 * 数据存储已迁移到 Forge Persistent Data（UnholyScrollPlayerData），
 * 本类作为统一访问入口，所有读写操作委托给 UnholyScrollPlayerData。
 */
public class UnholyScrollSpellHistoryManager {

    /**
     * Must match the key names in UnholyScrollPlayerData, because recordSpell uses them to read
     * that class's data directly.
     */
    public static final String SPELL_LIST_TAG = "SpellList";
    public static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    public static final String SPELL_HISTORY_TAG = "SpellHistory";

    private static final int MAX_HISTORY_ENTRIES = 600;

    // 施法事件缓存：玩家 UUID -> (法术类名 -> 施法时的游戏刻)
    private static final Map<UUID, Map<String, Long>> RECENT_ON_CAST_SPELLS = new ConcurrentHashMap<>();

    // ==================== 数据访问 ====================

    public static Set<String> getUnlockedSpellIds(Player player) {
        return UnholyScrollPlayerData.getUnlockedSpellIds(player);
    }

    public static boolean hasSpell(Player player, String spellId) {
        return UnholyScrollPlayerData.hasSpell(player, spellId);
    }

    // ==================== 记录法术 ====================

    public static void unlockSpell(Player player, String spellId) {
        UnholyScrollPlayerData.unlockSpell(player, spellId);
    }

    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast) {
        // Passes -1 as the duration and f_41583_ as the focus. recordSpell then takes the
        // wand-lookup branch unless that stack is a non-empty IFocus.
        recordSpell(player, spell, source, seenOnCast, -1, ItemStack.f_41583_);
    }

    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast, int actualCastDuration) {
        recordSpell(player, spell, source, seenOnCast, actualCastDuration, ItemStack.f_41583_);
    }

    /**
     * Write a spell entry into the player's persistent data.
     *
     * <p>Every call appends a new history entry and sends an incremental sync packet to the client.
     */
    public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast,
                                   int actualCastDuration, ItemStack explicitFocus) {
        // The full class name serves as the spell id throughout the stored data.
        String spellName = spell.getClass().getName();
        String spellDisplayName = spellName.substring(spellName.lastIndexOf('.') + 1);

        int soulCost = -1;
        // Soul cost is read with the main-hand item, then with the off-hand item if that throws.
        // If both throw, it stays -1, which sumIntField skips.
        try {
            soulCost = spell.soulCost(player, player.m_21205_());
        } catch (Exception ignored) {
            try {
                soulCost = spell.soulCost(player, player.m_21206_());
            } catch (Exception ignored2) {}
        }

        String spellType = spell.getSpellType() != null ? spell.getSpellType().getBaseName() : "NONE";

        // 记录前判断是否为新法术
        boolean wasNewSpell = !UnholyScrollPlayerData.hasSpell(player, spellName);

        // An explicit IFocus stack names the spell from its own name. Otherwise the name comes
        // from a wand in the main hand, then one in the off hand. A blank result leaves the name
        // map unchanged.
        if (!explicitFocus.m_41619_() && explicitFocus.m_41720_() instanceof IFocus) {
            String explicitFocusName = focusNameToSpellName(explicitFocus.m_41786_().getString());
            if (explicitFocusName != null && !explicitFocusName.isBlank()) {
                spellDisplayName = explicitFocusName;
                UnholyScrollPlayerData.upsertSpellName(player, spellName, spellDisplayName);
            }
        } else {
            upsertSpellDisplayName(player, spellName);
        }

        // 写入已解锁列表
        unlockSpell(player, spellName);

        // 读取最终的 spellDisplayName（可能已被 upsertSpellDisplayName 更新）
        CompoundTag data = UnholyScrollPlayerData.getOrCreateData(player);
        CompoundTag nameMap = data.m_128469_(SPELL_NAME_MAP_TAG);
        // The stored map decides the recorded name, replacing the class-name fallback above, so a
        // name saved earlier for the class is reused when this call found none.
        spellDisplayName = nameMap.m_128461_(spellName);

        CompoundTag entry = new CompoundTag();
        entry.m_128359_("SpellId", spellName);
        entry.m_128359_("SpellName", spellDisplayName);
        // RecordTime is wall-clock milliseconds, unlike the game ticks that markOnCast keeps.
        entry.m_128356_("RecordTime", System.currentTimeMillis());
        entry.m_128359_("Source", source);
        entry.m_128379_("MatchedOnCast", seenOnCast);
        entry.m_128405_("SoulCost", soulCost);
        entry.m_128405_("CastDuration", actualCastDuration);
        entry.m_128359_("SpellType", spellType);

        // 原地追加到持久化列表，不参与任何合并/复用
        UnholyScrollPlayerData.appendSpellHistory(player, entry);

        // 发送增量同步包给客户端（只发送新增的条目，避免全量 600 条历史）
        boolean hasNameUpdate = !spellDisplayName.isEmpty();
        // Only the new entry goes to the client, together with the spell id, whether the spell was
        // new, and the name pair. An empty name sends empty strings for both key and value.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollPlayerDataIncremental(
                        entry,
                        wasNewSpell,
                        spellName,
                        hasNameUpdate ? spellName : "",
                        hasNameUpdate ? spellDisplayName : ""
                ));
    }

    /**
     * 记录玩家刚施放过的法术类及当前游戏刻，供 hasRecentOnCast 检测。
     */
    public static void markOnCast(ServerPlayer player, ISpell spell) {
        String spellName = spell.getClass().getName();
        // Uses the level's game time, and a later cast of the same class overwrites the earlier
        // tick.
        long now = player.m_9236_().m_46467_();
        RECENT_ON_CAST_SPELLS
                .computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>())
                .put(spellName, now);
    }

    /** 该法术是否在最近 200 游戏刻内被施放过 */
    public static boolean hasRecentOnCast(ServerPlayer player, ISpell spell) {
        Map<String, Long> playerMap = RECENT_ON_CAST_SPELLS.get(player.m_20148_());
        if (playerMap == null) return false;

        String spellName = spell.getClass().getName();
        Long onCastTick = playerMap.get(spellName);
        if (onCastTick == null) return false;

        long now = player.m_9236_().m_46467_();
        // If the spell was marked at tick 1000, this is true through tick 1200 and false from tick
        // 1201.
        return now - onCastTick <= 200L;
    }

    // ==================== 查询 ====================

    public static int getCastCount(Player player, String spellId) {
        // Counts only entries still in the history, which keeps at most the last 600 records.
        int count = 0;
        ListTag history = UnholyScrollPlayerData.getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            if (spellId.equals(entry.m_128461_("SpellId"))) {
                count++;
            }
        }
        return count;
    }

    public static long getFirstRecordTime(Player player, String spellId) {
        // -1 when the spell has no entries in the history.
        long earliest = -1;
        ListTag history = UnholyScrollPlayerData.getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            if (spellId.equals(entry.m_128461_("SpellId"))) {
                long time = entry.m_128454_("RecordTime");
                if (earliest == -1 || time < earliest) {
                    earliest = time;
                }
            }
        }
        return earliest;
    }

    public static long getLastRecordTime(Player player, String spellId) {
        // Starting at -1 lets any stored time replace it, and -1 remains when nothing matches.
        long latest = -1;
        ListTag history = UnholyScrollPlayerData.getSpellHistory(player);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            if (spellId.equals(entry.m_128461_("SpellId"))) {
                long time = entry.m_128454_("RecordTime");
                if (time > latest) {
                    latest = time;
                }
            }
        }
        return latest;
    }

    // ==================== 内部方法 ====================

    private static void upsertSpellDisplayName(Player player, String spellName) {
        String localizedSpellName = resolveLocalizedSpellNameFromWand(player);
        if (localizedSpellName == null || localizedSpellName.isBlank()) return;

        UnholyScrollPlayerData.upsertSpellName(player, spellName, localizedSpellName);
    }

    private static String resolveLocalizedSpellNameFromWand(Player player) {
        // The main hand wins; the off hand is tried only when the main hand gives no name.
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        String mainName = getSpellNameFromWandStack(main);
        if (mainName != null) return mainName;
        return getSpellNameFromWandStack(off);
    }

    private static String getSpellNameFromWandStack(ItemStack wandStack) {
        // Returns null unless the stack is a non-empty IWand holding a non-empty focus.
        if (wandStack.m_41619_() || !(wandStack.m_41720_() instanceof IWand)) return null;

        ItemStack focus = IWand.getFocus(wandStack);
        if (focus == null || focus.m_41619_()) return null;

        return focusNameToSpellName(focus.m_41786_().getString());
    }

    private static String focusNameToSpellName(String focusName) {
        if (focusName == null) return null;

        String trimmed = focusName.trim();
        if (trimmed.isEmpty()) return null;

        // A trailing 聚晶 becomes 法术, so 火球聚晶 gives 火球法术.
        if (trimmed.endsWith("聚晶")) {
            return trimmed.substring(0, trimmed.length() - 2) + "法术";
        }

        String lower = trimmed.toLowerCase();
        // The spaced suffix is checked first. Fireball Focus has 14 characters, and cutting 6
        // leaves Fireball, giving Fireball Spell. Firefocus matches only the second test, and
        // cutting 5 gives Fire Spell. Matching ignores case, while the kept text keeps its own
        // case.
        if (lower.endsWith(" focus")) {
            return trimmed.substring(0, trimmed.length() - 6) + " Spell";
        }
        if (lower.endsWith("focus")) {
            return trimmed.substring(0, trimmed.length() - 5) + " Spell";
        }

        // Names with no known suffix come back trimmed but otherwise unchanged.
        return trimmed;
    }

    // ==================== 兼容接口 ====================

    @Deprecated
    public static Set<String> getUnlockedSpellIds(ItemStack stack) {
        // Returns an empty set for any stack; spell data is read from player data instead.
        return Collections.emptySet();
    }

    @Deprecated
    public static ItemStack findUnholyScroll(ServerPlayer player) {
        // Returns the f_41583_ stack whatever the player holds.
        return ItemStack.f_41583_;
    }
}
