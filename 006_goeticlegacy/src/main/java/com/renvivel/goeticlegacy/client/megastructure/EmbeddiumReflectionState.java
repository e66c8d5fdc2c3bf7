/*
 * Takes a snapshot of the Sodium/Embeddium world renderer's current viewport and its section
 * manager's render lists through mixin accessors, and can put them back later. capture returns
 * null when there is no renderer instance or it has no section manager. restore writes both values
 * back through the same accessors and then schedules a terrain update.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.mixin.embeddium.RenderSectionManagerAccessor;
import com.renvivel.goeticlegacy.mixin.embeddium.SodiumWorldRendererAccessor;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

public final class EmbeddiumReflectionState {
    private final SodiumWorldRenderer renderer;
    private final SodiumWorldRendererAccessor rendererAccessor;
    private final RenderSectionManagerAccessor sectionAccessor;
    private final Viewport viewport;
    private final SortedRenderLists renderLists;

    /**
     * A null result means there is nothing to snapshot; callers must check for it before calling
     * restore.
     */
    static EmbeddiumReflectionState capture() {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) return null;

        SodiumWorldRendererAccessor rendererAccessor = (SodiumWorldRendererAccessor)renderer;
        RenderSectionManager sectionManager = rendererAccessor.goeticlegacy$getRenderSectionManager();
        if (sectionManager == null) return null;

        return new EmbeddiumReflectionState(
            renderer,
            rendererAccessor,
            (RenderSectionManagerAccessor)sectionManager
        );
    }

    private EmbeddiumReflectionState(
        SodiumWorldRenderer renderer,
        SodiumWorldRendererAccessor rendererAccessor,
        RenderSectionManagerAccessor sectionAccessor
    ) {
        this.renderer = renderer;
        this.rendererAccessor = rendererAccessor;
        this.sectionAccessor = sectionAccessor;
        // Both values are read once here, so the snapshot reflects renderer state at the moment of
        // capture.
        this.viewport = rendererAccessor.goeticlegacy$getCurrentViewport();
        this.renderLists = sectionAccessor.goeticlegacy$getRenderLists();
    }

    /**
     * Puts back the viewport and render lists saved at capture.
     */
    void restore() {
        this.rendererAccessor.goeticlegacy$setCurrentViewport(this.viewport);
        this.sectionAccessor.goeticlegacy$setRenderLists(this.renderLists);
        // After swapping the saved values back, asks the renderer to schedule a terrain update.
        this.renderer.scheduleTerrainUpdate();
    }
}
