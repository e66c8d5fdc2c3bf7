/*
 * Exposes private fields of Sodium's RenderSectionManager through Mixin-generated getters and
 * setters. Other mixins use them to read, and for a while replace, its section table, build
 * results, render and rebuild lists, frame counter, update flag and camera positions. @Pseudo lets
 * the target be named by string, so a missing class does not fail the mixin.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public interface RenderSectionManagerAccessor {
    @Accessor("sectionByPosition")
    Long2ReferenceMap<RenderSection> mirrorProbe$sections();

    /**
     * The element type is left as a wildcard, so callers can inspect or clear the deque but cannot
     * add typed results.
     */
    @Accessor("buildResults")
    ConcurrentLinkedDeque<?> mirrorProbe$buildResults();

    @Accessor("renderLists")
    SortedRenderLists goeticlegacy$getRenderLists();

    @Accessor("renderLists")
    void goeticlegacy$setRenderLists(SortedRenderLists renderLists);

    @Accessor("rebuildLists")
    Map<ChunkUpdateType, ArrayDeque<RenderSection>> goeticlegacy$getRebuildLists();

    /**
     * Replaces the map reference itself; the terrain mixin uses this to swap in an empty map and
     * then restore the original one.
     */
    @Accessor("rebuildLists")
    void goeticlegacy$setRebuildLists(Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists);

    @Accessor("lastUpdatedFrame")
    int goeticlegacy$getLastUpdatedFrame();

    @Accessor("lastUpdatedFrame")
    void goeticlegacy$setLastUpdatedFrame(int lastUpdatedFrame);

    @Accessor("needsUpdate")
    boolean goeticlegacy$getNeedsUpdate();

    @Accessor("needsUpdate")
    void goeticlegacy$setNeedsUpdate(boolean needsUpdate);

    @Accessor("lastCameraPosition")
    BlockPos goeticlegacy$getLastCameraPosition();

    @Accessor("lastCameraPosition")
    void goeticlegacy$setLastCameraPosition(BlockPos lastCameraPosition);

    @Accessor("cameraPosition")
    Vec3 goeticlegacy$getCameraPosition();

    @Accessor("cameraPosition")
    void goeticlegacy$setCameraPosition(Vec3 cameraPosition);
}
