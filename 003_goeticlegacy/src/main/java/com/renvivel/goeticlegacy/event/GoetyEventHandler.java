/*
 * Tracks Goety spell casting by server players. Start, cast, stop and every 20th casting tick go
 * through handle, which filters to valid ServerPlayer casters and ISpell objects, saves a history
 * entry and dispatches to GoetySpellHooks by label. Cast events also stamp the spell class's game
 * time in RECENT_ON_CAST_SPELLS, which later casting events read to flag whether a cast was seen
 * within 200 ticks. Both kinds of event record the spell class into the first Unholy Scroll
 * curio's NBT: a unique SpellList, a SpellNameMap of names taken from the held wand's focus, and a
 * capped SpellHistory.
 */
package com.renvivel.goeticlegacy.event;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.Polarice3.Goety.common.events.spell.StartMagicEvent;
import com.Polarice3.Goety.common.events.spell.StopMagicEvent;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.goety.GoetySpellHooks;
import com.renvivel.goeticlegacy.content.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.utils.goety.GoetySpellHelper;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber
public class GoetyEventHandler {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    /**
     * Entry limit passed to GoetySpellHelper.saveHistory, separate from the 600 cap on the
     * scroll's SpellHistory.
     */
    private static final int MAX_HISTORY = 100;
    /**
     * Window used by hasRecentOnCast, measured against the level's m_46467_ values.
     */
    private static final int CAST_COMPARE_TICKS = 200;

    /**
     * Maps player UUID to spell class name to the tick of its last cast. Entries are overwritten
     * on each cast and never removed here.
     */
    private static final Map<UUID, Map<String, Long>> RECENT_ON_CAST_SPELLS = new ConcurrentHashMap<>();

    private static final String SPELL_LIST_TAG = "SpellList";
    private static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    private static final String SPELL_HISTORY_TAG = "SpellHistory";
    private static final int MAX_HISTORY_ENTRIES = 600;

    @SubscribeEvent
    public static void onStart(StartMagicEvent event) {
        handle("开始", event.getEntity(), event.getSpell());
    }

