/*
 * Mixin invoker for the server chunk cache that exposes its main-thread chunk request under a
 * prefixed name. The returned future completes with either the chunk at the requested status or a
 * loading failure, which callers must handle.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.mojang.datafixers.util.Either;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerChunkCache.class)
public interface PersonalCourtChunkCacheAccess {
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> goeticlegacy$requestChunk(
            int x, int z, ChunkStatus status, boolean urgent);
}
