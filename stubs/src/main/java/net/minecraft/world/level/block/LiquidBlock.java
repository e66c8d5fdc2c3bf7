// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock (host type; only what the mod uses).
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Supplier<? extends FlowingFluid> fluid;

    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /**
     * Ignores state, unlike Minecraft, which picks the fluid state by the block's level.
     */
    @Override
    public FluidState m_5888_(BlockState state) {
        return fluid.get().m_76145_();
    }
}
