/*
 * Picks a connected set of block positions to break. It starts at a seed and spreads breadth-first
 * through all 26 surrounding offsets, staying within a cube around the seed. batch walks the
 * precomputed offset list and filters positions with withinDistance. The caller's predicate
 * decides which positions join the result, and only those positions keep spreading.
 */
package com.renvivel.goeticlegacy.common.axis;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public final class AxisBurrowingVein {
    private static final List<BlockPos> NEIGHBORS_26 = buildNeighbors();

    private AxisBurrowingVein() {
    }

    public static List<BlockPos> neighbors26() {
        return NEIGHBORS_26;
    }

    /**
     * Uses the largest per-axis distance, so the allowed region is a cube. With range 3, an offset
     * of (3, -1, 2) from the seed passes and (4, 0, 0) does not. A range of 0 allows only the
     * seed.
     */
    public static boolean withinDistance(final BlockPos seed, final BlockPos candidate, final int range) {
        final int x = Math.abs(candidate.m_123341_() - seed.m_123341_());
        final int y = Math.abs(candidate.m_123342_() - seed.m_123342_());
        final int z = Math.abs(candidate.m_123343_() - seed.m_123343_());
        return Math.max(x, Math.max(y, z)) <= range;
    }

    /**
     * The seed is always first and is added without testing shouldBreak. A null seed or a cap of 0
     * or less returns an empty list. Positions are marked visited before the predicate runs, so
     * each is tested at most once even when rejected, and rejected positions are never expanded.
     * The result never exceeds cap and lists positions in breadth-first order.
     */
    public static List<BlockPos> batch(
        final BlockPos seed,
        final int cap,
        final int range,
        final Predicate<BlockPos> shouldBreak
    ) {
        final List<BlockPos> broken = new ArrayList<>(Math.max(1, cap));
        if (seed == null || cap <= 0) {
            return broken;
        }

        broken.add(seed);
        if (cap == 1) {
            return broken;
        }

        final LongSet visited = new LongOpenHashSet();
        visited.add(seed.m_121878_());
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);

        while (!queue.isEmpty() && broken.size() < cap) {
            final BlockPos current = queue.poll();
            for (final BlockPos offset : NEIGHBORS_26) {
                final BlockPos candidate = current.m_121955_(offset);
                if (!withinDistance(seed, candidate, range) || !visited.add(candidate.m_121878_())) {
                    continue;
                }
                if (!shouldBreak.test(candidate)) {
                    continue;
                }

                broken.add(candidate);
                queue.add(candidate);
                // Leaves the neighbor loop as soon as cap is reached; the while condition then
                // ends the search.
                if (broken.size() >= cap) {
                    break;
                }
            }
        }

        return broken;
    }

    /**
     * Offsets run with dz changing fastest, from (-1,-1,-1) to (1,1,1), skipping (0,0,0). This
     * order decides which neighbors are kept when cap cuts a layer short.
     */
    private static List<BlockPos> buildNeighbors() {
        final List<BlockPos> positions = new ArrayList<>(26);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    positions.add(new BlockPos(dx, dy, dz));
                }
            }
        }
        return List.copyOf(positions);
    }
}
