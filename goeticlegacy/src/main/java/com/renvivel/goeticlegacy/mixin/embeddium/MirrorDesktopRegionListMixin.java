/*
 * While the mirror reflection pass isolates terrain, Sodium's visible-chunk collector records
 * sections into lists owned by the collector, not into each region's own render list; otherwise
 * visit runs as before. These private lists are made on first use, one per region object, and the
 * same collector reuses them on later visits.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import java.util.IdentityHashMap;

import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = VisibleChunkCollector.class, remap = false)
public abstract class MirrorDesktopRegionListMixin {
    @Unique
    private IdentityHashMap<RenderRegion, ChunkRenderList> goeticlegacy$reflectionLists;

    @WrapOperation(
            method = "visit",
            at = @At(
                    value = "INVOKE",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;getRenderList()Lme/jellysquid/mods/sodium/client/render/chunk/lists/ChunkRenderList;"
            ),
            require = 1,
            allow = 1
    )
    private ChunkRenderList goeticlegacy$selectRegionList(
            RenderRegion region,
            Operation<ChunkRenderList> original
    ) {
        if (!MirrorReflectionRenderer.isolatesTerrain()) {
            return original.call(region);
        }

        // Allocated on the first isolated visit, so collectors that never run during reflection
        // hold no map.
        if (this.goeticlegacy$reflectionLists == null) {
            this.goeticlegacy$reflectionLists = new IdentityHashMap<>();
        }

        // Keys compare by reference, so the same region object always maps back to its one list,
        // and the list constructor is given that region.
        return this.goeticlegacy$reflectionLists.computeIfAbsent(region, ChunkRenderList::new);
    }
}
