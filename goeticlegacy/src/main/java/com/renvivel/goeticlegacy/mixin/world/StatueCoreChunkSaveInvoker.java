/*
 * Exposes ChunkMap's save(ChunkAccess) through a Mixin invoker so one chunk can be saved directly,
 * returning save's boolean unchanged.
 */
package com.renvivel.goeticlegacy.mixin.world;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface StatueCoreChunkSaveInvoker {
    @Invoker("save")
    boolean goeticlegacy$saveCoreSource(ChunkAccess chunk);
}
