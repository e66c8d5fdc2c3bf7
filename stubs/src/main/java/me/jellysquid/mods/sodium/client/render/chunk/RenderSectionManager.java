// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Tracks the sections of the loaded world for drawing. The stand-in renderer tracks none. */
public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final ConcurrentLinkedDeque<?> buildResults = new ConcurrentLinkedDeque<>();
    private SortedRenderLists renderLists;
    private Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists = new EnumMap<>(ChunkUpdateType.class);
    private int lastUpdatedFrame;
    private boolean needsUpdate;
    private BlockPos lastCameraPosition;
    private Vec3 cameraPosition;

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
