/*
 * On every chunk load, scans the chunk for lower statue halves that have no block entity and
 * creates one for each. Client chunks and loads already on the server thread are handled at once.
 * Other server loads are queued onto the server thread and run only if the chunk is still the one
 * loaded at that position. Only that deferred path sends block updates for the created entities. A
 * server chunk is marked unsaved when anything was created.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.common.block.StatueBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recreates missing statue block entities for the lower halves of statue blocks when a chunk loads.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StatueRenderCarrierRecovery {
    private StatueRenderCarrierRecovery() {}

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        // Client levels repair in place with no notification, since the client has no trackers to
        // inform.
        if (chunk.m_62953_().m_5776_()) {
            ensureCarriers(chunk, false);
            return;
        }
        if (chunk.m_62953_() instanceof ServerLevel level) {
            // Already on the server thread, the chunk can be scanned directly.
            if (level.m_7654_().m_18695_()) {
                ensureCarriers(chunk, false);
                return;
            }
            // Defer to the server thread and check that this chunk is still the loaded one.
            level.m_7654_().execute(() -> {
                if (level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) == chunk) {
                    ensureCarriers(chunk, true);
                }
            });
        }
    }

    /**
     * Returns how many statue block entities were created. Zero means every lower half already had
     * one.
     */
    public static int ensureCarriers(LevelChunk chunk, boolean notifyTracking) {
        int created = 0;
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int section = 0; section < sections.length; section++) {
            LevelChunkSection data = sections[section];
            // Sections whose palette cannot contain a lower statue half are skipped without
            // iterating their 4096 cells.
            if (!data.m_63002_(state -> state.m_60734_() instanceof StatueBlock && state.m_61143_(StatueBlock.HALF) == DoubleBlockHalf.LOWER)) {
                continue;
            }
            // Converts the section index to a world Y. A section at coordinate -4 gives baseY -64.
            int baseY = chunk.m_151568_(section) << 4;
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                var state = data.m_62982_(x, y, z);
                if (!(state.m_60734_() instanceof StatueBlock) || state.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER) continue;
                BlockPos lower = new BlockPos(chunk.m_7697_().m_45604_() + x, baseY + y, chunk.m_7697_().m_45605_() + z);
                // CHECK only looks up an existing entity. IMMEDIATE, on the next line, creates
                // one, and only results that are StatueBlockEntity are counted.
                if (chunk.m_5685_(lower, LevelChunk.EntityCreationType.CHECK) != null) continue;
                if (chunk.m_5685_(lower, LevelChunk.EntityCreationType.IMMEDIATE) instanceof StatueBlockEntity) {
                    created++;
                    // Sent only on the deferred server path, so players already tracking the chunk
                    // receive the new entity.
                    if (notifyTracking) chunk.m_62953_().m_7260_(lower, state, state, 2);
                }
            }
        }
        // Mark the chunk unsaved on the server so the recreated block entities are persisted.
        if (created > 0 && !chunk.m_62953_().m_5776_()) chunk.m_8092_(true);
        return created;
    }
}
