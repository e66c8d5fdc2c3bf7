/*
 * Lets players speed up a server level's day time. Callers invoke declare with a factor, which is
 * stored per level and per player together with the tick it was made. At the end of each server
 * level tick, onLevelTick drops declarations older than the previous tick and takes the largest
 * remaining factor. When that factor exceeds 1 and game rule f_46140_ is on, it adds factor minus
 * one to the level's m_46468_ value and sends the new times to every player in that level. A
 * player must keep declaring every tick or two for the speed-up to last.
 */
package com.renvivel.goeticlegacy.utils.nightcube;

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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side time-flow accelerator.
 * Players declare a factor (clamped to 1..1000); the highest recently declared factor
 * in a level advances that level's day time each tick.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeTimeFlowAccelerator {

    /**
     * The outer map is keyed by level and filled on demand in declare; the inner map holds one
     * Entry per player, so a repeated declaration overwrites the old one rather than adding a
     * second.
     */
    private static final Map<ResourceKey<Level>, Object2ObjectOpenHashMap<UUID, Entry>> ACTIVE = new ConcurrentHashMap<>();

    private NightCubeTimeFlowAccelerator() {}

    private static final class Entry {
        int factor;
        int lastTick;
    }

    public static void declare(ServerLevel level, UUID playerId, int factor) {
        int clampedFactor = Mth.m_14045_(factor, 1, 1000);
        Object2ObjectOpenHashMap<UUID, Entry> map = ACTIVE.computeIfAbsent(level.m_46472_(), key -> new Object2ObjectOpenHashMap<>());
        Entry entry = map.get(playerId);
        // Stamps the entry with the same tick counter that onLevelTick reads, so freshness can be
        // compared directly.
        int currentTick = level.m_7654_().m_129921_();
        if (entry == null) {
            entry = new Entry();
            map.put(playerId, entry);
        }
        entry.factor = clampedFactor;
        entry.lastTick = currentTick;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.level instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel) event.level;
        Object2ObjectOpenHashMap<UUID, Entry> map = ACTIVE.get(level.m_46472_());
        if (map == null || map.isEmpty()) {
            return;
        }
        int currentTick = level.m_7654_().m_129921_();
        int maxFactor = 1;
        ObjectIterator<Map.Entry<UUID, Entry>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Keeps declarations from this tick or the one before: at tick 100 an entry stamped 99
            // counts, while one stamped 98 is removed from the map.
            if (entry.lastTick >= currentTick - 1) {
                if (entry.factor > maxFactor) {
                    maxFactor = entry.factor;
                }
            } else {
                iterator.remove();
            }
        }
        if (maxFactor <= 1) {
            return;
        }
        if (!level.m_46469_().m_46207_(GameRules.f_46140_)) {
            return;
        }
        // Adds only the surplus over one: at factor 5 the value gains 4 here each tick.
        long extra = maxFactor - 1L;
        level.m_8615_(level.m_46468_() + extra);
        boolean daylight = level.m_46469_().m_46207_(GameRules.f_46140_);
        // Time packets go to every player in this level on the same tick, so clients receive the
        // changed values as soon as they change.
        for (ServerPlayer player : level.m_6907_()) {
            player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(), daylight));
        }
    }
}
