/*
 * Mixin accessor interface exposing private fields of Embeddium's RenderSectionManager as getter
 * and setter pairs, so other code can read and overwrite the manager's render lists, rebuild
 * queues, frame counter, update flag and camera positions. @Pseudo lets the mixin be declared
 * against a class that need not be present, and remap = false keeps the field names literal
 * because they belong to Embeddium rather than Minecraft.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import java.util.ArrayDeque;
import java.util.Map;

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
    @Accessor("renderLists")
    SortedRenderLists goeticlegacy$getRenderLists();

    @Accessor("renderLists")
    void goeticlegacy$setRenderLists(SortedRenderLists renderLists);

    /**
     * Rebuild queues are keyed by ChunkUpdateType; the setter replaces the whole map, not single
     * queues.
     */
    @Accessor("rebuildLists")
    Map<ChunkUpdateType, ArrayDeque<RenderSection>> goeticlegacy$getRebuildLists();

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

    /**
     * Camera position is held twice: lastCameraPosition as a BlockPos and cameraPosition as an
     * exact Vec3.
     */
    @Accessor("lastCameraPosition")
    BlockPos goeticlegacy$getLastCameraPosition();

    @Accessor("lastCameraPosition")
    void goeticlegacy$setLastCameraPosition(BlockPos lastCameraPosition);

    @Accessor("cameraPosition")
    Vec3 goeticlegacy$getCameraPosition();

    @Accessor("cameraPosition")
    void goeticlegacy$setCameraPosition(Vec3 cameraPosition);
}
