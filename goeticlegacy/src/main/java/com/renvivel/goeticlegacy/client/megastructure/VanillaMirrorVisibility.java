/*
 * Caches one vanilla chunk visibility graph per mirror, keyed by level, view area, and the
 * reflected and main camera positions. check decides whether the cached graph can be reused.
 * remember stores a freshly built graph together with a Grid snapshot of the view area's sections
 * and of which nearby chunk columns the level returns. Reuse comes on the third consecutive
 * unchanged call at the earliest: the first call resets, the second settles and lets remember
 * store, and the third matches.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/** Reuses vanilla chunk visibility for the unchanged camera pair of a mirror. */
final class VanillaMirrorVisibility {
    private ClientLevel level;
    private ViewArea viewArea;
    private Vec3 reflectedPosition;
    private Vec3 mainPosition;
    private List<LevelRenderer.RenderChunkInfo> graph;
    private Grid grid;
    private boolean settled;

    /**
     * Level and view area are compared by identity, positions with equals. A changed key resets
     * the cache. An unchanged key marks the pose settled and returns true only when a graph is
     * stored and the Grid still matches; otherwise the stale graph is dropped.
     */
    boolean check(ClientLevel level, ViewArea viewArea, Vec3 reflectedPosition, Vec3 mainPosition) {
        if (this.level != level || this.viewArea != viewArea
                || !reflectedPosition.equals(this.reflectedPosition)
                || !mainPosition.equals(this.mainPosition)) {
            this.level = level;
            this.viewArea = viewArea;
            this.reflectedPosition = reflectedPosition;
            this.mainPosition = mainPosition;
            graph = null;
            grid = null;
            settled = false;
            return false;
        }
        settled = true;
        if (graph == null || !grid.matches(level, viewArea.f_110843_)) {
            graph = null;
            grid = null;
            return false;
        }
        return true;
    }

    void remember(ClientLevel level, Collection<LevelRenderer.RenderChunkInfo> fresh) {
        // A graph is only retained once the same pose has been checked twice.
        if (grid == null && viewArea != null && settled) {
            grid = Grid.read(level, viewArea.f_110843_);
            // A null grid leaves nothing stored, so remember tries again after the next check of
            // the same pose.
            if (grid != null) {
                graph = List.copyOf(fresh);
            }
        }
    }

    List<LevelRenderer.RenderChunkInfo> graph() {
        return graph;
    }

    /**
     * Snapshot of the view area's section objects in order, their origins, and one presence flag
     * per chunk column over a bounding rectangle.
     */
    private record Grid(
            ChunkRenderDispatcher.RenderChunk[] sections,
            long[] origins,
            int minX,
            int minZ,
            int width,
            int depth,
            boolean[] present) {
        static Grid read(ClientLevel level, ChunkRenderDispatcher.RenderChunk[] live) {
            if (live.length == 0) {
                return null;
            }
            // The array is cloned so later changes to the live array do not alter the snapshot;
            // matches compares element identity against it.
            ChunkRenderDispatcher.RenderChunk[] sections = live.clone();
            long[] origins = new long[sections.length];
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (int i = 0; i < sections.length; i++) {
                BlockPos origin = sections[i].m_112839_();
                origins[i] = origin.m_121878_();
                int x = SectionPos.m_123171_(origin.m_123341_());
                int z = SectionPos.m_123171_(origin.m_123343_());
                minX = Math.min(x, minX);
                minZ = Math.min(z, minZ);
                maxX = Math.max(x, maxX);
                maxZ = Math.max(z, maxZ);
            }
            // One extra chunk column on each side of the section bounds.
            int width = maxX - minX + 3;
            int depth = maxZ - minZ + 3;
            // For example, columns spanning x 10 to 12 give width 12 - 10 + 3 = 5, covering 9 to
            // 13. A span wider than 67 in either direction returns null, so no graph is cached.
            if (width > 67 || depth > 67) {
                return null;
            }
            Grid grid = new Grid(
                    sections, origins, minX - 1, minZ - 1, width, depth, new boolean[width * depth]
            );
            grid.readPresence(level, false);
            return grid;
        }

        boolean matches(ClientLevel level, ChunkRenderDispatcher.RenderChunk[] live) {
            if (live.length != sections.length) {
                return false;
            }
            for (int i = 0; i < live.length; i++) {
                // Requires the same section objects, in the same order and at the same origins,
                // before chunk presence is compared.
                if (live[i] != sections[i] || live[i].m_112839_().m_121878_() != origins[i]) {
                    return false;
                }
            }
            return readPresence(level, true);
        }

        /**
         * Walks the rectangle row by row, z outer and x inner, so index = (z - minZ) * width + (x
         * - minX). With compare false it records presence. With compare true it returns false at
         * the first column whose presence has changed.
         */
        private boolean readPresence(ClientLevel level, boolean compare) {
            int index = 0;
            for (int z = minZ; z < minZ + depth; z++) {
                for (int x = minX; x < minX + width; x++, index++) {
                    boolean found = level.m_6522_(x, z, ChunkStatus.f_62326_, false) != null;
                    if (compare) {
                        if (present[index] != found) {
                            return false;
                        }
                    } else {
                        present[index] = found;
                    }
                }
            }
            return true;
        }
    }
}
