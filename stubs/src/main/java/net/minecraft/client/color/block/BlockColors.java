// Stand-in for net.minecraft.client.color.block.BlockColors (host/library type; only what the mod uses).
package net.minecraft.client.color.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint colours of blocks, from the colour functions registered per block (-1 when none). */
public class BlockColors {
    private final Map<Block, BlockColor> colors = new ConcurrentHashMap<>();

    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) {
            colors.put(block, color);
        }
    }

    public int m_92577_(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }

    @FunctionalInterface
    public interface BlockColor {
        int m_92566_(BlockState state, BlockGetter level, BlockPos pos, int tintIndex);
    }
}
