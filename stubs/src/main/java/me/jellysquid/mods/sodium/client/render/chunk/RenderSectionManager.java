// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;

/** Tracks the sections of the loaded world for drawing. The stand-in renderer tracks none. */
public class RenderSectionManager {
    /** Recomputes which sections are visible; there are none to compute. */
    public void update(Camera camera, Viewport viewport, int frame, boolean spectator) {
    }

    public boolean isSectionVisible(int x, int y, int z) {
        return false;
    }

    /** Queues a rebuild of the section; with no tracked sections there is nothing to queue. */
    public void scheduleRebuild(int x, int y, int z, boolean important) {
    }
}
