/*
 * Server-side listeners that route Goety spell events (start, casting, cast, stop, touch) to
 * SpellContextTracker, the per-player spell history and GoetySpellHooks, and that set up, sync and
 * clear unholy scroll player state on login, curio change, logout, dimension change and death. Two
 * static maps link spell events: onCasting stores the last casting tick per spell for onCast to
 * consume as a cast duration, and onCast marks spells it recorded so the matching onStop skips a
 * second history entry. Deaths are only queued, and the next server tick end decides whether to
 * clear the player's spell context.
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoetyEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This is the history length cap passed to GoetySpellHelper.saveHistory for every label.
     */
    private static final int MAX_HISTORY = 100;

    /**
     * Keyed by player UUID, then by spell class name. onCasting overwrites the value on each
     * multiple-of-20 tick, and pollLatestCastingTick removes it.
     */
    private static final Map<UUID, Map<String, Integer>> SPELL_LATEST_CASTING_TICK = new ConcurrentHashMap<>();

    /**
     * Holds the spell class names already recorded by onCast, per player. onStop removes a name
     * when it skips recording it.
     */
    private static final Map<UUID, Set<String>> SPELL_RECORDED_ON_CAST = new ConcurrentHashMap<>();
    /**
     * These are UUIDs of players whose death has been seen but not yet checked. A concurrent set
     * allows removal during the loop in clearConfirmedDeaths.
     */
    private static final Set<UUID> PENDING_DEATH_CONTEXT_CLEARS = ConcurrentHashMap.newKeySet();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStart(StartMagicEvent event) {
        // The null check comes before the debug log, because the log dereferences the spell's
        // class.
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Entity: {}, Spell: {}",
            event.getEntity().m_7755_().getString(),
            event.getSpell().getClass().getSimpleName());
        if (event.getEntity() instanceof ServerPlayer player) {
            // Start passes true as the last argument, while onCast and onTouch pass false.
            SpellContextTracker.onSpellStart(player, event.getSpell().getSpellType(),
                    event.getSpell().getClass().getName(), true);
        }
        // handle gets the raw entity and does nothing for anything but a valid ServerPlayer.
        handle("开始", event.getEntity(), event.getSpell());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCast(CastMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Entity: {}, Spell: {}",
            event.getEntity().m_7755_().getString(),
            event.getSpell().getClass().getSimpleName());
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // The start and stop calls come back to back, so an instant cast opens and closes its
            // context within the same event.
            SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);
            SpellContextTracker.onSpellStop(player, spellName);
            handle("释放", player, spell);
            // The polled value is 0 if no casting event landed on a multiple of 20. For example, a
            // cast after 15 casting ticks gives 0, and one after 47 gives 40. Removing the entry
            // keeps it from leaking into the next cast.
            int actualCastDuration = pollLatestCastingTick(player, spellName);
            // The mark is set before recordSpell, so the matching onStop sees it.
            markRecorded(player, spellName);
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onCast", false, actualCastDuration);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStop(StopMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Entity: {}, Spell: {}",
            event.getEntity().m_7755_().getString(),
            event.getSpell().getClass().getSimpleName());
        if (event.getEntity() instanceof ServerPlayer player) {
            // The context stops before handle runs the stop hooks.
            SpellContextTracker.onSpellStop(player, event.getSpell().getClass().getName());
        }
        handle("停止", event.getEntity(), event.getSpell());
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // The get call below cannot return null here, because wasRecorded returned true only
            // when the set exists. Removing the name lets a later stop of the same spell, without
            // a cast, record again.
            if (wasRecorded(player, spellName)) {
                LOGGER.debug("[GoetyEventHandler] onStop 跳过（已由onCast记录）- Spell: {}", spellName);
                SPELL_RECORDED_ON_CAST.get(player.m_20148_()).remove(spellName);
                return;
            }
            LOGGER.debug("[GoetyEventHandler] onStop 记录法术历史 - Spell: {}", spellName);
            // This overload is called without a cast duration, unlike the one in onCast.
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onStop", false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTouch(TouchMagicEvent event) {
        // The null check stops processing without the debug log used by the other spell handlers.
        if (event.getSpell() == null) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // The start and stop calls come back to back, as in onCast. The history is recorded
            // directly, with no mark and no casting-tick lookup.
            SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);
            SpellContextTracker.onSpellStop(player, spellName);
            handle("触摸", player, spell);
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onTouch", false);
        }
    }

    /**
     * 服务端 Tick 事件处理
     * 每 tick 清理已确认死亡玩家的法术上下文，并驱动法术上下文与卷轴施法追踪器
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the trackers advance once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Queued deaths are cleared before SpellContextTracker.tick, so contexts removed here are
        // already gone when the tracker runs.
        clearConfirmedDeaths();
        SpellContextTracker.tick();
        UnholyScrollCastTracker.tick();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            ScrollFocusDeckSync.syncIfChanged(player);
        }
    }

    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack newStack = event.getTo();
            // Only equipping a scroll starts the set-up; a change to any other item, including
            // removal, does nothing here.
            boolean isScroll = newStack.m_41720_() instanceof UnholyScrollItem;
            if (isScroll) {
                // Initialisation, migration and sending happen in that order, so the packet
                // carries the data after migration.
                UnholyScrollPlayerData.initialize(player);
                UnholyScrollPlayerData.migrateFromScroll(player, newStack);
                ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollPlayerData(
                        UnholyScrollPlayerData.getOrCreateData(player)
                    )
                );
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UnholyScrollPlayerData.initialize(player);
            LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll data initialized", player.m_7755_().getString());

            // 在登录时立即同步玩家数据到客户端（确保数据一致性）
            CompoundTag syncData = UnholyScrollPlayerData.getOrCreateData(player);
            // The data is sent to this player only, before the deck sync below.
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollPlayerData(syncData)
            );
            LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll initial sync sent ({} bytes)",
                player.m_7755_().getString(), syncData.m_263179_());
            // forget runs before syncIfChanged, as logout also calls forget, so each login starts
            // the deck sync from this order.
            ScrollFocusDeckSync.forget(player);
            ScrollFocusDeckSync.syncIfChanged(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The context is cleared for any entity, while the deck state is forgotten only for a
        // ServerPlayer.
        SpellContextTracker.clear(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            ScrollFocusDeckSync.forget(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SpellContextTracker.clear(event.getEntity());
    }

    /**
     * receiveCanceled means a death that another listener cancelled is still queued. The tick
     * check then finds the player alive and keeps the context.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_DEATH_CONTEXT_CLEARS.add(player.m_20148_());
        }
    }

    private static void clearConfirmedDeaths() {
        // With nothing queued, the server lookup is skipped.
        if (PENDING_DEATH_CONTEXT_CLEARS.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is available, the set is left intact and tried again on a later tick.
        if (server == null) {
            return;
        }

        // Iterating a ConcurrentHashMap key set while removing from it is allowed, because the
        // iterator is weakly consistent.
        for (UUID playerId : PENDING_DEATH_CONTEXT_CLEARS) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // The context is cleared only when the player is not found or fails either state
            // check. Every queued id is removed below either way, so each death is checked exactly
            // once.
            if (player == null || !player.m_6084_() || player.m_213877_()) {
                SpellContextTracker.clear(playerId);
            }
            PENDING_DEATH_CONTEXT_CLEARS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onCasting(CastingMagicEvent event) {
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            int tick = event.castingTime();
            // Only every 20th casting tick is processed: 0, 20, 40 and so on. Tick 0 also passes,
            // and ticks such as 35 return early.
            if (tick % 20 != 0) return;
            LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Entity: {}, Spell: {}, Tick: {}",
                player.m_7755_().getString(),
                event.getSpell().getClass().getSimpleName(),
                tick);
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // The inner map is created on first use for each player, and a later multiple of 20
            // replaces the earlier value for that spell.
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

    private static int pollLatestCastingTick(ServerPlayer player, String spellName) {
        Map<String, Integer> playerTicks = SPELL_LATEST_CASTING_TICK.get(player.m_20148_());
        // A player who has no casting entries gets a duration of 0.
        if (playerTicks == null) return 0;
        Integer tick = playerTicks.remove(spellName);
        return tick == null ? 0 : tick;
    }

    private static void handle(String label, Object entity, Object spellObj) {
        handle(label, entity, spellObj, 0);
    }

    /**
     * History is saved for every label, including the touch label. The switch has no case for it,
     * so a touch stores history but calls no GoetySpellHooks method.
     */
    private static void handle(String label, Object entity, Object spellObj, int tick) {
        if (entity instanceof ServerPlayer player) {
            if (!GoetySpellHelper.isValidCaster(player)) return;
            if (spellObj instanceof ISpell spell) {
                GoetySpellHelper.SpellInfo info = GoetySpellHelper.getSpellInfo(spell, player);
                GoetySpellHelper.saveHistory(player, label, info, MAX_HISTORY);
                switch (label) {
                    case "开始" -> GoetySpellHooks.onStart(player, spell);
                    case "释放" -> GoetySpellHooks.onCast(player, spell);
                    case "停止" -> GoetySpellHooks.onStop(player, spell);
                    case "蓄力中" -> GoetySpellHooks.onCasting(player, spell, tick);
                }
            }
        }
    }
}
