package com.renvivel.goeticlegacy.utils.goety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds axis formation helpers.
 */
public final class AxisFormationUtil {
    private AxisFormationUtil() {

    }

    /**
     * Scans the block column at (x, z) downward from maxY to minY and returns the position
     * above the first solid block that has air on top, or null when none is found.
     */
    public static BlockPos groundInColumn(ServerLevel level, double x, double z, int maxY,
                                          int minY) {
        // One cursor is reused for every y so the scan allocates no position per block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = maxY; y >= minY; y--) {
            // Flooring rather than casting keeps negative coordinates in the right column, e.g. x
            // = -0.5 gives -1, not 0.
            cursor.m_122178_((int) Math.floor(x), y, (int) Math.floor(z));
            BlockState surface = level.m_8055_(cursor);
            if (surface.m_280296_()) {
                // The returned position is a fresh copy, so later cursor moves do not change it.
                BlockPos above = cursor.m_7494_();
                if (level.m_8055_(above).m_60795_()) {
                    return above;
                }
            }
        }
        // Null also results when minY is greater than maxY, since the loop never runs.
        return null;
    }
}
