// Stand-in for Minecraft's net.minecraft.world.level.block.SculkSpreader (host type; only what the mod uses).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * Spreads sculk from charged cursors. The stand-in host grows no sculk: an update spends the
 * cursors' charge without changing blocks.
 */
public class SculkSpreader {
    private final boolean isWorldGeneration;
    private final List<ChargeCursor> cursors = new ArrayList<>();

    private SculkSpreader(boolean isWorldGeneration) {
        this.isWorldGeneration = isWorldGeneration;
    }

    public static SculkSpreader m_222254_() {
        return new SculkSpreader(false);
    }

    public void m_222266_(BlockPos pos, int charge) {
        if (charge > 0) cursors.add(new ChargeCursor(pos.m_7949_(), charge));
    }

    public List<ChargeCursor> m_222283_() {
        return cursors;
    }

    public void m_222255_(LevelAccessor level, BlockPos origin, RandomSource random, boolean spreadVeins) {
        cursors.clear();
    }

    /** A point that still holds sculk charge to spread. */
    public record ChargeCursor(BlockPos pos, int charge) {
    }
}
