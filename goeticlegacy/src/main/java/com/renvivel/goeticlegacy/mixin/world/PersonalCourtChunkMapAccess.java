/*
 * Mixin access to the chunk map: looks up an updating chunk holder by long key and returns the
 * map's own pending-unloads map, so changes made through it affect the chunk map directly.
 */
package com.renvivel.goeticlegacy.mixin.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface PersonalCourtChunkMapAccess {
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder goeticlegacy$getUpdatingChunk(long key);

    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> goeticlegacy$pendingUnloads();
}
