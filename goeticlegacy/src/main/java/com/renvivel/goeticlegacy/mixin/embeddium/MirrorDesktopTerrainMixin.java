/*
 * When the mirror reflection pass isolates terrain, Sodium's terrain setup is replaced by a
 * visibility-only update. The section manager recomputes what the reflected camera sees while its
 * rebuild queues are swapped for an empty map and then put back. The normal setup body is then
 * skipped for that call, and the observation hooks run around the update.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.megastructure.MirrorDesktopObservations;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class MirrorDesktopTerrainMixin {
    @Inject(
            method = "setupTerrain",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            allow = 1
    )
    private void mirrorProbe$buildSecondaryVisibility(
            Camera camera,
            Viewport viewport,
            int frame,
            boolean spectator,
            boolean immediate,
            CallbackInfo ci
    ) {
        if (!MirrorReflectionRenderer.isolatesTerrain()) {
            return;
        }

        SodiumWorldRendererAccessor renderer = (SodiumWorldRendererAccessor) this;
        // The viewport is stored on the renderer here because the cancelled method body will not
        // run.
        renderer.goeticlegacy$setCurrentViewport(viewport);

        RenderSectionManager manager = renderer.goeticlegacy$getRenderSectionManager();
        RenderSectionManagerAccessor state = (RenderSectionManagerAccessor) manager;
        // Held so the exact queue map object can be put back, keeping any sections the primary
        // pass queued.
        Map<ChunkUpdateType, ArrayDeque<RenderSection>> primaryRebuildLists = state.goeticlegacy$getRebuildLists();

        // Run only the visibility update with empty rebuild lists, so the primary rebuild
        // queues are left untouched, then restore them.
        state.goeticlegacy$setRebuildLists(Collections.emptyMap());
        try {
            manager.update(camera, viewport, frame, spectator);
            MirrorDesktopObservations.injectFaultAfterVisibilityUpdate();
        } finally {
            // Done in finally so the primary queues come back even if the update or the fault hook
            // throws.
            state.goeticlegacy$setRebuildLists(primaryRebuildLists);
        }

        MirrorDesktopObservations.observeVisibilityOnlySetup();
        // Cancelling skips the rest of setupTerrain, so only the visibility update above runs in
        // the isolated pass.
        ci.cancel();
    }
}
