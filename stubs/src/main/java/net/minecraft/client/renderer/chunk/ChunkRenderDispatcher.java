// Stand-in for net.minecraft.client.renderer.chunk.ChunkRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Builds chunk section meshes; here only the sections as positioned objects. */
public class ChunkRenderDispatcher {
    /** One 16x16x16 section of the world as the renderer tracks it. */
    public class RenderChunk {
        private final BlockPos origin;
        private boolean dirty;

        public RenderChunk(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos m_112839_() {
            return origin;
        }

        public AABB m_202440_() {
            return new AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), origin.m_123341_() + 16,
                    origin.m_123342_() + 16, origin.m_123343_() + 16);
        }
    }
}