    @SubscribeEvent
    public static void onCast(CastMagicEvent event) {
        // handle checks the player type again, but this check is needed here to call markOnCast
        // and recordSpell. recordSpell gets true because this event is the cast itself.
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            handle("释放", player, spell);
            markOnCast(player, spell);
            recordSpell(player, spell, "onCast", true);
        }
    }

    @SubscribeEvent
    public static void onStop(StopMagicEvent event) {
        handle("停止", event.getEntity(), event.getSpell());
    }

    @SubscribeEvent
    public static void onCasting(CastingMagicEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            int tick = event.castingTime();
            // Only casting ticks divisible by 20 pass, e.g. 0, 20 and 40, so handle and
            // recordSpell run at that spacing while charging.
            if (tick % 20 != 0) return;
            ISpell spell = event.getSpell();
            handle("蓄力中", player, spell, tick);
            // The record counts as matched only if a cast of the same spell class was stamped
            // within CAST_COMPARE_TICKS.
            boolean seenOnCast = hasRecentOnCast(player, spell);
            recordSpell(player, spell, "casting", seenOnCast);
        }
    }

    private static void handle(String label, Object entity, Object spellObj) {
        handle(label, entity, spellObj, 0);
    }

    /**
     * The checks run in order: server player, then GoetySpellHelper.isValidCaster, then ISpell.
     * Failing any one skips both the history save and the hook.
     */
    private static void handle(String label, Object entity, Object spellObj, int tick) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!GoetySpellHelper.isValidCaster(player)) {
            return;
        }
        if (!(spellObj instanceof ISpell spell)) {
            return;
        }

        GoetySpellHelper.SpellInfo info = GoetySpellHelper.getSpellInfo(spell, player);
        GoetySpellHelper.saveHistory(player, label, info, MAX_HISTORY);

        // Dispatch relies on the exact Chinese labels passed by the event methods (start, cast,
        // stop, charging). A label that matches none of them saves history but calls no hook.
        switch (label) {
            case "开始" -> GoetySpellHooks.onStart(player, spell);
            case "释放" -> GoetySpellHooks.onCast(player, spell);
            case "停止" -> GoetySpellHooks.onStop(player, spell);
            case "蓄力中" -> GoetySpellHooks.onCasting(player, spell, tick);
            default -> { }
        }
    }

    private static void markOnCast(ServerPlayer player, ISpell spell) {
        // Keyed by class name, so all instances of one spell class share a single timestamp.
        String spellName = spell.getClass().getName();
        long now = player.m_9236_().m_46467_();
        RECENT_ON_CAST_SPELLS
            .computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>())
            .put(spellName, now);
    }

    private static boolean hasRecentOnCast(ServerPlayer player, ISpell spell) {
        Map<String, Long> playerMap = RECENT_ON_CAST_SPELLS.get(player.m_20148_());
        if (playerMap == null) {
            return false;
        }

        String spellName = spell.getClass().getName();
        Long onCastTick = playerMap.get(spellName);
        if (onCastTick == null) {
            return false;
        }

        long now = player.m_9236_().m_46467_();
        // For example, a cast at 1000 and casting at 1150 gives 150, which is within 200 and
        // returns true. At 1201 the gap is 201 and it returns false.
        return now - onCastTick <= CAST_COMPARE_TICKS;
    }

    private static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast) {
        // Without a scroll in any curio slot, nothing is recorded.
        ItemStack scrollStack = findUnholyScroll(player);
        if (scrollStack.m_41619_()) {
            return;
        }

        String spellName = spell.getClass().getName();
        CompoundTag tag = scrollStack.m_41784_();
        // The display name is updated before the duplicate check, so a spell already listed still
        // gets its name refreshed.
        upsertSpellDisplayName(tag, player, spellName);

        // 8 = 字符串标签类型
        ListTag spellList = tag.m_128437_(SPELL_LIST_TAG, 8);
        // Linear scan for the class name. A spell already listed stops here, so SpellHistory gets
        // an entry only the first time a spell is seen.
        for (int i = 0; i < spellList.size(); i++) {
            if (spellList.m_128778_(i).equals(spellName)) {
                return;
            }
        }

        // The list stops growing at 300 names; further new spells are neither listed nor added to
        // the history.
        if (spellList.size() >= 300) {
            return;
        }

        spellList.add(StringTag.m_129297_(spellName));
        // Written back so the list ends up stored under SpellList even when m_128437_ found none.
        tag.m_128365_(SPELL_LIST_TAG, spellList);
        appendSpellHistory(tag, spellName, source, seenOnCast);
    }

    private static void appendSpellHistory(CompoundTag scrollTag, String spellName, String source, boolean seenOnCast) {
        // 10 = 复合标签类型
        ListTag history = scrollTag.m_128437_(SPELL_HISTORY_TAG, 10);
        CompoundTag nameMap = scrollTag.m_128469_(SPELL_NAME_MAP_TAG);

        CompoundTag entry = new CompoundTag();
        entry.m_128359_("SpellId", spellName);
        // SpellName comes from SpellNameMap, which upsertSpellDisplayName fills earlier in
        // recordSpell.
        entry.m_128359_("SpellName", nameMap.m_128461_(spellName));
        // Wall-clock milliseconds, not game ticks, unlike the timestamps in RECENT_ON_CAST_SPELLS.
        entry.m_128356_("RecordTime", System.currentTimeMillis());
        entry.m_128359_("Source", source);
        entry.m_128379_("MatchedOnCast", seenOnCast);
        history.add(entry);

        // Drops the oldest entries from the front until 600 remain, e.g. adding a 601st entry
        // removes index 0.
        while (history.size() > MAX_HISTORY_ENTRIES) {
            history.remove(0);
        }
        scrollTag.m_128365_(SPELL_HISTORY_TAG, history);
    }

    private static void upsertSpellDisplayName(CompoundTag scrollTag, ServerPlayer player, String spellName) {
        String localizedSpellName = resolveLocalizedSpellNameFromWand(player);
        // A missing or blank name leaves any earlier mapping for this spell unchanged.
        if (localizedSpellName == null || localizedSpellName.isBlank()) {
            return;
        }

        CompoundTag nameMap = scrollTag.m_128469_(SPELL_NAME_MAP_TAG);
        nameMap.m_128359_(spellName, localizedSpellName);
        scrollTag.m_128365_(SPELL_NAME_MAP_TAG, nameMap);
    }

    private static String resolveLocalizedSpellNameFromWand(ServerPlayer player) {
        // The m_21205_ stack is tried first, and m_21206_ is used only when the first gives no
        // name. The name comes from whichever wand is held and is not compared with the spell
        // being recorded.
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();

        String mainName = getSpellNameFromWandStack(main);
        if (mainName != null) {
            return mainName;
        }

        return getSpellNameFromWandStack(off);
    }

    private static String getSpellNameFromWandStack(ItemStack wandStack) {
        // Returns null for a stack that is not an IWand item, and for a wand whose focus is null
        // or passes m_41619_.
        if (wandStack.m_41619_() || !(wandStack.m_41720_() instanceof com.Polarice3.Goety.api.items.magic.IWand)) {
            return null;
        }

        ItemStack focus = com.Polarice3.Goety.api.items.magic.IWand.getFocus(wandStack);
        if (focus == null || focus.m_41619_()) {
            return null;
        }

        return focusNameToSpellName(focus.m_41786_().getString());
    }

    private static String focusNameToSpellName(String focusName) {
        if (focusName == null) {
            return null;
        }

        String trimmed = focusName.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // A Chinese name ending in the two characters 聚晶 gets them replaced with 法术, e.g. 火球聚晶
        // becomes 火球法术.
        if (trimmed.endsWith("聚晶")) {
            return trimmed.substring(0, trimmed.length() - 2) + "法术";
        }

        // English suffixes match regardless of case. " focus" with its leading space is tried
        // first, so "Fire Focus" gives "Fire Spell" rather than "Fire  Spell", and "FireFocus"
        // also gives "Fire Spell".
        String lower = trimmed.toLowerCase();
        if (lower.endsWith(" focus")) {
            return trimmed.substring(0, trimmed.length() - 6) + " Spell";
        }
        if (lower.endsWith("focus")) {
            return trimmed.substring(0, trimmed.length() - 5) + " Spell";
        }

        // Any other name is returned trimmed but otherwise as written.
        return trimmed;
    }

    private static ItemStack findUnholyScroll(ServerPlayer player) {
        // If no curios inventory resolves, the method returns ItemStack.f_41583_.
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOptional.isEmpty()) {
            return ItemStack.f_41583_;
        }

        // Scans every curio slot type and slot and returns the first UnholyScrollItem found, so
        // any later scrolls are ignored.
        for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
            ICurioStacksHandler handler = entry.getValue();
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof UnholyScrollItem) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }
}
