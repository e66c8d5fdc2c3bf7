package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Global per-level time-flow accelerator for the Night Cube.
 * <p>
 * Multiple players may declare active levels within the same
 * tick. The effective factor is the maximum across all active
 * declarations. When the effective factor exceeds 1, the level's
 * time-of-day is advanced once per tick by
 * {@code effectiveFactor - 1} and a {@link ClientboundSetTimePacket}
 * is sent to every player in the level.
 * <p>
 * Key details:
 * <ul>
 *   <li>Must be subscribed to the Forge {@code EVENT_BUS} (done
 *       via {@code @EventBusSubscriber}),</li>
 *   <li>only modifies the day time, never {@code gameTime},</li>
 *   <li>does <b>not</b> apply if {@code gamerule daylightCycle}
 *       is {@code false},</li>
 *   <li>declarations not refreshed within 2 ticks are dropped,</li>
 *   <li>all declarations are cleared on server shutdown.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeTimeFlowAccelerator {

    /**
     * Static utility class; not meant to be instantiated.
     */
    private NightCubeTimeFlowAccelerator() {
    }

    /**
     * Per-player acceleration entry.
     */
    private static final class Entry {
        /**
         * Already clamped to 1 through the configured maximum when declared.
         */
        int factor;
        /**
         * The server tick count at the last declare call, compared against in onLevelTick.
         */
        int lastTick;
    }

    /**
     * level dimension → (player UUID → Entry)
     */
    private static final Map<ResourceKey<Level>,
            Object2ObjectOpenHashMap<UUID, Entry>> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Declare that the given player wants their host level
     * accelerated by {@code factor}. The level's time-of-day
     * will be advanced by {@code effectiveFactor - 1}
     * each server tick, where {@code effectiveFactor} is the
     * maximum across all active declarations.
     * <p>
     * Repeated calls update the factor and refresh the "liveness"
     * stamp; call each tick for continuous coverage.
     * <p>
     * This is a global effect; other players in the same level
     * are also affected. A ClientboundSetTimePacket is sent to all
     * players in the level on every accelerated tick.
     */
    public static void declare(ServerLevel level, UUID playerId,
                               int factor) {
        int clampedFactor =
                Mth.m_14045_(factor, 1, Config.NIGHT_CUBE_ACTIVE.timeFlowMaxFactor.get());
        // One inner map per dimension; the inner maps are plain hash maps, so access must stay on
        // the server thread.
        Object2ObjectOpenHashMap<UUID, Entry> map =
                ACTIVE.computeIfAbsent(level.m_46472_(),
                        k -> new Object2ObjectOpenHashMap<>());
        Entry entry = map.get(playerId);
        // The server-wide tick count, shared by all levels, so staleness is measured the same way
        // in every dimension.
        int currentTick = level.m_7654_().m_129921_();
        if (entry == null) {
            entry = new Entry();
            map.put(playerId, entry);
        }
        entry.factor = clampedFactor;
        entry.lastTick = currentTick;
    }

    /**
     * Revoke the acceleration declaration for the given player
     * in the given level.
     */
    public static void revoke(ServerLevel level, UUID playerId) {
        Object2ObjectOpenHashMap<UUID, Entry> map =
                ACTIVE.get(level.m_46472_());
        if (map != null) {
            map.remove(playerId);
        }
    }

    // ── Level-tick handler ────────────────────────────────────

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, after the level has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        Object2ObjectOpenHashMap<UUID, Entry> map =
                ACTIVE.get(level.m_46472_());
        if (map == null || map.isEmpty()) return;

        // Per-tick staleness check & effective factor computation
        int currentTick = level.m_7654_().m_129921_();
        int effectiveFactor = 1;
        ObjectIterator<Map.Entry<UUID, Entry>> it =
                map.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            // Stale if not refreshed within the last 2 ticks
            if (currentTick - entry.lastTick > 2) {
                // An entry declared at tick 100 survives ticks 101 and 102 and is dropped at 103.
                it.remove();
                continue;
            }
            if (entry.factor > effectiveFactor) {
                effectiveFactor = entry.factor;
            }
        }
        if (map.isEmpty()) {
            // The two-argument remove deletes the inner map only if it is still this map.
            ACTIVE.remove(level.m_46472_(), map);
            return;
        }

        // Base factor 1 → no extra advancement needed
        if (effectiveFactor <= 1) return;
        // Respect the daylightCycle gamerule
        if (!level.m_46469_().m_46207_(GameRules.f_46140_)) return;

        // Advance the time of day by (factor - 1)
        long extra = effectiveFactor - 1L;
        // Only the day time moves; game time is left alone. With a factor of 4, each tick adds 3
        // extra time units on top of the normal 1.
        level.m_8615_(level.m_46468_() + extra);

        // Broadcast full time update to all clients in the level
        // true → daylight cycle is running
        for (ServerPlayer player : level.m_6907_()) {
            // Sent every accelerated tick because clients would otherwise drift from the server's
            // jumped time.
            player.f_8906_.m_9829_(new ClientboundSetTimePacket(
                    level.m_46467_(), level.m_46468_(),
                    true));
        }
    }

    // ── Cleanup on server stop ───────────────────────────────────

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Stops declarations from leaking into the next server started in the same JVM.
        ACTIVE.clear();
    }
}
