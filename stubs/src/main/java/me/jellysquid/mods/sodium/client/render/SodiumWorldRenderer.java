// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.world.entity.Entity;

/** The renderer's world renderer; none is attached in the stand-in. */
public class SodiumWorldRenderer {
    private RenderSectionManager renderSectionManager;
    private Viewport currentViewport;
    private double lastCameraX;
    private double lastCameraY;
    private double lastCameraZ;
    private double lastCameraPitch;
    private double lastCameraYaw;
    private float lastFogDistance;

    /** The attached renderer, or null when there is none. */
    public static SodiumWorldRenderer instanceNullable() {
        return null;
    }

    /** The attached renderer; throws when there is none. */
    public static SodiumWorldRenderer instance() {
        SodiumWorldRenderer renderer = instanceNullable();
        if (renderer == null) throw new IllegalStateException("No world renderer is attached");
        return renderer;
    }

    public boolean isEntityVisible(Entity entity) {
        return false;
    }

    public void scheduleTerrainUpdate() {
    }
}
