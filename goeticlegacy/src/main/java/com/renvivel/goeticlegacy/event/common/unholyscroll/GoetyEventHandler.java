/*
 * Listens on the Forge bus for Goety spell events, player lifecycle events, curio changes and
 * server ticks, and turns them into spell history, hook dispatch and scroll data sync for server
 * players. The start, casting, cast and stop handlers share three per-player maps keyed by UUID
 * and spell class name: the latest charge tick, the spells already recorded by onCast, and the
 * attempts still in progress. onCast records history with the charge duration and flags the spell
 * so that the matching onStop does not record it again. Death, logout, dimension change, an
 * inactivity sweep and server stop clear this shared state.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.Polarice3.Goety.common.events.spell.StartMagicEvent;
import com.Polarice3.Goety.common.events.spell.StopMagicEvent;
import com.Polarice3.Goety.common.events.spell.TouchMagicEvent;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.goety.GoetySpellHooks;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.ScrollFocusDeckSync;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellHistoryManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerData;
import com.renvivel.goeticlegacy.utils.goety.GoetySpellHelper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * 光之诡计术式事件监听器
 * 监听 Goety 的 StartMagicEvent、CastMagicEvent、StopMagicEvent、TouchMagicEvent 和 CastingMagicEvent
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoetyEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed to GoetySpellHelper.saveHistory as the limit on every handled event.
     */
    private static final int MAX_HISTORY = 100;

    /**
     * 蓄力期记录 - Map<PlayerUUID, Map<SpellName, CastingTick>>
     * onCasting 事件触发时记录当前 tick，onCast 事件触发时读取实际蓄力时间
     * 按法术类名分别记录
     */
    private static final Map<UUID, Map<String, Integer>> SPELL_LATEST_CASTING_TICK = new ConcurrentHashMap<>();

    /**
     * 记录已在 onCast 中落档的法术，供 onStop 跳过避免重复入史。
     */
    private static final Map<UUID, Set<String>> SPELL_RECORDED_ON_CAST = new ConcurrentHashMap<>();

    /**
     * 记录已开始、尚未结束的法术尝试。
     */
    private static final Map<UUID, Set<String>> SPELL_ACTIVE_ATTEMPTS = new ConcurrentHashMap<>();

    /**
     * 死亡事件不完全信任 isAlive()，延迟到服务端 tick 确认后再清理上下文。
     */
    private static final Set<UUID> PENDING_DEATH_CONTEXT_CLEARS = ConcurrentHashMap.newKeySet();

    /**
     * Runs at LOWEST priority, after listeners with higher priority have seen the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStart(StartMagicEvent event) {
        // Each spell handler returns on a null spell before calling getSpell().getClass().
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Spell 为 null，跳过处理");
            return;
        }

        LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Entity: {}, Spell: {}", event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        if (event.getEntity() instanceof ServerPlayer player) {
            String spellName = event.getSpell().getClass().getName();
            // A start resets this spell's leftover charge tick and onCast flag only when no
            // attempt for it is already open, so a repeated start within the same attempt keeps
            // the tick gathered so far.
            if (!isSpellAttemptActive(player, spellName)) {
                clearSpellAttempt(player, spellName);
                markSpellAttemptActive(player, spellName);
            }
            // This handler passes true while onCast and onTouch pass false; what the flag changes
            // is decided inside SpellContextTracker.
            SpellContextTracker.onSpellStart(player, event.getSpell().getSpellType(), event.getSpell().getClass().getName(), true);
        }

        // handle is called for any entity but returns at once for non-players.
        handle("开始", event.getEntity(), event.getSpell());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCast(CastMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Spell 为 null，跳过处理");
            return;
        }

        LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Entity: {}, Spell: {}", event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // Start and stop are reported back to back around this cast, so the tracker gets a
            // paired start and stop even if no onStart came first.
            SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);
            SpellContextTracker.onSpellStop(player, spellName);
            handle("释放", player, spell);
            // 读取该法术最近记录的蓄力 tick
            int actualCastDuration = pollLatestCastingTick(player, spellName);
            // The flag is set before the history write. The onStop that follows this cast then
            // sees wasRecorded and skips a second entry. The flag is removed by that onStop or by
            // clearSpellAttempt on the next fresh start.
            markRecorded(player, spellName);
            clearActiveAttempt(player, spellName);
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onCast", false, actualCastDuration);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStop(StopMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Spell 为 null，跳过处理");
            return;
        }

        LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Entity: {}, Spell: {}", event.getEntity().m_7755_().getString(), event.getSpell().getClass().getSimpleName());

        if (event.getEntity() instanceof ServerPlayer player) {
            // The tracker context is stopped for every server player, including when the history
            // entry below is skipped.
            SpellContextTracker.onSpellStop(player, event.getSpell().getClass().getName());
        }

        handle("停止", event.getEntity(), event.getSpell());

        if (event.getEntity() instanceof ServerPlayer stopPlayer) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();

            // 跳过已经由 onCast 录过的法术，避免重复入史
            if (wasRecorded(stopPlayer, spellName)) {
                LOGGER.debug("[GoetyEventHandler] onStop 跳过（已由onCast记录）- Spell: {}", spellName);
                // Clearing the flag here keeps the next cast of the same spell from being skipped
                // by its own onStop.
                clearSpellAttempt(stopPlayer, spellName);
                clearActiveAttempt(stopPlayer, spellName);
                return;
            }

            LOGGER.debug("[GoetyEventHandler] onStop 记录法术历史 - Spell: {}", spellName);
            // onStop 不记录 castDuration。
            UnholyScrollSpellHistoryManager.recordSpell(stopPlayer, spell, "onStop", false);
            clearSpellAttempt(stopPlayer, spellName);
            clearActiveAttempt(stopPlayer, spellName);
        }
    }

    /**
     * Touch spells go straight to history with no attempt tracking and no charge duration.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTouch(TouchMagicEvent event) {
        if (event.getSpell() == null) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);
            SpellContextTracker.onSpellStop(player, spellName);
            handle("触摸", player, spell);
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onTouch", false);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Confirmed deaths are cleared before the inactivity sweep, and only then do the two
        // trackers advance one tick.
        clearConfirmedDeaths();
        clearInactiveSpellAttempts();
        SpellContextTracker.tick();
        UnholyScrollCastTracker.tick();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Runs on every player tick; syncIfChanged decides whether anything is sent.
        if (event.player instanceof ServerPlayer serverPlayer) {
            ScrollFocusDeckSync.syncIfChanged(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack newStack = event.getTo();
        // Only equipping an UnholyScrollItem triggers work here; unequipping a scroll or switching
        // to another item does nothing.
        boolean toScroll = newStack.m_41720_() instanceof UnholyScrollItem;

        if (toScroll) {
            // Data is initialized before it is migrated from the stack, and the client receives
            // the whole data tag only after both steps.
            UnholyScrollPlayerData.initialize(player);
            UnholyScrollPlayerData.migrateFromScroll(player, newStack);
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollPlayerData(UnholyScrollPlayerData.getOrCreateData(player))
            );
        }
    }

    /**
     * 玩家登录时初始化光之诡计玩家数据
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UnholyScrollPlayerData.initialize(player);
        LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll data initialized", player.m_7755_().getString());

        // 登录后立即推送一次 PlayerData。
        CompoundTag rootData = UnholyScrollPlayerData.getOrCreateData(player);
        ModNetwork.INSTANCE.send(
            PacketDistributor.PLAYER.with(() -> player),
            new PacketSyncScrollPlayerData(rootData)
        );
        LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll initial sync sent ({} bytes)", player.m_7755_().getString(), rootData.m_263179_());

        ScrollFocusDeckSync.forget(player);
        ScrollFocusDeckSync.syncIfChanged(player);
    }

    /**
     * 玩家退出时清理 Goety 施法上下文。
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the tracker context and all three spell maps. It also drops any pending death
        // entry, so a later tick does not look up a player who has left.
        SpellContextTracker.clear(event.getEntity());
        UUID playerId = event.getEntity().m_20148_();
        clearSpellState(playerId);
        PENDING_DEATH_CONTEXT_CLEARS.remove(playerId);
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ScrollFocusDeckSync.forget(serverPlayer);
        }
    }

    /**
     * 维度切换时清理法术上下文。
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same clearing as logout, except that the focus deck sync is not forgotten.
        SpellContextTracker.clear(event.getEntity());
        UUID playerId = event.getEntity().m_20148_();
        clearSpellState(playerId);
        PENDING_DEATH_CONTEXT_CLEARS.remove(playerId);
    }

    /**
     * With receiveCanceled = true this listener still runs when another listener cancels the
     * death. For that reason the clear is only queued here and is confirmed on the next server
     * tick.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_DEATH_CONTEXT_CLEARS.add(player.m_20148_());
        }
    }

    /**
     * A queued player is cleared only if they are offline, fail m_6084_ or pass m_213877_. A
     * player who passes these checks keeps their state. Each entry leaves the queue after one
     * check either way. With no running server the queue is kept for a later tick.
     */
    private static void clearConfirmedDeaths() {
        if (PENDING_DEATH_CONTEXT_CLEARS.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Removing from the concurrent key set while looping over it does not throw.
        for (UUID playerId : PENDING_DEATH_CONTEXT_CLEARS) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !player.m_6084_() || player.m_213877_()) {
                SpellContextTracker.clear(playerId);
                clearSpellState(playerId);
            }
            PENDING_DEATH_CONTEXT_CLEARS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every static map, so per-player state from one server run is not carried into
        // the next one started in the same process.
        UnholyScrollCastTracker.clearOnServerStop();
        SPELL_LATEST_CASTING_TICK.clear();
        SPELL_RECORDED_ON_CAST.clear();
        SPELL_ACTIVE_ATTEMPTS.clear();
        PENDING_DEATH_CONTEXT_CLEARS.clear();
    }

    @SubscribeEvent
    public static void onCasting(CastingMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Spell 为 null，跳过处理");
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            // 每 20 tick 处理一次
            int tick = event.castingTime();
            // Only exact multiples of 20 go further; for example castingTime 40 is kept and 45 is
            // dropped. The stored charge is therefore rounded down to the last such tick, and the
            // onCasting hook fires at most once every 20 ticks.
            if (tick % 20 != 0) {
                return;
            }

            LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Entity: {}, Spell: {}, Tick: {}", player.m_7755_().getString(), event.getSpell().getClass().getSimpleName(), tick);

            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // 记录当前蓄力 tick，用于 onCast 时读取实际蓄力时间
            SPELL_LATEST_CASTING_TICK.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>()).put(spellName, tick);
            handle("蓄力中", player, spell, tick);
        }
    }

    private static void markRecorded(ServerPlayer player, String spellName) {
        SPELL_RECORDED_ON_CAST.computeIfAbsent(player.m_20148_(), ignored -> ConcurrentHashMap.newKeySet()).add(spellName);
    }

    private static boolean wasRecorded(ServerPlayer player, String spellName) {
        Set<String> recorded = SPELL_RECORDED_ON_CAST.get(player.m_20148_());
        return recorded != null && recorded.contains(spellName);
    }

    private static boolean isSpellAttemptActive(ServerPlayer player, String spellName) {
        Set<String> active = SPELL_ACTIVE_ATTEMPTS.get(player.m_20148_());
        return active != null && active.contains(spellName);
    }

    private static void markSpellAttemptActive(ServerPlayer player, String spellName) {
        SPELL_ACTIVE_ATTEMPTS.computeIfAbsent(player.m_20148_(), ignored -> ConcurrentHashMap.newKeySet()).add(spellName);
    }

    private static void clearActiveAttempt(ServerPlayer player, String spellName) {
        // Returning null from computeIfPresent removes the player's entry once their set is empty,
        // so the map keeps no empty sets.
        SPELL_ACTIVE_ATTEMPTS.computeIfPresent(player.m_20148_(), (ignored, active) -> {
            active.remove(spellName);
            return active.isEmpty() ? null : active;
        });
    }

    /**
     * The player's whole spell state, not just one attempt, is dropped when they have any open
     * attempt and are offline, fail m_6084_, pass m_213877_ or fail m_6117_.
     */
    private static void clearInactiveSpellAttempts() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Iterates over a copy of the keys, because clearSpellState removes entries during the
        // loop.
        for (UUID playerId : Set.copyOf(SPELL_ACTIVE_ATTEMPTS.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !player.m_6084_() || player.m_213877_() || !player.m_6117_()) {
                clearSpellState(playerId);
            }
        }
    }

    /**
     * Drops one spell's charge tick and onCast flag but leaves its active-attempt mark, which
     * callers clear separately with clearActiveAttempt.
     */
    private static void clearSpellAttempt(ServerPlayer player, String spellName) {
        UUID playerId = player.m_20148_();
        // Returns null when the inner map becomes empty, so the player's entry is removed along
        // with it.
        SPELL_LATEST_CASTING_TICK.computeIfPresent(playerId, (ignored, ticks) -> {
            ticks.remove(spellName);
            return ticks.isEmpty() ? null : ticks;
        });
        SPELL_RECORDED_ON_CAST.computeIfPresent(playerId, (ignored, recorded) -> {
            recorded.remove(spellName);
            return recorded.isEmpty() ? null : recorded;
        });
    }

    /**
     * Drops the player from all three maps at once; callers remove the pending death entry
     * themselves where needed.
     */
    private static void clearSpellState(UUID playerId) {
        SPELL_LATEST_CASTING_TICK.remove(playerId);
        SPELL_RECORDED_ON_CAST.remove(playerId);
        SPELL_ACTIVE_ATTEMPTS.remove(playerId);
    }

    /**
     * 取出该玩家针对指定法术的最新蓄力 tick，并清除记录。
     * 若无记录则返回 0。
     */
    private static int pollLatestCastingTick(ServerPlayer player, String spellName) {
        Map<String, Integer> playerTicks = SPELL_LATEST_CASTING_TICK.get(player.m_20148_());
        if (playerTicks == null) {
            return 0;
        }

        Integer tick = playerTicks.remove(spellName);
        if (playerTicks.isEmpty()) {
            // The two-argument remove deletes the entry only if it still maps to this same inner
            // map.
            SPELL_LATEST_CASTING_TICK.remove(player.m_20148_(), playerTicks);
        }

        return tick != null ? tick : 0;
    }

    /**
     * Overload for events that carry no charge tick; it passes 0.
     */
    private static void handle(String label, Object entity, Object spellObj) {
        handle(label, entity, spellObj, 0);
    }

    private static void handle(String label, Object entity, Object spellObj, int tick) {
        if (!(entity instanceof ServerPlayer p)) return;
        // Non-players, players failing isValidCaster and objects that are not an ISpell are
        // ignored before any history is written.
        if (!GoetySpellHelper.isValidCaster(p)) return;

        if (!(spellObj instanceof ISpell spell)) return;

        GoetySpellHelper.SpellInfo info = GoetySpellHelper.getSpellInfo(spell, p);

        // 在服务端保存历史记录
        GoetySpellHelper.saveHistory(p, label, info, MAX_HISTORY);

        // 派发 Hook 事件
        switch (label) {
            // Labels must match the strings passed by the event handlers exactly. A label with no
            // case here, such as the touch label, still gets helper history but dispatches no
            // hook.
            case "开始" -> GoetySpellHooks.onStart(p, spell);
            case "释放" -> GoetySpellHooks.onCast(p, spell);
            case "停止" -> GoetySpellHooks.onStop(p, spell);
            case "蓄力中" -> GoetySpellHooks.onCasting(p, spell, tick);
        }
    }
}
