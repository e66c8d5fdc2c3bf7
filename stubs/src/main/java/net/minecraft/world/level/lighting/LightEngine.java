// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine (host type; only what the mod uses).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class LightEngine {
    /** The shape of the block that stops light through the given face; empty when light passes. */
    public static VoxelShape m_284189_(BlockGetter level, BlockPos pos, BlockState state, Direction face) {
        return state.m_60815_() && state.m_60734_().m_7923_(state) ? state.m_60768_(level, pos) : Shapes.m_83040_();
    }
}
