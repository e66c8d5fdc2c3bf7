package com.renvivel.goeticlegacy.common.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.Fluids;

public final class SafeLanding {
    private SafeLanding() {
    }

    /**
     * All three positions (below, feet, and feet.m_7494_()) must pass, and the first failing check
     * returns false.
     */
    public static boolean isStandable(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.m_7495_();
        if (level.m_8055_(below).m_60812_(level, below).m_83281_()) return false;
        if (level.m_8055_(below).m_60819_().m_192917_(Fluids.f_76195_)) return false;
        if (level.m_8055_(feet).m_60819_().m_192917_(Fluids.f_76195_)) return false;
        // Allow vegetation or fluids in the feet block, but require no collision
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        // Also require head clearance
        if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) return false;
        return true;
    }

    public static BlockPos resolveSafeLanding(ServerLevel level, BlockPos preferred) {
        if (isStandable(level, preferred)) return preferred;
        int minY = level.m_141937_();
        // maxY is inclusive, one below the value returned by the level.
        int maxY = level.m_151558_() - 1;
        int x = preferred.m_123341_();
        int z = preferred.m_123343_();
        // search upward
        for (int y = preferred.m_123342_() + 1; y <= maxY; y++) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isStandable(level, candidate)) return candidate;
        }
        // search downward
        for (int y = preferred.m_123342_() - 1; y >= minY; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isStandable(level, candidate)) return candidate;
        }
        // null means no position in the column between the level's bounds passed, so callers must
        // handle it.
        return null;
    }

    /** 
     * Resolve a safe landing, searching up to a maximum distance above preferred first.
     * If none is found above, falls back to searching below preferred; returns null if nothing is found.
     */
    public static BlockPos resolveSafeLandingUpTo(ServerLevel level, BlockPos preferred, int maxSearchUp) {
        return resolveSafeLandingUpTo(level, preferred, maxSearchUp, level.m_141937_());
    }

    /**
     * Variant that restricts the search to feet positions at or above minFeetY.
     */
    public static BlockPos resolveSafeLandingUpTo(ServerLevel level, BlockPos preferred, int maxSearchUp, int minFeetY) {
        return resolveSafeLandingUpTo(level, preferred, maxSearchUp, minFeetY, pos -> true);
    }

    /**
     * Map-aware variant with custom vertical clearance predicate. The predicate must receive the feet position.
     */
    public static BlockPos resolveSafeLandingUpTo(ServerLevel level, BlockPos preferred, int maxSearchUp, int minFeetY,
                                                  Predicate<BlockPos> hasClearance) {
        int minY = Math.max(minFeetY, level.m_141937_());
        // Fast path: preferred is already good
        if (preferred.m_123342_() >= minY && isStandable(level, preferred) && hasClearance.test(preferred)) {
            return preferred;
        }
        int maxY = level.m_151558_() - 1;
        int x = preferred.m_123341_();
        int z = preferred.m_123343_();
        // A negative maxSearchUp counts as 0, which leaves the upward loop empty so only the
        // downward fallback runs.
        int upLimit = Math.min(maxY, preferred.m_123342_() + Math.max(0, maxSearchUp));
        // Prefer the highest standable within [preferred+1..min(maxY, preferred.y+maxSearchUp)] that satisfies clearance
        BlockPos highest = null;
        // Unlike resolveSafeLanding, this scans the whole range and keeps the last match, so the
        // highest spot wins over the nearest one. For example, with preferred y 64, maxSearchUp 10
        // and maxY 319, upLimit is 74 and rows 65 to 74 are all checked.
        for (int y = Math.max(minY, preferred.m_123342_() + 1); y <= upLimit; y++) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isStandable(level, candidate) && hasClearance.test(candidate)) {
                highest = candidate;
            }
        }
        if (highest != null) return highest;
        // Fallback: try to find anything standable below preferred within map bounds that satisfies clearance
        for (int y = preferred.m_123342_() - 1; y >= minY; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isStandable(level, candidate) && hasClearance.test(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Search a 3D neighborhood from a preferred position and return the nearest standable landing spot.
     * The preferred column is searched first, then square rings outward; within a column, offsets
     * alternate up then down.
     */
    public static BlockPos resolveNearestSafeLanding(ServerLevel level,
                                                     BlockPos preferred,
                                                     int minFeetY,
                                                     int maxSearchUp,
                                                    int maxSearchDown,
                                                     int horizontalRadius,
                                                     Predicate<BlockPos> allowed) {
        int minY = Math.max(minFeetY, level.m_141937_());
        int maxY = level.m_151558_() - 1;
        // isStandable is checked before allowed, so allowed is only called for positions that
        // already pass isStandable.
        return resolveNearestSafeLanding(preferred, minY, maxY, maxSearchUp, maxSearchDown, horizontalRadius,
                pos -> isStandable(level, pos) && allowed.test(pos));
    }

    /**
     * Generic nearest-standable search given a predicate. Mirrors logic used by resolveNearestSafeLanding but
     * lets callers supply additional constraints (e.g., headroom) rather than just "standable".
     */
    public static BlockPos resolveNearestSafeLanding(BlockPos preferred,
                                                     int minY,
                                                     int maxY,
                                                     int maxSearchUp,
                                                     int maxSearchDown,
                                                     int horizontalRadius,
                                                     Predicate<BlockPos> acceptable) {
        // First try the exact column around preferred
        BlockPos exact = searchColumnNearest(preferred, minY, maxY, maxSearchUp, maxSearchDown, acceptable);
        if (exact != null) return exact;
        // Search concentric square rings outward, with a limited vertical range per ring column
        int ringUp = Math.min(8, Math.max(0, maxSearchUp));
        int ringDown = Math.min(12, Math.max(0, maxSearchDown));
        for (int r = 1; r <= horizontalRadius; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Only cells at Chebyshev distance r are visited. For r = 2 that is 16 of the
                    // 25 cells in the square. Within a ring, the first match in dz-then-dx order
                    // is returned, not the closest by straight-line distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring edge only
                    BlockPos nbrCol = preferred.m_7918_(dx, 0, dz);
                    BlockPos found = searchColumnNearest(nbrCol, minY, maxY, ringUp, ringDown, acceptable);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    private static BlockPos searchColumnNearest(BlockPos origin,
                                                int minY,
                                                int maxY,
                                            int maxSearchUp,
                                            int maxSearchDown,
                                                Predicate<BlockPos> acceptable) {
        int x = origin.m_123341_();
        int baseY = origin.m_123342_();
        int z = origin.m_123343_();
        // The origin is tried before any offset, provided it lies within [minY, maxY].
        if (baseY >= minY && baseY <= maxY && acceptable.test(origin)) return origin;
        int limit = Math.max(Math.max(0, maxSearchUp), Math.max(0, maxSearchDown));
        // Each step tries up before down, so when two spots are equally close the higher one wins.
        // A negative limit in one direction disables that direction.
        for (int d = 1; d <= limit; d++) {
            if (d <= maxSearchUp) {
                int upY = baseY + d;
                if (upY >= minY && upY <= maxY) {
                    BlockPos up = new BlockPos(x, upY, z);
                    if (acceptable.test(up)) return up;
                }
            }
            if (d <= maxSearchDown) {
                int downY = baseY - d;
                if (downY >= minY && downY <= maxY) {
                    BlockPos down = new BlockPos(x, downY, z);
                    if (acceptable.test(down)) return down;
                }
            }
        }
        return null;
    }
}
