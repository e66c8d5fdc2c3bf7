/*
 * Wires court worldgen into server events. Loading the level whose key equals Level.f_46428_
 * initializes the megastructure layout, and the plot snapshot refreshes at start and every 64
 * server ticks. Court chunks that load without being new go into a per-level queue. Each tick up
 * to 16 of them are drained and passed to SlumberingFlowerFields outside the lock. Stopping clears
 * the queue, and stopped clears the field and arena caches.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFields;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.PlotLayoutSnapshot;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-lifetime integration for sparse court worldgen: initializes the megastructure layout
 * when the Overworld loads and retrofits already-generated court chunks a few per tick.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtWorldgenHooks {

    /**
     * Cap per level. Once a set is full, adding a new position drops the oldest one, so the size
     * stays at 4096.
     */
    private static final int MAX_RETROFIT_QUEUE = 4096;
    /**
     * Total across all levels, not per level.
     */
    private static final int MAX_RETROFITS_PER_TICK = 16;

    private record PendingChunk(ServerLevel level, long pos) {
    }

    // Previously generated court chunks waiting to be retrofitted, per level, in load order.
    private static final Map<ServerLevel, LinkedHashSet<Long>> OLD_CHUNKS =
            new HashMap<>();

    private PersonalCourtWorldgenHooks() {}

    /**
     * HIGHEST priority makes this handler run before normal-priority handlers for the same load
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(Level.f_46428_)) {
            PersonalCourtSavedData.initializeMegastructureLayout(level);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        PlotLayoutSnapshot.refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (OLD_CHUNKS) {
            OLD_CHUNKS.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MegastructureField.clearCaches();
        SageArenaLocator.clearNaturalSites();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only chunks that are not new, in the court level, and LevelChunk instances are queued.
        if (event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        synchronized (OLD_CHUNKS) {
            LinkedHashSet<Long> pending =
                    OLD_CHUNKS.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
            long pos = chunk.m_7697_().m_45588_();
            // Drop the oldest queued chunk when the queue is full.
            if (!pending.contains(pos) && pending.size() >= MAX_RETROFIT_QUEUE) {
                pending.remove(pending.iterator().next());
            }
            pending.add(pos);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ArrayList<PendingChunk> work = new ArrayList<>();
        synchronized (OLD_CHUNKS) {
            var levels = OLD_CHUNKS.entrySet().iterator();
            // Levels are drained in map order. A level can use the whole budget of 16, so others
            // wait until a later tick.
            while (levels.hasNext() && work.size() < MAX_RETROFITS_PER_TICK) {
                var entry = levels.next();
                var positions = entry.getValue().iterator();
                while (positions.hasNext() && work.size() < MAX_RETROFITS_PER_TICK) {
                    work.add(new PendingChunk(entry.getKey(), positions.next()));
                    positions.remove();
                }
                // Empty sets are removed so the map does not keep levels with nothing queued.
                if (entry.getValue().isEmpty()) levels.remove();
            }
        }
        // Chunk work runs after the lock is released, so the lock is held only while copying
        // positions.
        for (PendingChunk pending : work) {
            ServerLevel level = pending.level();
            // Skips entries whose level belongs to a different server instance than the one
            // ticking.
            if (level.m_7654_() != event.getServer()) continue;
            LevelChunk chunk = level.m_7726_()
                    .m_7131_(ChunkPos.m_45592_(pending.pos()), ChunkPos.m_45602_(pending.pos()));
            // Positions whose chunk m_7131_ does not return are already dequeued and are not
            // retried.
            if (chunk != null) SlumberingFlowerFields.loaded(level, chunk);
        }
        // True when the low six bits are zero, i.e. on counts 0, 64, 128 and so on.
        if ((event.getServer().m_129921_() & 63) == 0) {
            PlotLayoutSnapshot.refresh(event.getServer());
        }
    }
}
