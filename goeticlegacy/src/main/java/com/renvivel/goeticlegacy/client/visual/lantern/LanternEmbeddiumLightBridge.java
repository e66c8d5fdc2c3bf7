/*
 * Keeps one mutable block position per thread, set by capture and read back by
 * currentSamplePosition.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import net.minecraft.core.BlockPos;

/**
 * Holds, per thread, the block position currently sampled for lighting.
 */
public final class LanternEmbeddiumLightBridge {
    private static final ThreadLocal<BlockPos.MutableBlockPos> SAMPLE_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private LanternEmbeddiumLightBridge() {
    }

    public static void capture(int x, int y, int z) {
        // Overwrites that thread's shared instance, so a BlockPos returned earlier changes too.
        SAMPLE_POS.get().m_122178_(x, y, z);
    }

    public static BlockPos currentSamplePosition() {
        return SAMPLE_POS.get();
    }
}
