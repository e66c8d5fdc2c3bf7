/*
 * Queues court-level chunks that load without being freshly generated and drains them in small
 * batches at the end of each server tick, passing each chunk that is still loaded to
 * SlumberingFlowerFields.loaded. The queue lives in OLD_CHUNKS, one insertion-ordered set per
 * level, and every read or write of it happens while synchronized on the map itself. Server start
 * clears natural arena sites and refreshes the plot layout snapshot, and the tick handler
 * refreshes that snapshot again every 64 ticks. Server stop empties the queue and clears the
 * megastructure caches and arena sites.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFields;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.PlotLayoutSnapshot;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lifecycle and chunk-load plumbing for the Court's worldgen layers. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtWorldgenHooks {

    /**
     * Pairs a level with its packed chunk position so work can be copied out under the lock and
     * handled after the lock is released.
     */
    private record PendingChunk(ServerLevel level, long pos) {
    }

    /**
     * A LinkedHashSet ignores repeated positions and keeps the oldest first, so iterator().next()
     * always yields the oldest queued chunk of that level.
     */
    private static final Map<ServerLevel, LinkedHashSet<Long>> OLD_CHUNKS = new HashMap<>();

    private PersonalCourtWorldgenHooks() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        SageArenaLocator.clearNaturalSites();
        PlotLayoutSnapshot.refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (OLD_CHUNKS) {
            OLD_CHUNKS.clear();
        }
        MegastructureField.clearCaches();
        SageArenaLocator.clearNaturalSites();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunks that were not freshly generated are queued for a deferred pass; each level's
        // queue holds at most 4096 entries, dropping the oldest.
        if (event.isNewChunk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        synchronized (OLD_CHUNKS) {
            LinkedHashSet<Long> pending = OLD_CHUNKS.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
            long pos = chunk.m_7697_().m_45588_();
            // Eviction happens only for a position not already queued. For example, a set holding
            // 4096 entries loses its oldest and then gains the new one, staying at 4096. A
            // position that is already queued is re-added without eviction and keeps its original
            // place in the order.
            if (!pending.contains(pos) && pending.size() >= 4096) {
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
            Iterator<Map.Entry<ServerLevel, LinkedHashSet<Long>>> levels = OLD_CHUNKS.entrySet().iterator();
            // At most 16 chunks are taken per tick across all levels, and a level with leftovers
            // keeps them for later ticks. HashMap iteration order is unspecified, so which level
            // is served first is not fixed.
            while (levels.hasNext() && work.size() < 16) {
                Map.Entry<ServerLevel, LinkedHashSet<Long>> entry = levels.next();
                Iterator<Long> positions = entry.getValue().iterator();
                while (positions.hasNext() && work.size() < 16) {
                    work.add(new PendingChunk(entry.getKey(), positions.next()));
                    // Each position is removed as it is collected, so it is handed out only once.
                    positions.remove();
                }
                // Emptied levels are dropped, so the map does not keep a reference to a level with
                // no pending work.
                if (entry.getValue().isEmpty()) levels.remove();
            }
        }
        // This loop runs outside the lock, so chunk-load events can keep queueing while the flower
        // pass runs.
        for (PendingChunk pending : work) {
            ServerLevel level = pending.level();
            // Entries whose level does not belong to the ticking server have already been removed
            // from the queue, so they are discarded rather than retried.
            if (level.m_7654_() != event.getServer()) continue;
            // Only chunks Minecraft has already loaded are handled; this never forces I/O or generation.
            LevelChunk chunk = level.m_7726_().m_7131_(
                    ChunkPos.m_45592_(pending.pos()), ChunkPos.m_45602_(pending.pos()));
            if (chunk != null) SlumberingFlowerFields.loaded(level, chunk);
        }
        // The mask keeps the low six bits, so the refresh runs only when the counter is a multiple
        // of 64 (0, 64, 128, …).
        if ((event.getServer().m_129921_() & 0x3f) == 0) PlotLayoutSnapshot.refresh(event.getServer());
    }
}
