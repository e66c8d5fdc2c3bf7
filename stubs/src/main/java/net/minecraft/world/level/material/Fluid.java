// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (host type; only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid; its default state is a full source of it. */
public abstract class Fluid {
    private FluidState defaultFluidState;

    public FluidState m_76145_() {
        if (defaultFluidState == null) defaultFluidState = new FluidState(this, true, 8);
        return defaultFluidState;
    }

    /** The block a state of this fluid stands for when placed in the world. */
    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_50016_.m_49966_();
    }
}
