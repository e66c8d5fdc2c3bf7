package com.renvivel.goeticlegacy.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.Fluids;

/**
 * Safe-landing utility for finding a position where a player can stand.
 *
 * A block position is "standable" when the block directly below has a collision shape,
 * neither the block below nor the feet tile contains lava, and both feet and head
 * tiles have empty collision shapes.
 * Search order: upward first (then downward), up to level height limits.
 */
public final class SafeLanding {
    private SafeLanding() {}

    /**
     * All four checks must pass: solid support below, no lava at support or feet, and empty shapes
     * at feet and head.
     */
    public static boolean isStandable(ServerLevel level, BlockPos feet) {
        BlockPos under = feet.m_7495_();
        if (level.m_8055_(under).m_60812_(level, under).m_83281_()) return false;
        if (level.m_8055_(under).m_60819_().m_192917_(Fluids.f_76195_) ||
            level.m_8055_(feet).m_60819_().m_192917_(Fluids.f_76195_)) return false;
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) return false;
        return true;
    }

    /**
     * Scans up to (levelHeight - preferred.getY()) blocks above, then down to level floor.
     * Returns null if no safe position found.
     */
    public static BlockPos resolveSafeLanding(ServerLevel level, BlockPos preferred) {
        // Scans the whole column above before looking below, so a high spot beats a close one just
        // below.
        if (isStandable(level, preferred)) return preferred;
        int minY = level.m_141937_();
        // The top limit is exclusive, so the highest usable feet Y is one below it.
        int maxY = level.m_151558_() - 1;
        int x = preferred.m_123341_();
        int z = preferred.m_123343_();
        for (int y = preferred.m_123342_() + 1; y <= maxY; y++) {
            BlockPos c = new BlockPos(x, y, z);
            if (isStandable(level, c)) return c;
        }
        for (int y = preferred.m_123342_() - 1; y >= minY; y--) {
            BlockPos c = new BlockPos(x, y, z);
            if (isStandable(level, c)) return c;
        }
        return null;
    }

    /**
     * Same as {@link #resolveSafeLanding(ServerLevel, BlockPos)} but caps the upward search to
     * a fixed number of blocks. Useful when the goal is "a reasonable nearby safe landing"
     * rather than "anywhere at any altitude".
     *
     * <p>If the preferred position itself is standable, it is returned as-is.
     * Otherwise returns the highest standable spot within the upward budget if any exists;
     * otherwise falls back to downward search; otherwise null.
     */
    public static BlockPos resolveSafeLandingUpTo(ServerLevel level, BlockPos preferred, int maxSearchUp) {
        if (isStandable(level, preferred)) return preferred;
        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        int x = preferred.m_123341_();
        int z = preferred.m_123343_();
        // A negative budget is clamped to 0, so only the downward scan runs; the cap never passes
        // maxY.
        int upLimit = Math.min(maxY, preferred.m_123342_() + Math.max(0, maxSearchUp));
        BlockPos best = null;
        for (int y = preferred.m_123342_() + 1; y <= upLimit; y++) {
            BlockPos c = new BlockPos(x, y, z);
            if (isStandable(level, c)) {
                // No early return here: the scan picks the highest match, not the nearest.
                best = c; // keep climbing to find the highest acceptable in budget
            }
        }
        if (best != null) return best;
        // Fallback: scan downward for any standable spot (don't climb past budget).
        for (int y = preferred.m_123342_() - 1; y >= minY; y--) {
            BlockPos c = new BlockPos(x, y, z);
            if (isStandable(level, c)) return c;
        }
        return null;
    }
}
