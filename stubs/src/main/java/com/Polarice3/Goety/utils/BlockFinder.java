// Stand-in for the Goety mod's com.Polarice3.Goety.utils.BlockFinder (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BlockFinder {
    /** The nearest spot within the radius with open room to stand and ground below, else the origin. */
    public static BlockPos SummonRadius(BlockPos origin, Entity entity, Level level, int radius) {
        return SummonRadius(origin, entity, level, radius, radius);
    }

    /** As above, searching at most the given number of blocks up or down. */
    public static BlockPos SummonRadius(BlockPos origin, Entity entity, Level level, int radius, int vertical) {
        for (int distance = 0; distance <= radius; ++distance) {
            int height = Math.min(distance, vertical);
            for (int x = -distance; x <= distance; ++x) {
                for (int z = -distance; z <= distance; ++z) {
                    for (int y = -height; y <= height; ++y) {
                        BlockPos pos = origin.m_7918_(x, y, z);
                        if (level.m_46859_(pos) && level.m_46859_(pos.m_7494_()) && !level.m_46859_(pos.m_7495_())) {
                            return pos;
                        }
                    }
                }
            }
        }
        return origin;
    }
}
