// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.RitualChecker (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Counts the blocks around an altar that make up a ritual structure. */
public class RitualChecker {
    private final Level level;
    private final BlockPos center;
    private final Predicate<BlockPos> exclude;
    private final int range;
    private final int yOffset;

    public RitualChecker(Level level, BlockPos center, Predicate<BlockPos> exclude, int range, int yOffset) {
        this.level = level;
        this.center = center;
        this.exclude = exclude;
        this.range = range;
        this.yOffset = yOffset;
    }

    public int count(Predicate<BlockState> block) {
        int found = 0;
        for (int x = -this.range; x <= this.range; ++x) {
            for (int y = -this.range; y <= this.range; ++y) {
                for (int z = -this.range; z <= this.range; ++z) {
                    BlockPos pos = this.center.m_7918_(x, y + this.yOffset, z);
                    if (!this.exclude.test(pos) && block.test(this.level.m_8055_(pos))) {
                        ++found;
                    }
                }
            }
        }
        return found;
    }

    public boolean hasBlocks(Predicate<BlockState> block, int required) {
        return this.count(block) >= required;
    }
}
