/*
 * Bridges Goety spell events into this mod's tracking. Start, cast and stop update
 * SpellContextTracker for players. Start, cast, stop and casting call handle(), which saves a
 * capped history entry and runs the matching GoetySpellHooks method for valid server-player
 * casters. Two concurrent per-UUID maps link casting to cast: onCasting caches the latest
 * whole-second casting tick per spell class, and onCast polls it as the cast duration and marks
 * the spell recorded. onStop then skips its own history record for marked spells. The class also
 * ticks the scroll cast tracker every server tick and sends the scroll focus item to the client
 * when a scroll curio is equipped or removed.
 */
package com.renvivel.goeticlegacy.event;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.Polarice3.Goety.common.events.spell.StartMagicEvent;
import com.Polarice3.Goety.common.events.spell.StopMagicEvent;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.goety.GoetySpellHooks;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellHistoryManager;
import com.renvivel.goeticlegacy.utils.goety.GoetySpellHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoetyEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limit handed to GoetySpellHelper.saveHistory with every event that passes the guards in
     * handle().
     */
    private static final int MAX_HISTORY = 100;

    static {
        // The static block runs once, when the class is initialised, and only logs.
        LOGGER.info("========================================");
        LOGGER.info("GoetyEventHandler 类已加载！");
        LOGGER.info("事件总线注册状态: @Mod.EventBusSubscriber(modid=goeticlegacy, bus=FORGE)");
        LOGGER.info("监听的事件:");
        LOGGER.info("  - StartMagicEvent (法术开始)");
        LOGGER.info("  - CastMagicEvent (法术释放)");
        LOGGER.info("  - CastingMagicEvent (法术蓄力中)");
        LOGGER.info("  - StopMagicEvent (法术停止)");
        LOGGER.info("  - TickEvent.ServerTickEvent (服务器刻)");
        LOGGER.info("========================================");
    }

    // 每个玩家各法术最近一次的蓄力 tick，以及已在 onCast 中记录过的法术
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Integer>> SPELL_LATEST_CASTING_TICK =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, then by spell class name. Only markRecorded writes to it and nothing
     * in this class removes entries, so a spell class once cast by a player stays marked for that
     * player's later onStop calls.
     */
    private static final java.util.Map<java.util.UUID, java.util.Set<String>> SPELL_RECORDED_ON_CAST =
            new java.util.concurrent.ConcurrentHashMap<>();


    @SubscribeEvent
    public static void onStart(StartMagicEvent event) {
        LOGGER.info("[GoetyEventHandler] onStart 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        // 通知法术上下文追踪器：法术开始
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player player) {
            // onStart passes true for the last argument, while onCast passes false for the same
            // argument.
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStart(
                    player, event.getSpell().getSpellType(), event.getSpell().getClass().getName(), true);
        }

        // 记录历史并调用钩子
        handle("开始", event.getEntity(), event.getSpell());
    }

    @SubscribeEvent
    public static void onCast(CastMagicEvent event) {
        LOGGER.info("[GoetyEventHandler] onCast 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        // Only server players get tracker updates, history and duration bookkeeping. Other casters
        // are just logged.
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();

            // 1) 通知法术上下文追踪器：法术开始并立即停止
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStart(
                    player, spell.getSpellType(), spellName, false);
            // Start and stop are sent back to back, so the tracker's state for this spell name is
            // opened and closed within one event.
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStop(
                    player, spellName);

            // 2) 记录历史并调用钩子
            handle("释放", player, spell);

            // 获取最近一次蓄力 tick 并清理，该值即为实际施放的蓄力持续 tick
            int actualCastDuration = pollLatestCastingTick(player, spellName);
            // The poll must run before marking. Marking makes onStop skip its history record for
            // this spell name, so a cast is recorded once, with its duration.
            markRecorded(player, spellName);

            // 记录本次施放到法术历史
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onCast", false, actualCastDuration);
        }
    }

    @SubscribeEvent
    public static void onStop(StopMagicEvent event) {
        LOGGER.info("[GoetyEventHandler] onStop 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        // Tracker stop uses Player, so any player entity reaching this event is reported. The
        // history record below needs ServerPlayer.
        if (event.getEntity() instanceof Player player) {

            // 通知法术上下文追踪器：法术停止
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStop(
                    player, event.getSpell().getClass().getName());
        }

        // 记录历史并调用钩子
        handle("停止", event.getEntity(), event.getSpell());

        // 已在 onCast 中记录过的法术这里跳过，以避免重复记录。
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // Example: once onCast has marked a spell class, a later StopMagicEvent for the same
            // class returns here. Hooks and history in handle() have already run above.
            if (wasRecorded(player, spellName)) {
                LOGGER.debug("[GoetyEventHandler] onStop 跳过（已由onCast记录）- Spell: {}", spellName);
                return;
            }
            LOGGER.info("[GoetyEventHandler] onStop 记录法术历史 - Spell: {}", spellName);
            // Uses the overload without a duration argument, unlike onCast, which passes the
            // polled casting ticks.
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onStop", false);
        }
    }

    // ===== 不死卷轴：法术施放追踪器 =====

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Restricting to END runs the scroll cast tracker once per server tick instead of twice.
        if (event.phase == TickEvent.Phase.END) {
            com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker.tick();
        }
    }

    // ===== 不死卷轴：饰品切换检测 =====

    /**
     * 监听 Curios 变化事件，装备或卸下不死卷轴时把焦点物品同步到客户端
     */
    @SubscribeEvent
    public static void onCurioChange(top.theillusivec4.curios.api.event.CurioChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            net.minecraft.world.item.ItemStack from = event.getFrom();
            net.minecraft.world.item.ItemStack to = event.getTo();

            boolean wasScroll = from.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
            boolean isScroll = to.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;

            // isScroll is tested first, so swapping one scroll for another sends the new focus
            // instead of clearing the display.
            if (isScroll) {
                // 装备了不死卷轴 -> 从 Capability 获取第 0 格物品并同步到客户端
                net.minecraft.world.item.ItemStack focusStack = to.getCapability(
                        net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER)
                        .map(h -> h.getStackInSlot(0))
                        .orElse(net.minecraft.world.item.ItemStack.f_41583_);
                // The focus is slot 0 of the scroll's item handler. A scroll without that
                // capability sends ItemStack.f_41583_. The packet goes only to this player,
                // carrying the stack and the string of its m_41786_() component.
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                        new com.renvivel.goeticlegacy.network.PacketSyncScrollFocus(focusStack, focusStack.m_41786_().getString()));
            } else if (wasScroll) {
                // 卸下不死卷轴 -> 清空客户端显示
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                        new com.renvivel.goeticlegacy.network.PacketSyncScrollFocus(
                                net.minecraft.world.item.ItemStack.f_41583_, ""));
            }
        }
    }

    /**
     * 法术蓄力事件处理
     * 每 20 tick 记录一次蓄力时间
     */
    @SubscribeEvent
    public static void onCasting(CastingMagicEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {

            // 每秒处理一次（20 tick），避免过于频繁
            if (event.castingTime() % 20 != 0) {
                // Only casting times divisible by 20 get past this point: 0, 20, 40 and so on. For
                // example, a spell released at casting time 35 last cached 20, and that value
                // becomes its duration.
                return;
            }
            LOGGER.info("[GoetyEventHandler] onCasting 事件触发 - Entity: {}, Spell: {}, Tick: {}",
                    player.m_7755_().getString(), event.getSpell().getClass().getSimpleName(), event.castingTime());

            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // The same casting time is both cached for onCast and passed to the casting hook.
            int currentTick = event.castingTime();

            // 1) 缓存最近一次蓄力 tick（供 onCast 使用）
            SPELL_LATEST_CASTING_TICK.computeIfAbsent(player.m_20148_(), k -> new java.util.concurrent.ConcurrentHashMap<>())
                    .put(spellName, currentTick);

            // 2) 记录历史并调用钩子
            handle("蓄力中", player, spell, currentTick);
        }
    }

    /**
     * A concurrent key set is created the first time a player gets a mark, matching the concurrent
     * outer map.
     */
    private static void markRecorded(ServerPlayer player, String spellName) {
        SPELL_RECORDED_ON_CAST
                .computeIfAbsent(player.m_20148_(), k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                .add(spellName);
    }

    private static boolean wasRecorded(ServerPlayer player, String spellName) {
        // A missing set means this player has no spell marked by onCast, which reads as not
        // recorded.
        java.util.Set<String> set = SPELL_RECORDED_ON_CAST.get(player.m_20148_());
        return set != null && set.contains(spellName);
    }

    /**
     * 获取并移除最近一次蓄力 tick（供 onCast 使用）
     * 该值即为实际施放的蓄力持续 tick 数
     */
    private static int pollLatestCastingTick(ServerPlayer player, String spellName) {
        // Example: casting events at 20 and 40 leave 40 cached, so onCast polls 40 and removes it.
        // A later cast with no casting events in between gets 0, as does a player or spell with no
        // cache entry.
        java.util.Map<String, Integer> perSpell = SPELL_LATEST_CASTING_TICK.get(player.m_20148_());
        if (perSpell == null) return 0;
        Integer val = perSpell.remove(spellName);
        return val != null ? val : 0;
    }

    private static void handle(String label, Object entity, Object spellObj) {
        // Non-casting labels delegate with 0 casting ticks. Only the casting hook uses the value.
        handle(label, entity, spellObj, 0);
    }


    private static void handle(String label, Object entity, Object spellObj, int castingTicks) {
        // The guards run in order: not a server player, not a valid caster, then not an ISpell.
        // Each returns before any history is saved or hook is run.
        if (!(entity instanceof ServerPlayer player)) return;
        if (!GoetySpellHelper.isValidCaster(player)) return;
        if (!(spellObj instanceof ISpell spell)) return;

        GoetySpellHelper.SpellInfo info = GoetySpellHelper.getSpellInfo(spell, player);

        GoetySpellHelper.saveHistory(player, label, info, MAX_HISTORY);

        // Dispatch is by exact label string. A label with no case still saves history but runs no
        // hook, so the callers' strings must match these cases.
        switch (label) {
            case "开始" -> GoetySpellHooks.onStart(player, spell);
            case "释放" -> GoetySpellHooks.onCast(player, spell);
            case "停止" -> GoetySpellHooks.onStop(player, spell);
            case "蓄力中" -> GoetySpellHooks.onCasting(player, spell, castingTicks);
        }
    }
}
