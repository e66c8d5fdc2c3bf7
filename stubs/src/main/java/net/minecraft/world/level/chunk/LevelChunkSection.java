// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states; a cell never set holds air. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState m_62982_(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /** Stores the state and returns the one it replaced. */
    public synchronized BlockState m_62986_(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState previous = states[i] == null ? Blocks.f_50016_.m_49966_() : states[i];
        if (!previous.m_60795_()) nonAirCount--;
        if (!state.m_60795_()) nonAirCount++;
        states[i] = state;
        return previous;
    }

    public boolean m_188008_() {
        return nonAirCount == 0;
    }

    /** True when some cell of the section holds a state the predicate accepts. */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        boolean airTested = false;
        for (BlockState state : states) {
            if (state == null) {
                if (airTested) continue;
                airTested = true;
                state = Blocks.f_50016_.m_49966_();
            }
            if (predicate.test(state)) return true;
        }
        return false;
    }
}
